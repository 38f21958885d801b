// Stand-in for the ad SDK (com.qq.e, not served on Maven Central): an express ad's view; it shows nothing.
package com.qq.e.ads.nativ;

public class NativeExpressADView {
}
