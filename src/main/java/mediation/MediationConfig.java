package mediation;

import android.util.SparseArray;
import java.util.function.Function;

/** The mediation SDK's settings for one ad slot; its loader is handed in by the mediation SDK. */
public class MediationConfig {
    public Loader loader;

    public interface Loader {
        boolean isClientBidding();

        boolean isMultiBidding();

        void notifyAdSuccess(BannerBridge bridge, Function<SparseArray<?>, ?> ad);

        void notifyAdFailed(int code, String message);
    }
}
