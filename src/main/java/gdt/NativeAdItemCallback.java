package gdt;

import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.comm.util.AdError;

/** The event listener bound to one native ad item. */
public class NativeAdItemCallback implements NativeADEventListener {
    public final NativeAdItem item;

    public NativeAdItemCallback(NativeAdItem item) {
        this.item = item;
    }

    @Override
    public void onADExposed() {
        item.shown = true;
    }

    @Override
    public void onADClicked() {
    }

    @Override
    public void onADError(AdError adError) {
    }

    @Override
    public void onADStatusChanged() {
    }
}
