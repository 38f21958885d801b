package bridge;

import android.util.Log;

/** The ad bridge's log. */
public final class Logger {
    private Logger() {
    }

    public static void log(String message) {
        Log.d("AdEventRouter", message);
    }
}
