// Stand-in for the ad SDK (com.qq.e, not served on Maven Central): the native ad loader's events.
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;
import java.util.List;

public interface NativeADUnifiedListener {
    void onADLoaded(List list);

    void onNoAD(AdError adError);
}
