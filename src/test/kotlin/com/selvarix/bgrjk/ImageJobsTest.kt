/*
 * Robolectric tests of the compress, crop, resize and merge methods. Each method writes a new
 * image and replies with a map holding savedUri, name, size and the like. `saved` settles the
 * pending call and reads the stored bytes back through the content resolver, so the tests check
 * the real output and not only the reply. `image` makes solid-colour sources whose format follows
 * the file extension. One test lowers SDK_INT to 28 to reach the write-permission path, and
 * `restoreSdk` sets it back to 35 after every test.
 */
package com.selvarix.bgrjk

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageJobsTest {
    private val dart = DartSide()

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

    /**
     * Names ending in .png are saved as lossless PNG. Any other name is saved as JPEG at quality
     * 100. For example, photo.jpg at 400x300 gives a 400x300 JPEG.
     */
    private fun image(name: String, width: Int, height: Int, color: Int = Color.BLUE): String {
        val file = File(dart.activity.cacheDir, name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        val format = if (name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        file.outputStream().use { bitmap.compress(format, 100, it) }
        return file.path
    }

    /**
     * The savedUri string is parsed and opened through the resolver, and the test fails if the
     * stream is null.
     */
    private fun saved(method: String, arguments: Map<String, Any?>): Pair<Map<*, *>, ByteArray> {
        val reply = dart.settle(dart.call(method, arguments)).value as Map<*, *>
        val bytes = dart.activity.contentResolver.openInputStream(Uri.parse(reply["savedUri"] as String))!!
            .use { it.readBytes() }
        return reply to bytes
    }

    private fun decode(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    @Test
    fun compressScalesAndConvertsOrKeepsTheFormat() {
        val path = image("photo.png", 400, 300)
        val (reply, webp) = saved("compressAndSaveImage",
            mapOf("path" to path, "quality" to 80, "outputFormat" to "webp", "maxSide" to 100))
        assertTrue((reply["name"] as String).matches(Regex("bgrjk_\\d+\\.webp")))
        assertEquals(webp.size, reply["size"])
        assertEquals(reply["savedUri"], reply["path"])
        // A WebP file is a RIFF container whose bytes 8 to 11 read "WEBP", which proves the format
        // was converted.
        assertEquals("WEBP", String(webp, 8, 4))
        // With maxSide 100 on a 400x300 image, the longer side goes from 400 to 100, a factor of
        // 0.25, so the height goes from 300 to 75.
        assertEquals(100 to 75, decode(webp).let { it.width to it.height })
        // "original" keeps PNG. With no maxSide the size stays at 400x300.
        val (original, png) = saved("compressAndSaveImage", mapOf("path" to path, "outputFormat" to "original"))
        assertTrue((original["name"] as String).endsWith(".png"))
        assertEquals(400 to 300, decode(png).let { it.width to it.height })
    }

    @Test
    fun cropKeepsTheRatioAndRoundsCornersIntoPng() {
        val path = image("photo.jpg", 400, 300)
        // 16:9 on 400x300 keeps the full width of 400. The height becomes 400*9/16 = 225, which
        // fits within 300.
        val wide = decode(saved("cropAndSaveImage", mapOf("path" to path, "ratio" to "16:9")).second)
        assertEquals(400 to 225, wide.width to wide.height)
        // The free ratio, "自由", keeps the whole image.
        val free = decode(saved("cropAndSaveImage", mapOf("path" to path, "ratio" to "自由")).second)
        assertEquals(400 to 300, free.width to free.height)
        // 1:1 takes the shorter side, giving 300x300. Rounded corners turn a JPEG source into a
        // PNG, so the corner pixel keeps alpha 0 while the centre stays opaque.
        val (reply, bytes) = saved("cropAndSaveImage", mapOf("path" to path, "ratio" to "1:1", "roundedCorners" to true))
        assertTrue((reply["name"] as String).endsWith(".png"))
        val rounded = decode(bytes)
        assertEquals(300 to 300, rounded.width to rounded.height)
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)))
        assertEquals(255, Color.alpha(rounded.getPixel(150, 150)))
    }

    @Test
    fun resizeFitsInsideOrCropFills() {
        val path = image("photo.png", 400, 300)
        // Fitting into a 200x200 box scales by min(200/400, 200/300) = 0.5, which gives 200x150.
        val (fit, fitBytes) = saved("resizeAndSaveImage", mapOf("path" to path, "targetWidth" to 200, "targetHeight" to 200))
        assertEquals(200 to 150, fit["width"] to fit["height"])
        assertEquals(200 to 150, decode(fitBytes).let { it.width to it.height })
        // With cropFill the result fills the whole 200x200 box. Only the reply's size is checked
        // here.
        val (fill, _) = saved("resizeAndSaveImage",
            mapOf("path" to path, "targetWidth" to 200, "targetHeight" to 200, "cropFill" to true))
        assertEquals(200 to 200, fill["width"] to fill["height"])
    }

    @Test
    fun mergeStacksOrSetsSideBySide() {
        val paths = listOf(image("a.png", 200, 100, Color.RED), image("b.png", 100, 100, Color.GREEN))
        val stacked = decode(saved("mergeAndSaveImages",
            mapOf("paths" to paths, "direction" to "纵向", "whiteBackground" to true)).second)
        // Stacked vertically ("纵向") at the wider width of 200. The expected height of 324 is
        // written as 100 + 200 + 24, the 200 being the 100x100 image at width 200.
        assertEquals(200 to 100 + 200 + 24, stacked.width to stacked.height)
        // Side by side ("横向"): the widths add up to 300 and the shared height of 100 is kept.
        // x=100 falls in the red image and x=250 in the green one.
        val row = decode(saved("mergeAndSaveImages", mapOf("paths" to paths, "direction" to "横向")).second)
        assertEquals(200 + 100 to 100, row.width to row.height)
        assertTrue(Color.red(row.getPixel(100, 50)) > 200)
        assertTrue(Color.green(row.getPixel(250, 50)) > 200)
    }

    @Test
    fun mistakesAreReported() {
        // A path of blanks counts as invalid and is answered at once.
        assertEquals("invalid_args", dart.call("compressAndSaveImage", mapOf("path" to " ")).value)
        // A missing file resolves to resize_failed, with a message telling the user the image file
        // does not exist and to choose again.
        val missing = dart.settle(dart.call("resizeAndSaveImage", mapOf("path" to "/nowhere/x.png")))
        assertEquals("resize_failed", missing.value)
        assertEquals("图片文件不存在，请重新选择", missing.message)
        // One blank entry among the paths makes the whole merge invalid_args.
        val one = dart.call("mergeAndSaveImages", mapOf("paths" to listOf(image("a.png", 10, 10), " ")))
        assertEquals("invalid_args", one.value)
    }

    @Test
    fun belowAndroid10TheWritePermissionIsAskedFirst() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        val path = image("photo.png", 40, 30)
        // At SDK 28 the first crop waits on the permission request, so a second crop made
        // meanwhile gets crop_busy.
        val granted = dart.call("cropAndSaveImage", mapOf("path" to path))
        val busy = dart.call("cropAndSaveImage", mapOf("path" to path))
        assertEquals("crop_busy", busy.value)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.single())
        // Crop's request uses code 41023 and merge's uses 41025. Answering with the wrong code
        // would leave the call pending.
        dart.activity.onRequestPermissionsResult(41023, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val savedPath = (dart.settle(granted).value as Map<*, *>)["path"] as String
        // Below Android 10 the reply's path is a file under the public Pictures folder, named with
        // the bgrjk_crop_ prefix.
        assertTrue(savedPath.contains("/Pictures/白鸽软件库/bgrjk_crop_"))
        assertTrue(File(savedPath).length() > 0)

        val denied = dart.call("mergeAndSaveImages", mapOf("paths" to listOf(path, path)))
        dart.activity.onRequestPermissionsResult(41025, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("photo_save_denied", denied.value)
    }
}
