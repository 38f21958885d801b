package bridge

import com.selvarix.bgrjk.MainActivity

/** Applies the app title again; attempt counts the refreshes scheduled after start. */
class TitleRefreshTask(
    private val activity: MainActivity,
    val attempt: Int,
) : Runnable {
    override fun run() {
        activity.applyAppTitle()
    }
}
