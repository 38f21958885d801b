/*
 * Hosts the Flutter UI and supplies its native side: plugin registration gated on a stored
 * privacy-consent flag, window title refresh, picking images, compressing, cropping, merging and
 * resizing them into the gallery, copying a file to a chosen location, and downloading an update
 * APK. Image operations share one pipeline: decodeSampledBitmap, applyExifOrientation, an
 * operation-specific transform, compression to bytes, then saveToGallery. Each intermediate bitmap
 * is recycled once a newer one replaces it. Work that waits on another activity or a permission
 * dialog keeps its MethodChannel.Result, and any arguments, in pending fields. onActivityResult
 * and onRequestPermissionsResult read those fields back and clear them before answering.
 */
package com.selvarix.bgrjk

import bridge.MethodChannelHandler
import bridge.DownloadCompleteReceiver
import bridge.ImageFormat
import bridge.JpegFormat
import bridge.PngFormat
import bridge.SaveImageTask
import bridge.ScaledBitmap
import bridge.TitleRefreshTask
import bridge.WebpFormat
import compat.ReceiverCompat
import device.DevicePlugin
import downloader.DownloaderPlugin
import files.FilePlugin
import info.InfoPlugin
import stat.StatPlugin
import storage.StoragePlugin
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID

class MainActivity : FlutterActivity() {
    /**
     * Target file of the most recent update download, set by downloadUpdateApk before the request
     * is enqueued.
     */
    var pendingApkFile: File? = null
    /**
     * Registered at most once per activity instance by downloadUpdateApk, and unregistered and
     * cleared in onDestroy.
     */
    var downloadReceiver: DownloadCompleteReceiver? = null
    /**
     * Guards registerPluginsIfConsented so the consent-gated plugins are added to the engine only
     * once.
     */
    var pluginsRegistered = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // These five plugins are registered unconditionally. The device, info and statistics
        // plugins wait for consent.
        registerPlugin(flutterEngine, JniPlugin())
        registerPlugin(flutterEngine, JniFlutterPlugin())
        registerPlugin(flutterEngine, DownloaderPlugin())
        registerPlugin(flutterEngine, FilePlugin())
        registerPlugin(flutterEngine, StoragePlugin())
        // "FlutterSharedPreferences" and the "flutter." key prefix are where the Flutter
        // shared_preferences plugin stores values, so this reads a boolean the Dart side saved
        // under "privacy_consent_agreed".
        val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
        if (prefs.getBoolean("flutter.privacy_consent_agreed", false)) {
            registerPluginsIfConsented(flutterEngine)
        }
        scheduleTitleRefresh()
        // Calls on "fanhua/app_control" are dispatched to MethodChannelHandler, which receives
        // this activity and the engine.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "fanhua/app_control")
            .setMethodCallHandler(MethodChannelHandler(this, flutterEngine))
    }

    fun registerPlugin(
        flutterEngine: FlutterEngine,
        plugin: FlutterPlugin,
    ) {
        // Exceptions are swallowed so that one plugin failing to attach does not stop the
        // remaining registerPlugin calls in configureFlutterEngine.
        try {
            flutterEngine.plugins.add(plugin)
        } catch (e: Exception) {
        }
    }

    // Plugins that collect device or usage data are only attached after privacy consent.
    fun registerPluginsIfConsented(flutterEngine: FlutterEngine) {
        // Returns early on repeat calls. The flag is set only after all four registerPlugin calls
        // have run.
        if (pluginsRegistered) return
        registerPlugin(flutterEngine, DevicePlugin())
        registerPlugin(flutterEngine, InfoPlugin())
        registerPlugin(flutterEngine, StatPlugin())
        registerPlugin(flutterEngine, UmengCommonSdkPlugin())
        pluginsRegistered = true
    }

    fun applyAppTitle() {
        // A blank or whitespace-only app_name resource falls back to the literal name.
        val title = getString(R.string.app_name).trim().ifEmpty { "白鸽软件库" }
        this.title = title
        // The task description carries the same title into the system's recent-tasks entry, not
        // just the activity title.
        setTaskDescription(ActivityManager.TaskDescription(title))
    }

    /**
     * Runs from configureFlutterEngine, onCreate and onResume, so the title is reapplied at each
     * of those points.
     */
    fun scheduleTitleRefresh() {
        applyAppTitle()
        // Posts three TitleRefreshTask runnables to the decor view, indexed 0 to 2: one
        // immediately, then after 500 ms and after 1500 ms.
        window.decorView.post(TitleRefreshTask(this, 0))
        window.decorView.postDelayed(TitleRefreshTask(this, 1), 500)
        window.decorView.postDelayed(TitleRefreshTask(this, 2), 1500)
    }

    /**
     * Result for a single-image pick, answered and cleared under request code 41021 in
     * onActivityResult.
     */
    var pendingSinglePickResult: MethodChannel.Result? = null
    var pendingMultiPickResult: MethodChannel.Result? = null
    /**
     * Cap on images returned by a multi-pick. It is reset to 9 each time a multi-pick result is
     * handled.
     */
    var pendingMultiMaxCount: Int = 9
    /**
     * Compress, crop, merge and resize each keep a result plus its raw arguments.
     * onRequestPermissionsResult replays those arguments through SaveImageTask once permission is
     * granted.
     */
    var pendingCompressResult: MethodChannel.Result? = null
    var pendingCompressArgs: Any? = null

    var pendingCropResult: MethodChannel.Result? = null
    var pendingCropArgs: Any? = null

    var pendingMergeResult: MethodChannel.Result? = null
    var pendingMergeArgs: Any? = null

    var pendingResizeResult: MethodChannel.Result? = null
    var pendingResizeArgs: Any? = null

    /**
     * Source path and MIME type for the file copy answered under request code 41026.
     */
    var pendingSaveFileResult: MethodChannel.Result? = null
    var pendingSaveFilePath: String? = null
    var pendingSaveFileMimeType: String? = null

    /**
     * Starts at -1 and takes the id returned by DownloadManager.enqueue on each update download.
     */
    var downloadId: Long = -1L

    fun applyExifOrientation(file: File, bitmap: Bitmap): Bitmap {
        // If the EXIF data cannot be read, the image is treated as normally oriented instead of
        // failing.
        val orientation = runCatching {
            ExifInterface(file.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        // Only the five orientations listed are transformed. Any other value, including the
        // transpose and transverse ones, returns the input bitmap itself. Callers detect a new
        // bitmap by reference and recycle the old one.
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return bitmap
        }
        // Creates a new filtered bitmap. For 90 and 270 degree rotations its width and height are
        // swapped relative to the input.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    // Decodes with a power-of-two sample size so that neither side falls below maxSide.
    fun decodeSampledBitmap(file: File, maxSide: Int): Bitmap {
        // The first decode only fills outWidth and outHeight. It allocates no pixels, so the
        // sample size can be chosen before the real decode.
        val bounds = BitmapFactory.Options()
        var sampleSize = 1
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // Non-positive bounds mean the file could not be parsed as an image, so the method throws
        // here rather than decoding.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalArgumentException("无法读取图片内容")
        }
        val options = BitmapFactory.Options()
        var halfWidth = bounds.outWidth
        var halfHeight = bounds.outHeight
        // maxSide of 0 or less skips sampling and decodes at full size; cropImage relies on this.
        // Example: 8000x6000 with maxSide 1600 halves to 4000x3000, where both sides are still at
        // least 1600, so size becomes 2. The next halving gives 2000x1500, and the height falls
        // below 1600, so the loop stops and the decode is 4000x3000.
        if (maxSide > 0) {
            var size = 1
            while (true) {
                halfWidth /= 2
                if (halfWidth < maxSide) break
                halfHeight /= 2
                if (halfHeight < maxSide) break
                size *= 2
            }
            sampleSize = size.coerceAtLeast(1)
        }
        options.inSampleSize = sampleSize
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        // The result may still be larger than maxSide. Callers that need a hard limit follow with
        // scaleDownToMaxSide.
        return BitmapFactory.decodeFile(file.absolutePath, options)
            ?: throw IllegalStateException("图片解码失败")
    }

    /**
     * Any MIME type not listed, including an empty one, maps to ".jpg".
     */
    fun extensionForMime(mimeType: String): String =
        when (mimeType.lowercase(Locale.ROOT)) {
            "image/heic" -> ".heic"
            "image/heif" -> ".heif"
            "image/webp" -> ".webp"
            "image/png" -> ".png"
            else -> ".jpg"
        }

    /**
     * Scales the longest side to exactly maxSide and keeps the aspect ratio. Example: 4000x3000
     * with maxSide 1600 gives a scale of 0.4 and a 1600x1200 result. Bitmaps already within the
     * limit are returned as the same object.
     */
    fun scaleDownToMaxSide(bitmap: Bitmap, maxSide: Int): Bitmap {
        if (maxSide <= 0) return bitmap
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= maxSide) return bitmap
        val scale = maxSide.toFloat() / longest
        val width = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    // Reports the error to the result and returns null when the path is empty or missing.
    fun resolveExistingFile(arguments: Any?, result: MethodChannel.Result): File? {
        // A non-map argument, a missing key or a non-string value all become an empty path and
        // take the invalid_args branch.
        val path = ((arguments as? Map<*, *>)?.get("path") as? String)?.trim() ?: ""
        if (path.isEmpty()) {
            result.error("invalid_args", "文件路径为空", null)
            return null
        }
        val file = File(path)
        if (!file.exists()) {
            result.error("file_missing", "文件不存在，请重新生成", null)
            return null
        }
        return file
    }

    fun scaleToExact(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        // Returns the same object when no scaling is needed. Callers compare by reference to
        // decide whether to recycle.
        if (bitmap.width == width && bitmap.height == height) return bitmap
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /**
     * Any extension other than png or webp, including none, is treated as JPEG.
     */
    fun imageFormatFor(file: File): ImageFormat =
        when (file.extension.lowercase(Locale.ROOT)) {
            "png" -> PngFormat
            "webp" -> WebpFormat
            else -> JpegFormat
        }

    fun compressImage(arguments: Map<*, *>): Map<String, Any?> {
        // Each argument is cast directly, so a missing or mistyped key throws before any file
        // access.
        val path = arguments["path"] as String
        val quality = arguments["quality"] as Int
        val outputFormat = arguments["outputFormat"] as String
        val maxSide = arguments["maxSide"] as Int
        val file = File(path)
        if (!file.exists()) {
            throw IllegalArgumentException("图片文件不存在，请重新选择")
        }
        // An unrecognised outputFormat falls back to the source file's own format as judged by its
        // extension.
        val format = when (outputFormat.lowercase(Locale.ROOT)) {
            "jpg", "jpeg" -> JpegFormat
            "png" -> PngFormat
            "webp" -> WebpFormat
            else -> imageFormatFor(file)
        }
        val decoded = decodeSampledBitmap(file, maxSide)
        val oriented = applyExifOrientation(file, decoded)
        val scaled = scaleDownToMaxSide(oriented, maxSide)
        // Each earlier bitmap is recycled only when the next step produced a different object.
        // Recycling a bitmap that was passed through unchanged would destroy the one still in use.
        if (oriented !== decoded && !decoded.isRecycled) decoded.recycle()
        if (scaled !== oriented && !oriented.isRecycled) oriented.recycle()
        val bytes = ByteArrayOutputStream().use { stream ->
            scaled.compress(
                format.compressFormat,
                if (format is PngFormat) 100 else quality.coerceIn(1, 100),
                stream,
            )
            stream.toByteArray()
        }
        if (!scaled.isRecycled) scaled.recycle()
        val fileName = "bgrjk_${System.currentTimeMillis()}.${format.extension}"
        // On Android Q and later the returned "path" is a content URI string, not a file path. See
        // saveToGallery.
        val saved = saveToGallery(fileName, format.mimeType, bytes)
        return mapOf(
            "path" to saved.first,
            "name" to fileName,
            "size" to bytes.size,
            "savedUri" to saved.second,
        )
    }

    fun copyPickedImage(uri: Uri): Map<String, Any?> {
        // An unknown type becomes an empty string, which extensionForMime maps to ".jpg".
        val mimeType = contentResolver.getType(uri).orEmpty()
        val displayName = contentResolver
            .query(
                uri,
                arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )
            ?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0) cursor.getString(nameIndex) else null
            }
            ?: "selected_image_${System.currentTimeMillis()}${extensionForMime(mimeType)}"
        // A display name without an extension takes the one implied by the MIME type, without its
        // leading dot.
        val extension = File(displayName).extension.takeIf { it.isNotBlank() }
            ?: extensionForMime(mimeType).removePrefix(".")
        // The random UUID keeps repeated picks of files with the same name from overwriting each
        // other in the cache directory.
        val targetFile = File(cacheDir, "picked_image_${UUID.randomUUID()}.$extension")

        // A provider returning a null stream is turned into an exception. onActivityResult reports
        // it as copy_image_failed.
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(targetFile).use { output -> input.copyTo(output) }
        } ?: throw IllegalArgumentException("Unable to open selected image.")

        return mapOf(
            "path" to targetFile.absolutePath,
            "name" to displayName,
            "size" to targetFile.length(),
            "mimeType" to mimeType,
        )
    }

    fun cropImage(arguments: Map<*, *>): Map<String, Any?> {
        val path = arguments["path"] as String
        val ratio = arguments["ratio"] as String
        val roundedCorners = arguments["roundedCorners"] as Boolean
        val file = File(path)
        if (!file.exists()) {
            throw IllegalArgumentException("图片文件不存在，请重新选择")
        }
        var format: ImageFormat = imageFormatFor(file)
        // maxSide 0 decodes at full resolution, so the crop works on every source pixel.
        val decoded = decodeSampledBitmap(file, 0)
        val oriented = applyExifOrientation(file, decoded)
        // Ratio is "width:height"; "自由" means no cropping.
        val aspect: Float? = if (ratio != "自由") {
            // Anything other than exactly two positive numbers, such as "3", "a:b" or "0:1",
            // yields null and the image is left uncropped.
            val parts = ratio.split(":")
            if (parts.size == 2) {
                val numerator = parts[0].toFloatOrNull()
                val denominator = if (numerator != null) parts[1].toFloatOrNull() else null
                if (numerator == null || denominator == null || numerator <= 0f || denominator <= 0f) {
                    null
                } else {
                    numerator / denominator
                }
            } else {
                null
            }
        } else {
            null
        }
        val cropped = if (aspect != null) {
            val cropWidth: Int
            val cropHeight: Int
            // If the image is wider than the requested aspect, the full height is kept and the
            // width trimmed; otherwise the reverse. Example: 4000x3000 with "1:1" has 1.33 > 1, so
            // the crop is 3000x3000 starting at left 500, top 0.
            if (oriented.width.toFloat() / oriented.height > aspect) {
                cropHeight = oriented.height
                cropWidth = (cropHeight * aspect).toInt().coerceIn(1, oriented.width)
            } else {
                cropWidth = oriented.width
                cropHeight = (cropWidth / aspect).toInt().coerceIn(1, oriented.height)
            }
            // When the computed crop already equals the image, the oriented bitmap is reused
            // instead of being copied.
            if (cropWidth != oriented.width || cropHeight != oriented.height) {
                val left = ((oriented.width - cropWidth) / 2).coerceAtLeast(0)
                val top = ((oriented.height - cropHeight) / 2).coerceAtLeast(0)
                Bitmap.createBitmap(oriented, left, top, cropWidth, cropHeight)
            } else {
                oriented
            }
        } else {
            oriented
        }
        val rounded = if (roundedCorners) {
            val output = Bitmap.createBitmap(cropped.width, cropped.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // The corner radius is 8% of the shorter side, so a 3000x3000 crop gets 240 px
            // corners.
            val radius = minOf(cropped.width, cropped.height) * 0.08f
            val rect = Rect(0, 0, cropped.width, cropped.height)
            // The rounded rectangle is drawn first as a mask. SRC_IN then keeps the photo's pixels
            // only where the mask was painted, leaving the corners transparent.
            canvas.drawRoundRect(RectF(rect), radius, radius, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(cropped, rect, rect, paint)
            paint.xfermode = null
            output
        } else {
            cropped
        }
        // The three checks run from oldest to newest, and each recycles a bitmap only when a later
        // step replaced it. Whichever bitmap is final stays alive until after compression.
        if (oriented !== decoded && !decoded.isRecycled) decoded.recycle()
        if (cropped !== oriented && !oriented.isRecycled) oriented.recycle()
        if (rounded !== cropped && !cropped.isRecycled) cropped.recycle()
        // Rounded corners need transparency, so they are always stored as PNG.
        if (roundedCorners) {
            format = PngFormat
        }
        val bytes = ByteArrayOutputStream().use { stream ->
            rounded.compress(format.compressFormat, if (format is PngFormat) 100 else 95, stream)
            stream.toByteArray()
        }
        if (!rounded.isRecycled) rounded.recycle()
        val fileName = "bgrjk_crop_${System.currentTimeMillis()}.${format.extension}"
        val saved = saveToGallery(fileName, format.mimeType, bytes)
        return mapOf(
            "path" to saved.first,
            "name" to fileName,
            "size" to bytes.size,
            "savedUri" to saved.second,
        )
    }

    // Starts a DownloadManager download of an update APK; only http and https links are accepted.
    fun downloadUpdateApk(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return false
        val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return false
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }
        // The timestamped name gives each download its own file in the app's external downloads
        // directory.
        val apkFile = File(downloadDir, "bgrjk_update_${System.currentTimeMillis()}.apk")
        // The target file and the enqueued id are kept in fields so they remain available after
        // this method returns.
        pendingApkFile = apkFile
        val request = DownloadManager.Request(uri)
            .setTitle("正在下载更新包")
            .setDescription("下载完成后将打开安装界面")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(apkFile))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        downloadId = downloadManager.enqueue(request)
        // Only the first download registers a receiver. Later downloads reuse it, and onDestroy
        // unregisters it.
        if (downloadReceiver == null) {
            val receiver = DownloadCompleteReceiver(this)
            downloadReceiver = receiver
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // From API 33 (TIRAMISU) registration goes through ReceiverCompat; older versions call
            // registerReceiver directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverCompat.register(this, receiver, filter)
            } else {
                registerReceiver(receiver, filter)
            }
        }
        Toast.makeText(this, "更新包已开始下载", Toast.LENGTH_SHORT).show()
        return true
    }

    @Suppress("UNCHECKED_CAST")
    fun mergeImages(arguments: Map<*, *>): Map<String, Any?> {
        val paths = arguments["paths"] as List<String>
        val direction = arguments["direction"] as String
        val whiteBackground = arguments["whiteBackground"] as Boolean
        // Fewer than 2 or more than 9 paths are rejected before anything is decoded.
        if (paths.size !in 2..9) {
            throw IllegalArgumentException("请上传 2 到 9 张图片")
        }
        val bitmaps = paths.map { path ->
            val file = File(path)
            if (!file.exists()) {
                throw IllegalArgumentException("图片文件不存在，请重新选择")
            }
            // Every input is limited to 1600 px on its longest side before merging. This caps both
            // memory use and the final canvas size.
            val decoded = decodeSampledBitmap(file, 1600)
            val oriented = applyExifOrientation(file, decoded)
            val scaled = scaleDownToMaxSide(oriented, 1600)
            if (oriented !== decoded && !decoded.isRecycled) decoded.recycle()
            if (scaled !== oriented && !oriented.isRecycled) oriented.recycle()
            scaled
        }
        // Only the exact literal "横向" selects a horizontal merge. Any other direction string
        // stacks the images vertically.
        val horizontal = direction == "横向"
        // The 24 px gap is added only when whiteBackground is true. The canvas is filled white in
        // both cases.
        val spacing = if (whiteBackground) 24 else 0
        // Vertical merges share the widest width, horizontal merges share the tallest height.
        val scaledBitmaps = if (!horizontal) {
            val targetWidth = bitmaps.maxOf { it.width }
            bitmaps.map { bitmap ->
                val height = (bitmap.height.toFloat() * targetWidth / bitmap.width).toInt().coerceAtLeast(1)
                val resized = scaleToExact(bitmap, targetWidth, height)
                if (resized !== bitmap && !bitmap.isRecycled) bitmap.recycle()
                ScaledBitmap(resized, targetWidth, height)
            }
        } else {
            val targetHeight = bitmaps.maxOf { it.height }
            bitmaps.map { bitmap ->
                val width = (bitmap.width.toFloat() * targetHeight / bitmap.height).toInt().coerceAtLeast(1)
                val resized = scaleToExact(bitmap, width, targetHeight)
                if (resized !== bitmap && !bitmap.isRecycled) bitmap.recycle()
                ScaledBitmap(resized, width, targetHeight)
            }
        }
        val canvasWidth = if (!horizontal) {
            scaledBitmaps.maxOf { it.width }
        } else {
            // Width grows along the merge direction and includes n-1 gaps. The vertical example
            // above gives a 1600x2424 canvas with spacing, or 1600x2400 without.
            scaledBitmaps.sumOf { it.width } + (scaledBitmaps.size - 1) * spacing
        }
        val canvasHeight = if (!horizontal) {
            scaledBitmaps.sumOf { it.height } + (scaledBitmaps.size - 1) * spacing
        } else {
            scaledBitmaps.maxOf { it.height }
        }
        if (canvasWidth <= 0 || canvasHeight <= 0) {
            throw IllegalArgumentException("图片拼接尺寸异常")
        }
        // Caps the canvas at 60 million pixels, about 240 MB as ARGB_8888, before allocating it.
        // The Long multiplication avoids Int overflow.
        if (canvasWidth.toLong() * canvasHeight > 60_000_000L) {
            throw IllegalArgumentException("图片尺寸过大，请减少图片数量或选择更小的图片")
        }
        val merged = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(merged)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawColor(Color.WHITE)
        var offset = 0
        for (item in scaledBitmaps) {
            val step: Int
            if (!horizontal) {
                // Images narrower than the canvas are centred across the merge direction. The
                // offset then advances by the image's length plus the gap.
                val left = ((canvasWidth - item.width) / 2).toFloat()
                canvas.drawBitmap(item.bitmap, left, offset.toFloat(), paint)
                step = item.height
            } else {
                val top = ((canvasHeight - item.height) / 2).toFloat()
                canvas.drawBitmap(item.bitmap, offset.toFloat(), top, paint)
                step = item.width
            }
            offset += step + spacing
            // Each input is recycled as soon as it is drawn, so only the merged bitmap remains
            // afterwards.
            if (!item.bitmap.isRecycled) item.bitmap.recycle()
        }
        val bytes = ByteArrayOutputStream().use { stream ->
            merged.compress(Bitmap.CompressFormat.JPEG, 95, stream)
            stream.toByteArray()
        }
        if (!merged.isRecycled) merged.recycle()
        val fileName = "bgrjk_merge_${System.currentTimeMillis()}.jpg"
        val saved = saveToGallery(fileName, "image/jpeg", bytes)
        return mapOf(
            "path" to saved.first,
            "name" to fileName,
            "size" to bytes.size,
            "savedUri" to saved.second,
        )
    }

    fun resizeImage(arguments: Map<*, *>): Map<String, Any?> {
        val path = arguments["path"] as String
        val targetWidth = arguments["targetWidth"] as Int
        val targetHeight = arguments["targetHeight"] as Int
        val cropFill = arguments["cropFill"] as Boolean
        val file = File(path)
        if (!file.exists()) {
            throw IllegalArgumentException("图片文件不存在，请重新选择")
        }
        // Each side must be between 1 and 8000, and their product at most 60 million, checked
        // before decoding.
        if (targetWidth !in 1..8000 || targetHeight !in 1..8000) {
            throw IllegalArgumentException("目标尺寸需在 1 到 8000 px 之间")
        }
        if (targetWidth.toLong() * targetHeight > 60_000_000L) {
            throw IllegalArgumentException("图片尺寸过大，请设置更小的宽高")
        }
        val format = imageFormatFor(file)
        // Sampling against the larger target side keeps the decoded image at or above that side,
        // leaving enough pixels to scale down from.
        val decoded = decodeSampledBitmap(file, maxOf(targetWidth, targetHeight))
        val oriented = applyExifOrientation(file, decoded)
        val resized = if (!cropFill) {
            // Fit inside the target box while keeping the aspect ratio.
            val scale = minOf(
                targetWidth.toFloat() / oriented.width,
                targetHeight.toFloat() / oriented.height,
            )
            // In fit mode the output can be smaller than the target box on one axis. Example:
            // 4000x3000 into 1000x1000 gives a scale of 0.25 and a 1000x750 result. A source
            // smaller than the box is scaled up.
            val width = (oriented.width * scale).toInt().coerceAtLeast(1)
            val height = (oriented.height * scale).toInt().coerceAtLeast(1)
            scaleToExact(oriented, width, height)
        } else {
            // Center-crop to the target aspect ratio, then scale to the exact size.
            val aspect = targetWidth.toFloat() / targetHeight
            val cropWidth: Int
            val cropHeight: Int
            if (oriented.width.toFloat() / oriented.height > aspect) {
                cropHeight = oriented.height
                cropWidth = (cropHeight * aspect).toInt().coerceIn(1, oriented.width)
            } else {
                cropWidth = oriented.width
                cropHeight = (cropWidth / aspect).toInt().coerceIn(1, oriented.height)
            }
            val cropped = if (cropWidth == oriented.width && cropHeight == oriented.height) {
                oriented
            } else {
                val left = ((oriented.width - cropWidth) / 2).coerceAtLeast(0)
                val top = ((oriented.height - cropHeight) / 2).coerceAtLeast(0)
                Bitmap.createBitmap(oriented, left, top, cropWidth, cropHeight)
            }
            val scaled = scaleToExact(cropped, targetWidth, targetHeight)
            // The intermediate crop is recycled only when it is neither the oriented bitmap,
            // handled below, nor the returned bitmap.
            if (scaled !== cropped && cropped !== oriented && !cropped.isRecycled) cropped.recycle()
            scaled
        }
        if (oriented !== decoded && !decoded.isRecycled) decoded.recycle()
        if (resized !== oriented && !oriented.isRecycled) oriented.recycle()
        val bytes = ByteArrayOutputStream().use { stream ->
            resized.compress(format.compressFormat, if (format is PngFormat) 100 else 95, stream)
            stream.toByteArray()
        }
        // The actual dimensions are read before recycling. In fit mode they can differ from
        // targetWidth and targetHeight.
        val width = resized.width
        val height = resized.height
        if (!resized.isRecycled) resized.recycle()
        val fileName = "bgrjk_size_${System.currentTimeMillis()}.${format.extension}"
        val saved = saveToGallery(fileName, format.mimeType, bytes)
        return mapOf(
            "path" to saved.first,
            "name" to fileName,
            "size" to bytes.size,
            "savedUri" to saved.second,
            "width" to width,
            "height" to height,
        )
    }

    // Writes the image into Pictures/白鸽软件库 and returns its path and uri string.
    fun saveToGallery(fileName: String, mimeType: String, bytes: ByteArray): Pair<String, String> {
        // On Q and later the image goes through MediaStore. The string keys are MediaStore's
        // column names, and is_pending 1 hides the row from other apps until the bytes are
        // written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues()
            values.put("_display_name", fileName)
            values.put("mime_type", mimeType)
            values.put("relative_path", Environment.DIRECTORY_PICTURES + "/白鸽软件库")
            values.put("is_pending", 1)
            val resolver = contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("无法创建相册文件")
            try {
                resolver.openOutputStream(uri).use { stream ->
                    if (stream == null) {
                        throw IllegalArgumentException("无法写入相册文件")
                    }
                    stream.write(bytes)
                }
                values.clear()
                values.put("is_pending", 0)
                resolver.update(uri, values, null, null)
                // Both pair elements are the content URI string, since this path has no file path.
                return uri.toString() to uri.toString()
            } catch (e: Exception) {
                // Any failure after the insert deletes the half-written row before rethrowing, so
                // no empty pending entry is left behind.
                resolver.delete(uri, null, null)
                throw e
            }
        }
        // Before Q the file is written directly into the public Pictures directory.
        val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val albumDir = File(picturesDir, "白鸽软件库")
        if (!albumDir.exists()) {
            albumDir.mkdirs()
        }
        val targetFile = File(albumDir, fileName)
        FileOutputStream(targetFile).use { it.write(bytes) }
        MediaScannerConnection.scanFile(this, arrayOf(targetFile.absolutePath), arrayOf(mimeType), null)
        return targetFile.absolutePath to Uri.fromFile(targetFile).toString()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // In each branch the pending fields are read and cleared before answering. A second
        // callback then finds null and answers nothing.
        if (requestCode == 41021) {
            val pickResult = pendingSinglePickResult
            if (pickResult != null) {
                pendingSinglePickResult = null
                // A cancelled pick, or one with no URI, succeeds with null rather than an error.
                if (resultCode != RESULT_OK) {
                    pickResult.success(null)
                    return
                }
                val uri = data?.data
                if (uri == null) {
                    pickResult.success(null)
                    return
                }
                try {
                    pickResult.success(copyPickedImage(uri))
                } catch (error: Exception) {
                    pickResult.error("copy_image_failed", error.message, null)
                }
            }
            return
        }
        if (requestCode == 41024) {
            val pickResult = pendingMultiPickResult
            if (pickResult != null) {
                val limit = pendingMultiMaxCount
                pendingMultiPickResult = null
                pendingMultiMaxCount = 9
                if (resultCode != RESULT_OK) {
                    pickResult.success(emptyList<Map<String, Any?>>())
                    return
                }
                val uris = mutableListOf<Uri>()
                val clipData = data?.clipData
                // Multi-select returns its items in clipData. A single selection may arrive only
                // as data, so both are checked.
                if (clipData != null) {
                    for (index in 0 until clipData.itemCount) {
                        uris.add(clipData.getItemAt(index).uri)
                    }
                } else {
                    data?.data?.let { uris.add(it) }
                }
                try {
                    // take(limit) discards selections beyond the requested maximum. One failed
                    // copy fails the whole batch with copy_image_failed.
                    pickResult.success(uris.take(limit).map { copyPickedImage(it) })
                } catch (error: Exception) {
                    pickResult.error("copy_image_failed", error.message, null)
                }
            }
            return
        }
        if (requestCode == 41026) {
            val saveResult = pendingSaveFileResult
            if (saveResult != null) {
                val sourcePath = pendingSaveFilePath
                val mimeType = pendingSaveFileMimeType
                pendingSaveFileResult = null
                pendingSaveFilePath = null
                pendingSaveFileMimeType = null
                if (resultCode != RESULT_OK) {
                    // Cancelling the location chooser answers false. Missing inputs and copy
                    // failures answer save_file_failed.
                    saveResult.success(false)
                    return
                }
                val targetUri = data?.data
                if (sourcePath.isNullOrEmpty() || targetUri == null) {
                    saveResult.error("save_file_failed", "保存位置无效", null)
                    return
                }
                try {
                    val sourceFile = File(sourcePath)
                    if (!sourceFile.exists()) {
                        throw IllegalArgumentException("文件不存在，请重新生成")
                    }
                    // Copies the source file's bytes into the chosen URI. A null output stream is
                    // turned into an error.
                    contentResolver.openOutputStream(targetUri)?.use { output ->
                        FileInputStream(sourceFile).use { input -> input.copyTo(output) }
                    } ?: throw IllegalArgumentException("无法写入文件")
                    if (!mimeType.isNullOrEmpty()) {
                        MediaScannerConnection.scanFile(
                            this,
                            arrayOf(targetUri.toString()),
                            arrayOf(mimeType),
                            null,
                        )
                    }
                    saveResult.success(true)
                } catch (error: Exception) {
                    saveResult.error("save_file_failed", error.message ?: "保存文件失败", null)
                }
            }
            return
        }
        // Request codes not handled above go to FlutterActivity so plugin results still reach
        // their handlers.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scheduleTitleRefresh()
    }

    override fun onResume() {
        super.onResume()
        scheduleTitleRefresh()
    }

    override fun onDestroy() {
        // unregisterReceiver throws when the receiver is not registered, so that exception is
        // swallowed and teardown continues.
        downloadReceiver?.let {
            runCatching { unregisterReceiver(it) }
        }
        downloadReceiver = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Each request code maps to one pair of pending fields, and the pair is cleared before
        // use. Only the first grant result is checked.
        if (requestCode == 41022) {
            val saveResult = pendingCompressResult
            val saveArgs = pendingCompressArgs
            pendingCompressResult = null
            pendingCompressArgs = null
            if (saveResult != null && saveArgs != null) {
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    // The image work runs on a new thread with the saved arguments, keeping
                    // decoding and compression off the main thread.
                    Thread(SaveImageTask(this, saveArgs as Map<*, *>, saveResult, 0)).start()
                } else {
                    saveResult.error("photo_save_denied", "未获得相册保存权限，无法保存图片", null)
                }
            } else {
                // With no pending result for this code, the callback is passed to FlutterActivity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        } else if (requestCode == 41023) {
            val saveResult = pendingCropResult
            val saveArgs = pendingCropArgs
            pendingCropResult = null
            pendingCropArgs = null
            if (saveResult != null && saveArgs != null) {
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    // The crop retry follows the same steps as compress, with its own pending
                    // fields and task index.
                    Thread(SaveImageTask(this, saveArgs as Map<*, *>, saveResult, 1)).start()
                } else {
                    saveResult.error("photo_save_denied", "未获得相册保存权限，无法保存图片", null)
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        } else if (requestCode == 41025) {
            val saveResult = pendingMergeResult
            val saveArgs = pendingMergeArgs
            pendingMergeResult = null
            pendingMergeArgs = null
            if (saveResult != null && saveArgs != null) {
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    // The merge retry uses task index 3 and the resize retry index 2, so the index
                    // does not follow request-code order.
                    Thread(SaveImageTask(this, saveArgs as Map<*, *>, saveResult, 3)).start()
                } else {
                    saveResult.error("photo_save_denied", "未获得相册保存权限，无法保存图片", null)
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        } else if (requestCode == 41027) {
            val saveResult = pendingResizeResult
            val saveArgs = pendingResizeArgs
            pendingResizeResult = null
            pendingResizeArgs = null
            if (saveResult != null && saveArgs != null) {
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    Thread(SaveImageTask(this, saveArgs as Map<*, *>, saveResult, 2)).start()
                } else {
                    saveResult.error("photo_save_denied", "未获得相册保存权限，无法保存图片", null)
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        } else {
            // Codes not handled here are left to FlutterActivity and its plugins.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

}
