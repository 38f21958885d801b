package com.selvarix.bgrjk

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Dart side in tests: launches the app and calls its channel, keeping each reply. */
class DartSide {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    /** One reply: a success value, an error code (its message kept apart), or notImplemented. */
    class Reply : MethodChannel.Result {
        val replies = mutableListOf<Any?>()
        var message: String? = null
        val value: Any? get() = replies.single()

        override fun success(result: Any?) {
            replies += result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            message = errorMessage
            replies += errorCode
        }

        override fun notImplemented() {
            replies += "notImplemented"
        }
    }

    fun call(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .invokeMethod("fanhua/app_control", MethodCall(method, arguments), reply)
        return reply
    }

    /** Waits for worker threads started by the call, then runs what they posted to the main thread. */
    fun settle(reply: Reply): Reply {
        val deadline = System.currentTimeMillis() + 30_000
        while (reply.replies.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return reply
    }
}
