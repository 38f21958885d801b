package gdt;

import android.util.SparseArray;
import java.util.function.Function;

/** An express ad whose video events are forwarded. */
public class ExpressState {
    public Function<SparseArray<?>, ?> callback;
}
