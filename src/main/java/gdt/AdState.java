package gdt;

import android.util.SparseArray;
import java.util.function.Function;

/** A reward video ad being loaded: callback hears the load, detail is the loaded ad. */
public class AdState {
    public Function<SparseArray<?>, ?> callback;
    public AdDetail detail;

    public void ensureDetail() {
        if (detail == null) {
            detail = new AdDetail();
        }
    }
}
