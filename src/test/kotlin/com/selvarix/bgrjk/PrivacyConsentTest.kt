/*
 * Privacy consent is stored in the shared_preferences plugin's file and prefixed key. These tests
 * check that it gates four plugins and the consent passed to the Umeng stub. No stored value and a
 * stored false are both refused with privacy_not_agreed. A stored true makes
 * prepareUmengAnalyticsInitialization register the gated plugins and submit true. A later call
 * still gives a single null reply. Consent stored before launch registers the plugins at start-up.
 */
package com.selvarix.bgrjk

import com.umeng.commonsdk.UMConfigure
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import device.DevicePlugin
import info.InfoPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stat.StatPlugin

@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {
    private val gated = listOf(DevicePlugin::class.java, InfoPlugin::class.java, StatPlugin::class.java,
        UmengCommonSdkPlugin::class.java)

    /**
     * policyGrantResult is static and can carry over from an earlier test, so it is cleared to
     * null before each one.
     */
    @Before
    fun noConsentToldYet() {
        UMConfigure.policyGrantResult = null
    }

    /**
     * commit() writes synchronously, so the very next channel call reads the new value.
     */
    private fun storeConsent(agreed: Boolean) {
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putBoolean("flutter.privacy_consent_agreed", agreed).commit()
    }

    /**
     * The cast narrows each gated class to a FlutterPlugin class for has().
     */
    private fun registered(dart: DartSide): List<Boolean> =
        gated.map { dart.activity.flutterEngine!!.plugins.has(it as Class<out FlutterPlugin>) }

    @Test
    fun withoutConsentNothingIsGatheredOrTold() {
        val dart = DartSide()
        assertEquals("privacy_not_agreed", dart.call("prepareUmengAnalyticsInitialization").value)
        storeConsent(false)
        assertEquals("privacy_not_agreed", dart.call("prepareUmengAnalyticsInitialization").value)
        assertEquals(listOf(false, false, false, false), registered(dart))
        // null means the SDK was never told anything, not even a refusal.
        assertNull(UMConfigure.policyGrantResult)
    }

    @Test
    fun consentRegistersTheGatedPluginsOnceAndStartsAnalytics() {
        val dart = DartSide()
        storeConsent(true)
        val reply = dart.call("prepareUmengAnalyticsInitialization")
        // The single null reply means success. An error would carry a code instead.
        assertEquals(listOf(null), reply.replies)
        assertEquals(listOf(true, true, true, true), registered(dart))
        assertEquals(true, UMConfigure.policyGrantResult)
        assertEquals(true, dart.activity.pluginsRegistered)
        // A repeat call still gives exactly one null reply once the plugins are already
        // registered.
        assertEquals(listOf(null), dart.call("prepareUmengAnalyticsInitialization").replies)
    }

    @Test
    fun launchingWithConsentStoredRegistersTheGatedPlugins() {
        // Consent is stored before DartSide is built, so the launch itself reads it.
        storeConsent(true)
        assertEquals(listOf(true, true, true, true), registered(DartSide()))
    }
}
