package bridge

import com.selvarix.bgrjk.MainActivity
import io.flutter.plugin.common.MethodChannel

/**
 * Runs one image job on a worker thread and replies once on the main thread. Mode 0 compresses,
 * 1 crops, 2 resizes and 3 merges.
 */
class SaveImageTask(
    private val activity: MainActivity,
    private val args: Map<*, *>,
    private val result: MethodChannel.Result,
    private val mode: Int,
) : Runnable {
    override fun run() {
        try {
            val saved = when (mode) {
                0 -> activity.compressImage(args)
                1 -> activity.cropImage(args)
                2 -> activity.resizeImage(args)
                else -> activity.mergeImages(args)
            }
            activity.runOnUiThread { result.success(saved) }
        } catch (error: Exception) {
            val code = listOf("compress", "crop", "resize", "merge")[mode] + "_failed"
            activity.runOnUiThread { result.error(code, error.message, null) }
        }
    }
}
