package gdt;

import com.qq.e.ads.splash.SplashAD;
import android.util.SparseArray;
import java.util.function.Function;

/** A loaded splash ad; as the target of kind 4 it loads a native ad list. */
public class SplashAd {
    public final int type;
    public Function<SparseArray<?>, ?> callback;
    public SplashAD splashAD;
    public SplashState state;

    public SplashAd(int type) {
        this.type = type;
    }
}
