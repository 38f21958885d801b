package app.ads.bridge;

import android.content.Context;
import java.util.Locale;

/** The context whose strings are looked up by name and locale. */
public class LocaleHelper {
    public final Context context;

    public LocaleHelper(Context context) {
        this.context = context;
    }

    /** "zh_CN" or "zh-CN" is Chinese as used in China; "zh" alone is Chinese. */
    public static Locale parseLocale(String locale) {
        String[] parts = locale.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
