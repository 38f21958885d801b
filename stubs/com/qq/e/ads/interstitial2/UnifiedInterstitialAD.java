// Stand-in for the ad SDK (com.qq.e, not served on Maven Central): an interstitial ad; it shows nothing.
package com.qq.e.ads.interstitial2;

public class UnifiedInterstitialAD {
}
