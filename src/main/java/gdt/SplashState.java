package gdt;

import com.qq.e.ads.splash.SplashAD;
import android.util.SparseArray;
import java.util.function.Function;

/** A splash ad being loaded (kind 10). */
public class SplashState {
    public Function<SparseArray<?>, ?> callback;
    public SplashAd ad;
    public SplashAD splashAD;
}
