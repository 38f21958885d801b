/*
 * Launches MainActivity through DartSide with no privacy consent stored. It then checks that the
 * always-on plugins are in the engine and the four consent-gated ones are not. It also checks that
 * the app name is set both as the activity title and in the task description, read from the
 * private mTaskDescription field by reflection. It then checks that the method channel answers a
 * known call and reports notImplemented for an unknown one.
 */
package com.selvarix.bgrjk

import android.app.ActivityManager
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import device.DevicePlugin
import downloader.DownloaderPlugin
import files.FilePlugin
import info.InfoPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import stat.StatPlugin
import storage.StoragePlugin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchRegistersPluginsSetsTitleAndAnswersOnChannel() {
        val dart = DartSide()
        val plugins = dart.activity.flutterEngine!!.plugins
        listOf(JniPlugin::class.java, JniFlutterPlugin::class.java, DownloaderPlugin::class.java,
            FilePlugin::class.java, StoragePlugin::class.java).forEach { assertTrue(plugins.has(it)) }
        listOf(DevicePlugin::class.java, InfoPlugin::class.java, StatPlugin::class.java,
            UmengCommonSdkPlugin::class.java).forEach { assertFalse(plugins.has(it)) }
        assertEquals("白鸽软件库", dart.activity.title)
        assertEquals("白鸽软件库", ReflectionHelpers.getField<ActivityManager.TaskDescription>(dart.activity, "mTaskDescription").label)
        // The build number comes back as the string "21", not as an int.
        assertEquals("21", dart.call("getAppBuildNumber").value)
        assertEquals("notImplemented", dart.call("noSuchMethod").value)
    }
}
