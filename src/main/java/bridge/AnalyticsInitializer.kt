package bridge

import com.selvarix.bgrjk.MainActivity
import com.umeng.commonsdk.UMConfigure

/** Starts analytics once the user has agreed to the privacy policy. */
object AnalyticsInitializer {
    fun initialize(activity: MainActivity) {
        UMConfigure.submitPolicyGrantResult(activity.applicationContext, true)
    }
}
