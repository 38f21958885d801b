package gdt;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import android.util.SparseArray;
import java.util.function.Function;

/** An interstitial ad being loaded (kind 6). */
public class InterstitialHolder {
    public Function<SparseArray<?>, ?> callback;
    public InterstitialAd ad;
    public UnifiedInterstitialAD interstitialAD;
}
