// Stand-in for the ad SDK (com.qq.e, not served on Maven Central): a splash ad; it shows nothing.
package com.qq.e.ads.splash;

public class SplashAD {
}
