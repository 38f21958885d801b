package gdt;

import com.qq.e.comm.util.AdError;
import android.util.SparseArray;
import java.util.function.Function;

/** A native ad list being loaded (kind 8). */
public class NativeListState {
    public Function<SparseArray<?>, ?> callback;

    public static void reportError(NativeListState state, AdError adError) {
        if (state.callback != null) {
            SparseArray result = new SparseArray();
            result.put(-99999987, 60001);
            result.put(-99999985, null);
            result.put(50006, new AdErrorWrapper(adError));
            state.callback.apply(result);
        }
    }
}
