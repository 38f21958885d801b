package bridge

import android.graphics.Bitmap

/** An image format that processed images are saved in. */
sealed class ImageFormat(
    val compressFormat: Bitmap.CompressFormat,
    val extension: String,
    val mimeType: String,
)

object JpegFormat : ImageFormat(Bitmap.CompressFormat.JPEG, "jpg", "image/jpeg")

object PngFormat : ImageFormat(Bitmap.CompressFormat.PNG, "png", "image/png")

@Suppress("DEPRECATION")
object WebpFormat : ImageFormat(Bitmap.CompressFormat.WEBP, "webp", "image/webp")
