package gdt;

import com.qq.e.comm.util.AdError;

/** The ad SDK's error as the mediation callbacks receive it under 50006. */
public final class AdErrorWrapper {
    public final AdError adError;

    public AdErrorWrapper(AdError adError) {
        this.adError = adError;
    }
}
