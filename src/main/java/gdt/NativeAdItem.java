package gdt;

import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;

/** One ad of a loaded native list; shown turns true once its listener hears the exposure. */
public class NativeAdItem {
    public boolean shown;
    public NativeADEventListener listener;
    public NativeUnifiedADData data;
}
