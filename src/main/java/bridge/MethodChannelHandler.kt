/*
 * Answers Flutter method-channel calls by name with native Android work: picking images, cropping,
 * resizing, compressing or merging images into saved output, downloading an update, opening links
 * and files, saving a file through the system picker, and starting analytics after consent. Most
 * branches first check their arguments, then either reply at once or hand the Result onward: to a
 * SaveImageTask run on a new thread, or into a pending field on MainActivity while a picker or
 * permission request is open. Those pending fields are the state shared with MainActivity, and a
 * set field makes the matching call fail as busy. When a launch throws, the branch clears what it
 * stored before replying with an error, so every call gets exactly one answer.
 */
package bridge

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.selvarix.bgrjk.MainActivity
import com.selvarix.bgrjk.PdfPreviewActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Takes the activity for every native action and for the pending fields it fills in. The engine is
 * used only when plugins are registered after consent.
 */
class MethodChannelHandler(
    private val activity: MainActivity,
    private val engine: FlutterEngine,
) : MethodChannel.MethodCallHandler {

    /**
     * Any method name not matched below is answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pickSingleImage" -> {
                // Either pending picker field blocks a new pick, so single and multiple picks
                // cannot be open together. A field stays set until something clears it, and this
                // handler clears it only when the launch fails.
                if (activity.pendingSinglePickResult != null || activity.pendingMultiPickResult != null) {
                    result.error("picker_busy", "Image picker is already open.", null)
                    return
                }

                // The Result is stored before the launch, so a picker that opens is answered later
                // rather than here.
                activity.pendingSinglePickResult = result
                // From Android 13 the system photo picker is used; older versions use the document
                // picker, where CATEGORY_OPENABLE lists only items that can be opened as streams.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                        type = "image/*"
                    }
                } else {
                    Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "image/*"
                    }
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    // This request code differs from the one used for multiple picks, so the two
                    // picker results can be told apart.
                    activity.startActivityForResult(intent, 41021)
                } catch (error: Exception) {
                    // The field is cleared so that a launch failure does not leave every later
                    // pick reported as busy.
                    activity.pendingSinglePickResult = null
                    result.error("open_picker_failed", error.message, null)
                }
            }

            "pickMultipleImages" -> {
                if (activity.pendingSinglePickResult != null || activity.pendingMultiPickResult != null) {
                    result.error("picker_busy", "Image picker is already open.", null)
                    return
                }

                // Only a numeric maxCount counts; a missing one or a string such as "5" falls back
                // to 9, and the value is then held to 1..9, so 20 becomes 9 and 0 becomes 1.
                val maxCount = (call.arguments as? Map<String, Any?>)?.get("maxCount").let {
                    when (it) {
                        is Number -> it.toInt()
                        else -> 9
                    }
                }.coerceIn(1, 9)

                // The cap is stored with the Result because the document picker used on older
                // versions takes no count limit in its intent.
                activity.pendingMultiPickResult = result
                activity.pendingMultiMaxCount = maxCount

                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The system limit is read only on the Android 13+ path and is raised to at
                    // least 1. With maxCount 9 and a limit of 5, the picker gets 5.
                    val systemMax = MediaStore.getPickImagesMaxLimit().let { n -> if (n < 1) 1 else n }
                    val effectiveMax = if (maxCount > systemMax) systemMax else maxCount
                    Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                        type = "image/*"
                        putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, effectiveMax)
                    }
                } else {
                    Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "image/*"
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    activity.startActivityForResult(intent, 41024)
                } catch (error: Exception) {
                    activity.pendingMultiPickResult = null
                    result.error("open_picker_failed", error.message, null)
                }
            }

            "cropAndSaveImage" -> {
                // Arguments that are not a map become an empty map, which leads to the
                // invalid_args reply because no path is found.
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                val path = (args["path"] as? String)?.trim().orEmpty()
                if (path.isEmpty()) {
                    result.error("invalid_args", "请选择需要裁剪的图片", null)
                    return
                }
                // Missing options fall back to ratio "1:1" and no rounded corners.
                val params = mapOf(
                    "path" to path,
                    "ratio" to ((args["ratio"] as? String) ?: "1:1"),
                    "roundedCorners" to ((args["roundedCorners"] as? Boolean) ?: false)
                )
                // Below Android 10 writing to shared storage needs the legacy write permission first
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && activity.checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Only one crop may wait for the permission answer at a time, because the
                    // Result and arguments are held in single fields. The direct path below has no
                    // such check, so several tasks can run at once.
                    if (activity.pendingCropResult != null) {
                        result.error("crop_busy", "正在处理上一张图片", null)
                        return
                    }
                    // The Result and its arguments are parked until the permission callback, which
                    // is told apart by its request code.
                    activity.pendingCropResult = result
                    activity.pendingCropArgs = params
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        41023
                    )
                } else {
                    // mode 1: crop
                    Thread(SaveImageTask(activity, params, result, 1)).start()
                }
            }

            "resizeAndSaveImage" -> {
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                val path = (args["path"] as? String)?.trim().orEmpty()
                if (path.isEmpty()) {
                    result.error("invalid_args", "请选择需要调整尺寸的图片", null)
                    return
                }
                // A missing or non-numeric size becomes 0, which the clamp below raises to 1.
                val targetWidth = (args["targetWidth"] as? Number)?.toInt() ?: 0
                val targetHeight = (args["targetHeight"] as? Number)?.toInt() ?: 0
                val maxEdge = 8000
                val minEdge = 1
                // Each edge is held to 1..8000, so 12000 becomes 8000 and 0 becomes 1. cropFill
                // defaults to false.
                val params = mapOf(
                    "path" to path,
                    "targetWidth" to targetWidth.coerceIn(minEdge, maxEdge),
                    "targetHeight" to targetHeight.coerceIn(minEdge, maxEdge),
                    "cropFill" to ((args["cropFill"] as? Boolean) ?: false)
                )
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && activity.checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // This check works like the crop one, with its own pending fields and request
                    // code, so a crop and a resize can wait for permission at the same time.
                    if (activity.pendingResizeResult != null) {
                        result.error("resize_busy", "正在处理上一张图片", null)
                        return
                    }
                    activity.pendingResizeResult = result
                    activity.pendingResizeArgs = params
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        41027
                    )
                } else {
                    // mode 2: resize
                    Thread(SaveImageTask(activity, params, result, 2)).start()
                }
            }

            "compressAndSaveImage" -> {
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                val path = (args["path"] as? String)?.trim().orEmpty()
                if (path.isEmpty()) {
                    result.error("invalid_args", "请选择需要压缩的图片", null)
                    return
                }
                // Quality defaults to 80 and is later clamped to 1..100, so 150 becomes 100. A
                // negative maxSide becomes 0.
                val quality = (args["quality"] as? Number)?.toInt() ?: 80
                // The format string is passed on unchecked. The default is "original".
                val outputFormat = (args["outputFormat"] as? String) ?: "original"
                val maxSide = ((args["maxSide"] as? Number)?.toInt() ?: 0).coerceAtLeast(0)
                val params = mapOf(
                    "path" to path,
                    "quality" to quality.coerceIn(1, 100),
                    "outputFormat" to outputFormat,
                    "maxSide" to maxSide
                )
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && activity.checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    if (activity.pendingCompressResult != null) {
                        result.error("compress_busy", "正在处理上一张图片", null)
                        return
                    }
                    activity.pendingCompressResult = result
                    activity.pendingCompressArgs = params
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        41022
                    )
                } else {
                    // mode 0: compress
                    Thread(SaveImageTask(activity, params, result, 0)).start()
                }
            }

            "mergeAndSaveImages" -> {
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                // Non-string entries are dropped and the rest are trimmed, with blanks removed.
                // For ["a", " ", "b", 3] this gives ["a", "b"], which passes the limit of 2 to 9.
                val rawPaths = args["paths"] as? List<*>
                val mergePaths = rawPaths?.mapNotNull { (it as? String)?.trim() }?.filter { it.isNotEmpty() }
                    ?: emptyList()
                // Too few paths and too many paths both give invalid_args, with different
                // messages.
                if (mergePaths.size < 2) {
                    result.error("invalid_args", "请至少上传 2 张图片", null)
                    return
                }
                if (mergePaths.size > 9) {
                    result.error("invalid_args", "最多选择 9 张图片", null)
                    return
                }
                // The direction string defaults to the value shown and is passed on unchecked.
                // whiteBackground defaults to false.
                val params = mapOf(
                    "paths" to mergePaths,
                    "direction" to ((args["direction"] as? String) ?: "纵向"),
                    "whiteBackground" to ((args["whiteBackground"] as? Boolean) ?: false)
                )
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && activity.checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // This works like the other permission waits, keyed to merges through
                    // pendingMergeResult and its own request code.
                    if (activity.pendingMergeResult != null) {
                        result.error("merge_busy", "正在处理上一组图片", null)
                        return
                    }
                    activity.pendingMergeResult = result
                    activity.pendingMergeArgs = params
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        41025
                    )
                } else {
                    // mode 3: merge
                    Thread(SaveImageTask(activity, params, result, 3)).start()
                }
            }

            "downloadUpdatePackage" -> {
                // An empty url answers false instead of an error. Exceptions from downloadUpdateApk
                // are reported as download_update_failed.
                val url = call.argument<String>("url")?.trim().orEmpty()
                if (url.isEmpty()) {
                    result.success(false)
                    return
                }
                try {
                    // The answer is whatever downloadUpdateApk returns, sent back without change.
                    val started = activity.downloadUpdateApk(url)
                    result.success(started)
                } catch (e: Exception) {
                    result.error("download_update_failed", e.message, null)
                }
            }

            "openExternalUrl" -> {
                // An empty url and any failure to start a viewer both answer false, so the caller
                // never gets an error from this branch.
                val url = call.argument<String>("url")?.trim().orEmpty()
                if (url.isEmpty()) {
                    result.success(false)
                } else {
                    try {
                        // Uri.parse does not check the url, so a bad link only shows up as an
                        // exception from startActivity, and that gives false.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
            }

            "prepareUmengAnalyticsInitialization" -> {
                // This reads the preferences file and the "flutter."-prefixed key used by
                // Flutter's shared_preferences plugin, so the flag is the one the Dart side
                // stored. A missing key counts as not agreed.
                val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                val agreed = prefs.getBoolean("flutter.privacy_consent_agreed", false)
                if (!agreed) {
                    result.error(
                        "privacy_not_agreed",
                        "Privacy consent is required before initializing Umeng.",
                        null,
                    )
                } else {
                    // Plugins are registered before analytics is initialized, and both happen only
                    // after consent.
                    activity.registerPluginsIfConsented(engine)
                    AnalyticsInitializer.initialize(activity)
                    result.success(null)
                }
            }

            "getAppBuildNumber" -> {
                // The build number is a fixed literal; it is not read from the installed package.
                result.success("21")
            }

            "saveFile" -> {
                // resolveExistingFile is given result, so a null return ends this branch without
                // replying a second time.
                val file = activity.resolveExistingFile(call.arguments, result) ?: return
                if (activity.pendingSaveFileResult != null) {
                    result.error("save_file_busy", "正在处理上一个保存操作", null)
                } else {
                    val args = call.arguments as? Map<*, *>
                    // A missing or blank mimeType becomes application/octet-stream.
                    val mimeType = (args?.get("mimeType") as? String)
                        ?.trim()
                        ?.ifEmpty { "application/octet-stream" }
                        ?: "application/octet-stream"
                    // A blank name falls back to the file's own name; for example "  " with
                    // report.pdf gives "report.pdf".
                    val fileName = (args?.get("name") as? String)
                        ?.trim()
                        ?.ifEmpty { null }
                        ?: file.name
                    // The path and MIME type are stored with the Result because the
                    // create-document callback gets only the destination and must still know what
                    // to copy.
                    activity.pendingSaveFileResult = result
                    activity.pendingSaveFilePath = file.absolutePath
                    activity.pendingSaveFileMimeType = mimeType
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = mimeType
                        putExtra(Intent.EXTRA_TITLE, fileName)
                    }
                    try {
                        activity.startActivityForResult(intent, 41026)
                    } catch (error: Exception) {
                        // All three pending fields are cleared together, so that a failed launch
                        // does not leave saving blocked as busy.
                        activity.pendingSaveFileResult = null
                        activity.pendingSaveFilePath = null
                        activity.pendingSaveFileMimeType = null
                        result.error("save_file_failed", error.message ?: "无法保存文件", null)
                    }
                }
            }

            "openFile" -> {
                // As in saveFile, a null return means resolveExistingFile has already replied.
                val file = activity.resolveExistingFile(call.arguments, result) ?: return
                val args = call.arguments as? Map<*, *>
                val mimeType = (args?.get("mimeType") as? String)
                    ?.trim()
                    ?.ifEmpty { null }
                    ?: "application/octet-stream"
                try {
                    // The match ignores case, so "APPLICATION/PDF" also opens the in-app preview,
                    // with the file's path and name as extras.
                    if (mimeType.equals("application/pdf", ignoreCase = true)) {
                        val previewIntent = Intent(activity, PdfPreviewActivity::class.java).apply {
                            putExtra("filePath", file.absolutePath)
                            putExtra("fileName", file.name)
                        }
                        activity.startActivity(previewIntent)
                        result.success(true)
                    } else {
                        // getUriForFile throws for a file outside the provider's configured paths;
                        // the catch below reports that as open_file_failed.
                        val contentUri = FileProvider.getUriForFile(
                            activity,
                            "com.selvarix.bgrjk.update.fileprovider",
                            file,
                        )
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(contentUri, mimeType)
                            // The read grant lets the chosen app open the content URI without
                            // storage permission.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        activity.startActivity(Intent.createChooser(intent, "打开文件"))
                        result.success(true)
                    }
                } catch (error: Exception) {
                    // Any failure from either path, including having no app that can handle the
                    // file, is reported here, with a default message when the exception has none.
                    result.error("open_file_failed", error.message ?: "无法打开文件", null)
                }
            }

            else -> result.notImplemented()
        }
    }
}
