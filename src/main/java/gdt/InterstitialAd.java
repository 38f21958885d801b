package gdt;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import android.util.SparseArray;
import java.util.function.Function;

/** A loaded interstitial ad; the mediation side sets its callback to hear its events. */
public class InterstitialAd {
    public final int type;
    public Function<SparseArray<?>, ?> callback;
    public UnifiedInterstitialAD unifiedAd;

    public InterstitialAd(int type) {
        this.type = type;
    }
}
