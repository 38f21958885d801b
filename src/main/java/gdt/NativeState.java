package gdt;

import android.util.SparseArray;
import java.util.function.Function;

/** An interstitial ad loaded through the native path (kind 5). */
public class NativeState {
    public Function<SparseArray<?>, ?> callback;
    public InterstitialAd ad;

    public void ensureAd() {
        if (ad == null) {
            ad = new InterstitialAd(1);
        }
    }
}
