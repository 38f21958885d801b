// Stand-in for the mediation SDK's init config (not served on Maven Central): it carries the init
// callback that the mediation SDK hands in.
package com.bytedance.msdk.adapter.gdt.base.config;

import android.util.SparseArray;
import java.util.function.Function;

public class MediationInitConfig {
    private final Function<SparseArray<?>, ?> initCallback;

    public MediationInitConfig(Function<SparseArray<?>, ?> initCallback) {
        this.initCallback = initCallback;
    }

    public Function<SparseArray<?>, ?> getInitCallback() {
        return initCallback;
    }
}
