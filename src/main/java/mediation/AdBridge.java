package mediation;

import android.util.SparseArray;
import java.util.function.Function;

/** An ad slot of the mediation SDK; mGMAd is its callback. */
public abstract class AdBridge {
    public Function<SparseArray<?>, ?> mGMAd;

    public void notifyOnShowAd() {
        notifyEvent(1008);
    }

    public void notifyOnClickAd() {
        notifyEvent(1009);
    }

    private void notifyEvent(int code) {
        if (mGMAd != null) {
            SparseArray result = new SparseArray();
            result.put(-99999987, code);
            result.put(-99999985, Void.class);
            mGMAd.apply(result);
        }
    }
}
