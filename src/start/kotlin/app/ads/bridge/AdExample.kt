package app.ads.bridge

import android.app.Activity
import android.util.SparseArray
import com.qq.e.ads.banner2.UnifiedBannerView
import core.CursorHolder
import gdt.SplashState
import mediation.BannerBridge
import mediation.MediationConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ui.HostView
import java.util.function.Function

/**
 * The AdEventRouter example: does the ad SDK's part for a splash ad and a banner, printing what
 * reaches the mediation side, then sets a cursor and looks up a string. Not a test: run it with
 * `mvn -q test -Dtest=AdExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class AdExample {
    private fun printer(name: String) = Function<SparseArray<*>, Any?> { event ->
        println("$name <- " + (0 until event.size()).joinToString { "${event.keyAt(it)}=${event.valueAt(it)}" })
    }

    @Test
    fun run() {
        val splash = SplashState()
        splash.callback = printer("splash")
        val splashRouter = AdEventRouter(splash, 10)
        splashRouter.onADLoaded(System.currentTimeMillis() + 60_000)
        splash.ad.callback = printer("splash ad")
        splashRouter.onADExposure()
        splashRouter.onADClicked()
        splashRouter.onADDismissed()

        val banner = BannerBridge()
        banner.mGMAd = printer("banner")
        banner.bannerView = UnifiedBannerView(120, "A")
        banner.config = MediationConfig()
        banner.config.loader = object : MediationConfig.Loader {
            override fun isClientBidding() = true
            override fun isMultiBidding() = false
            override fun notifyAdSuccess(bridge: BannerBridge, ad: Function<SparseArray<*>, *>) =
                println("banner loaded, price ${bridge.cpm}")
            override fun notifyAdFailed(code: Int, message: String) = println("banner failed: $code $message")
        }
        val bannerRouter = AdEventRouter(banner, 0)
        bannerRouter.onADReceive()
        bannerRouter.onADExposure()
        bannerRouter.onADClicked()
        bannerRouter.onADClosed()

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = HostView(activity)
        AdEventRouter(CursorHolder(view), 0).setCursorByName("click")
        println("cursor for \"click\": type ${view.pointerIcon?.type}")
        val name = AdEventRouter(LocaleHelper(activity), 0).getLocalizedString("app_name", "zh_CN")
        println("string app_name in zh_CN: $name")
    }
}
