package com.selvarix.bgrjk

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start: launches MainActivity in Robolectric, its Android host, and calls channel
 * fanhua/app_control as the Dart side would, printing each reply. Not a test: run it with
 * `mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Launched ${activity.javaClass.simpleName}, title: ${activity.title}")
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

        fun call(method: String, arguments: Any? = null) {
            var replied = false
            val result = object : MethodChannel.Result {
                override fun success(result: Any?) = reply("success: $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    reply("error: $errorCode ($errorMessage)")
                override fun notImplemented() = reply("not implemented")
                fun reply(text: String) {
                    replied = true
                    println("$method -> $text")
                }
            }
            messenger.invokeMethod("fanhua/app_control", MethodCall(method, arguments), result)
            val deadline = System.currentTimeMillis() + 30_000
            while (!replied && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        call("getAppBuildNumber")
        call("prepareUmengAnalyticsInitialization")
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putBoolean("flutter.privacy_consent_agreed", true).commit()
        call("prepareUmengAnalyticsInitialization")

        val photo = File(activity.cacheDir, "photo.png")
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(30, 120, 200))
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        call("compressAndSaveImage", mapOf("path" to photo.path, "quality" to 80, "outputFormat" to "webp", "maxSide" to 100))
        call("cropAndSaveImage", mapOf("path" to photo.path, "ratio" to "16:9", "roundedCorners" to true))
        call("resizeAndSaveImage", mapOf("path" to photo.path, "targetWidth" to 200, "targetHeight" to 200))
        call("mergeAndSaveImages", mapOf("paths" to listOf(photo.path, photo.path), "direction" to "横向"))
        call("openFile", mapOf("path" to photo.path, "mimeType" to "image/png"))
        call("downloadUpdatePackage", mapOf("url" to "https://example.com/update.apk"))
        call("openExternalUrl", mapOf("url" to "https://example.com"))
        call("unknownMethod")
    }
}
