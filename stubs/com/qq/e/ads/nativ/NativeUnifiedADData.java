// Stand-in for the ad SDK (com.qq.e, not served on Maven Central): one native ad's data.
package com.qq.e.ads.nativ;

public class NativeUnifiedADData {
}
