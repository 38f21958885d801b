package compat

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

/** Registers receivers for broadcasts sent by the system, with the flag that Android 13+ requires. */
object ReceiverCompat {
    @SuppressLint("NewApi")
    fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    }
}
