package gdt;

import android.util.SparseArray;
import java.util.function.Function;

/** A loaded reward video ad; the mediation side sets its callback to hear show, click and close. */
public class AdDetail {
    public Function<SparseArray<?>, ?> callback;
}
