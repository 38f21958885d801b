package app.ads.bridge

import android.app.Activity
import android.util.SparseArray
import com.bytedance.msdk.adapter.gdt.base.config.MediationInitConfig
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.ads.nativ.NativeUnifiedADData
import com.qq.e.comm.util.AdError
import core.CursorHolder
import gdt.AdErrorWrapper
import gdt.AdState
import gdt.ExpressState
import gdt.InterstitialHolder
import gdt.NativeAdItem
import gdt.NativeItem
import gdt.NativeListState
import gdt.NativeState
import gdt.SplashAd
import gdt.SplashState
import mediation.BannerBridge
import mediation.InitBridge
import mediation.InterstitialBridge
import mediation.MediationConfig
import mediation.RewardBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ui.HostView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import java.util.function.Function

@RunWith(RobolectricTestRunner::class)
class AdEventRouterTest {
    /** A mediation callback that keeps what it gets. */
    private class Events : Function<SparseArray<*>, Any?> {
        val received = mutableListOf<SparseArray<*>>()
        val codes get() = received.map { it.get(-99999987) }
        override fun apply(event: SparseArray<*>): Any? = received.add(event)
    }

    private val error = AdError(5004, "没有广告")

    @Test
    fun splashEventsReachTheSplashAd() {
        val state = SplashState().apply { callback = Events() }
        val router = AdEventRouter(state, 10)
        router.onADLoaded(1234L)
        router.onADLoaded(1234L)
        val loaded = (state.callback as Events).received
        assertEquals(listOf(60000, 60000), (state.callback as Events).codes)
        assertTrue(loaded[0].get(50005) is SplashAd)
        assertSame(loaded[0].get(50005), loaded[1].get(50005))
        assertEquals(1234L, loaded[0].get(50012))
        val ad = Events().also { state.ad.callback = it }
        router.onADExposure()
        router.onADClicked()
        router.onADDismissed()
        assertEquals(listOf(60009, 60004, 60013), ad.codes)
        router.onNoAD(error)
        assertSame(error, ((state.callback as Events).received.last().get(50006) as AdErrorWrapper).adError)
    }

    @Test
    fun interstitialEventsReachTheInterstitialAd() {
        val holder = InterstitialHolder().apply { callback = Events() }
        val router = AdEventRouter(holder, 6)
        router.onADReceive()
        assertSame(holder.ad, (holder.callback as Events).received.single().get(50005))
        val ad = Events().also { holder.ad.callback = it }
        listOf(router::onADOpened, router::onADLeftApplication, router::onADExposure, router::onADClicked,
            router::onADClosed, router::onVideoCached).forEach { it() }
        assertEquals(listOf(60011, 60012, 60009, 60004, 60006), ad.codes)
        router.onNoAD(error)
        assertEquals(listOf(60008, 60001), (holder.callback as Events).codes)

        val native = NativeState().apply { callback = Events() }
        val nativeRouter = AdEventRouter(native, 5)
        nativeRouter.onVideoCached()
        nativeRouter.onADReceive()
        assertEquals(listOf(60003, 60008), (native.callback as Events).codes)
        val nativeAd = Events().also { native.ad.callback = it }
        listOf(nativeRouter::onADOpened, nativeRouter::onADLeftApplication, nativeRouter::onADExposure,
            nativeRouter::onADClicked, nativeRouter::onADClosed).forEach { it() }
        assertEquals(listOf(60009, 60004, 60006), nativeAd.codes)
        nativeRouter.onNoAD(error)
        assertEquals(60001, (native.callback as Events).codes.last())
    }

    @Test
    fun nativeListsBecomeItemsThatAreNotYetShown() {
        val data = listOf(NativeUnifiedADData(), NativeUnifiedADData())
        val loader = SplashAd(1).apply { callback = Events() }
        AdEventRouter(loader, 4).onADLoaded(data)
        AdEventRouter(loader, 4).onADLoaded(null)
        val items = (loader.callback as Events).received.single().get(50015) as List<*>
        assertEquals(data, items.map { (it as NativeAdItem).data })
        assertTrue(items.all { !(it as NativeAdItem).shown && it.listener != null })

        val list = NativeListState().apply { callback = Events() }
        val router = AdEventRouter(list, 8)
        router.onADLoaded(data)
        router.onNoAD(error)
        val events = (list.callback as Events).received
        assertEquals(listOf(60000, 60001), (list.callback as Events).codes)
        assertTrue((events[0].get(50015) as List<*>).all { it is NativeItem && !it.shown && it.listener != null })
        assertSame(error, (events[1].get(50006) as AdErrorWrapper).adError)
    }

    @Test
    fun rewardVideoEventsReachTheLoadedAd() {
        val state = AdState().apply { callback = Events() }
        val router = AdEventRouter(state, 0)
        router.onADShow()
        router.onADClick()
        router.onADClose()
        router.onADLoad()
        assertSame(state.detail, (state.callback as Events).received.single().get(50005))
        val ad = Events().also { state.detail.callback = it }
        val reward = mapOf("transId" to "t1")
        listOf(router::onADShow, router::onADClick, { router.onReward(reward) }, router::onVideoComplete,
            router::onADClose).forEach { it() }
        assertEquals(listOf(60002, 60004, 60007, 60005, 60006), ad.codes)
        assertSame(reward, ad.received[2].get(50010))
        router.onError(error)
        assertEquals(listOf(60000, 60001), (state.callback as Events).codes)
    }

    @Test
    fun expressVideoErrorsAndCompletionAreForwarded() {
        val state = ExpressState().apply { callback = Events() }
        val router = AdEventRouter(state, 0)
        router.onVideoError(null, error)
        router.onVideoComplete(null)
        val events = state.callback as Events
        assertEquals(listOf(60010, 60005), events.codes)
        assertSame(error, (events.received[0].get(50006) as AdErrorWrapper).adError)
    }

    private class Loader(val clientBidding: Boolean, val multiBidding: Boolean) : MediationConfig.Loader {
        val told = mutableListOf<String>()
        override fun isClientBidding() = clientBidding
        override fun isMultiBidding() = multiBidding
        override fun notifyAdSuccess(bridge: BannerBridge, ad: Function<SparseArray<*>, *>) {
            told += "success ${bridge.cpm} ${bridge.cpmLevel}"
        }
        override fun notifyAdFailed(code: Int, message: String) {
            told += "failed $code $message"
        }
    }

    private fun banner(loader: Loader, view: UnifiedBannerView?) = BannerBridge().apply {
        mGMAd = Events()
        bannerView = view
        config = MediationConfig().also { it.loader = loader }
    }

    @Test
    fun bannerReportsItsPriceOnceAndForwardsItsEvents() {
        val client = Loader(true, false)
        val bridge = banner(client, UnifiedBannerView(-5, "B"))
        val router = AdEventRouter(bridge, 0)
        router.onADReceive()
        router.onADReceive()
        router.onNoAD(error)
        assertEquals(listOf("success 0.0 null"), client.told)
        listOf(router::onADExposure, router::onADClicked, router::onADClosed, router::onADLeftApplication)
            .forEach { it() }
        assertEquals(listOf(1008, 1009, 1014, 1016), (bridge.mGMAd as Events).codes)

        val multi = Loader(false, true)
        AdEventRouter(banner(multi, UnifiedBannerView(300, "A")), 0).onADReceive()
        assertEquals(listOf("success 0.0 A"), multi.told)

        val failing = Loader(true, false)
        val failed = AdEventRouter(banner(failing, null), 0)
        failed.onNoAD(null)
        failed.onADReceive()
        val failingAgain = Loader(true, false)
        AdEventRouter(banner(failingAgain, null), 0).onNoAD(error)
        assertEquals(listOf("failed -1 位置错误"), failing.told)
        assertEquals(listOf("failed 5004 没有广告"), failingAgain.told)
    }

    @Test
    fun mediationBridgesAndTheInitDialogAreTold() {
        val reward = RewardBridge().apply { mGMAd = Events() }
        AdEventRouter(reward, 14).onADExposed()
        AdEventRouter(reward, 14).onADClicked()
        assertEquals(listOf(1008, 1009), (reward.mGMAd as Events).codes)
        val interstitial = InterstitialBridge().apply { mGMAd = Events() }
        AdEventRouter(interstitial, 15).onADExposed()
        AdEventRouter(interstitial, 15).onADClicked()
        assertEquals(listOf(1008, 1009), (interstitial.mGMAd as Events).codes)

        val init = Events()
        AdEventRouter(InitBridge().apply { initConfig = MediationInitConfig(init) }, 0).onButtonClick(2)
        assertEquals(listOf(8212), init.codes)
        assertEquals(2, init.received.single().get(8095))
    }

    @Test
    fun cursorsAreSetByNameFromATableBuiltOnce() {
        val view = HostView(Robolectric.buildActivity(Activity::class.java).setup().get())
        val router = AdEventRouter(CursorHolder(view), 0)
        router.setCursorByName("click")
        assertEquals(1002, view.pointerIcon.type)
        val table = CursorHolder.systemCursors
        router.setCursorByName("text")
        assertEquals(1008, view.pointerIcon.type)
        router.setCursorByName("noSuchCursor")
        assertEquals(1000, view.pointerIcon.type)
        assertSame(table, CursorHolder.systemCursors)
    }

    @Test
    fun stringsAreLookedUpByNameAndLocale() {
        val router = AdEventRouter(LocaleHelper(Robolectric.buildActivity(Activity::class.java).get()), 0)
        assertEquals("白鸽软件库", router.getLocalizedString("app_name", "zh_CN"))
        assertEquals("白鸽软件库", router.getLocalizedString("app_name", null))
        assertNull(router.getLocalizedString("no_such_string", "zh_CN"))
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun collectingHandsEachValueToTheCollector() {
        val values = mutableListOf<Any?>()
        val router = AdEventRouter(flowOf("a", "b", "c"), 0) as Flow<Any?>
        runBlocking { router.collect { values += it } }
        assertEquals(listOf("a", "b", "c"), values)
    }

    @Test
    fun selectorCharactersAreDigitsHashAndStar() {
        assertTrue("0123456789#*".all { AdEventRouter.isSelectorChar(it.code) })
        assertFalse("A/:+ ".any { AdEventRouter.isSelectorChar(it.code) })
    }
}
