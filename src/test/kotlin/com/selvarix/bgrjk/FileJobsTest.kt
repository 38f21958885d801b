/*
 * Robolectric tests of the activity's file methods, driven through DartSide: picking gallery
 * images, saving a file to a document the user picks, opening files, and the in-app PDF preview.
 * Each picker call starts an activity for result and then waits. `answer` completes that request
 * by taking it from the shadow activity and feeding back a result code and data. So a test makes
 * the call first, then answers, and only then reads the pending reply. `galleryImage` puts real
 * rows and bytes into Robolectric's MediaStore, so the picked URIs can be opened and read.
 */
package com.selvarix.bgrjk

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileJobsTest {
    private val dart = DartSide()
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh DartSide activity and
     * its own shadow.
     */
    private val shadow = shadowOf(dart.activity)

    /**
     * Inserts a row with a display name and PNG type, then writes the bytes through the returned
     * URI. The name, MIME type and size that the pick replies are checked against come from here.
     * Each `!!` fails the test if the resolver gives null.
     */
    private fun galleryImage(name: String, bytes: ByteArray): Uri {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        val uri = dart.activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        dart.activity.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    /**
     * Takes the oldest pending request for result, which also removes it, so call this once for
     * each picker that was started.
     */
    private fun answer(resultCode: Int, data: Intent?) {
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, resultCode, data)
    }

    @Test
    fun pickSingleImageCopiesThePickIntoTheCache() {
        val uri = galleryImage("cat.png", byteArrayOf(1, 2, 3))
        val picked = dart.call("pickSingleImage")
        // A second pick while the first is still open is refused at once with picker_busy. The
        // peek below still sees the first pick's request code.
        assertEquals("picker_busy", dart.call("pickMultipleImages").value)
        assertEquals(41021, shadow.peekNextStartedActivityForResult().requestCode)
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadow.peekNextStartedActivityForResult().intent.action)
        // A single pick returns its URI as the intent data, not as ClipData.
        answer(Activity.RESULT_OK, Intent().setData(uri))
        val copy = picked.value as Map<*, *>
        assertEquals("cat.png", copy["name"])
        // The size is a Long, and it counts the three bytes written by `galleryImage`.
        assertEquals(3L, copy["size"])
        assertEquals("image/png", copy["mimeType"])
        val file = File(copy["path"] as String)
        // The copy is placed directly in cacheDir, not in a subfolder.
        assertEquals(dart.activity.cacheDir, file.parentFile)
        assertEquals(listOf<Byte>(1, 2, 3), file.readBytes().toList())

        val cancelled = dart.call("pickSingleImage")
        answer(Activity.RESULT_CANCELED, null)
        // A cancelled single pick resolves to null, not to an error code.
        assertNull(cancelled.value)
    }

    @Test
    fun pickMultipleImagesKeepsAtMostMaxCount() {
        val data = Intent()
        // Two clip items in the order a.png, then b.png. With maxCount 1 only the first, a.png, is
        // kept.
        data.clipData = ClipData.newRawUri("", galleryImage("a.png", byteArrayOf(1)))
        data.clipData!!.addItem(ClipData.Item(galleryImage("b.png", byteArrayOf(2))))
        val picked = dart.call("pickMultipleImages", mapOf("maxCount" to 1))
        answer(Activity.RESULT_OK, data)
        assertEquals(listOf("a.png"), (picked.value as List<*>).map { (it as Map<*, *>)["name"] })
        val cancelled = dart.call("pickMultipleImages")
        answer(Activity.RESULT_CANCELED, null)
        // A cancelled multiple pick resolves to an empty list, not to null.
        assertEquals(emptyList<Any>(), cancelled.value)
    }

    @Test
    fun saveFileWritesWhereTheUserChose() {
        val source = File(dart.activity.filesDir, "report.pdf").apply { writeText("report") }
        val target = File(dart.activity.filesDir, "chosen.pdf")
        // The non-ASCII name checks that the title reaches EXTRA_TITLE unchanged.
        val saved = dart.call("saveFile", mapOf("path" to source.path, "name" to "月报.pdf", "mimeType" to "application/pdf"))
        val request = shadow.peekNextStartedActivityForResult()
        assertEquals(41026, request.requestCode)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("月报.pdf", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        // A file URI plays the role of the created document, so the copied text can be read back
        // with readText.
        answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertEquals(true, saved.value)
        assertEquals("report", target.readText())

        // With name and mimeType left out the call still starts the picker. A cancel resolves to
        // false.
        val cancelled = dart.call("saveFile", mapOf("path" to source.path))
        answer(Activity.RESULT_CANCELED, null)
        assertEquals(false, cancelled.value)
        // An empty path and a missing file are both answered at once, with no picker to answer.
        assertEquals("invalid_args", dart.call("saveFile", mapOf("path" to "")).value)
        assertEquals("file_missing", dart.call("saveFile", mapOf("path" to "/nowhere/x.pdf")).value)
    }

    @Test
    fun openFileShowsPdfsInAppAndOtherTypesThroughAChooser() {
        val pdf = File(dart.activity.cacheDir, "manual.pdf").apply { writeText("%PDF-") }
        // A PDF is opened in PdfPreviewActivity and the reply is true straight away.
        assertEquals(true, dart.call("openFile", mapOf("path" to pdf.path, "mimeType" to "application/pdf")).value)
        val preview = shadow.nextStartedActivity
        assertEquals(PdfPreviewActivity::class.java.name, preview.component!!.className)
        assertEquals(pdf.path, preview.getStringExtra("filePath"))
        // fileName is the last segment of the path.
        assertEquals("manual.pdf", preview.getStringExtra("fileName"))

        val text = File(dart.activity.filesDir, "notes.txt").apply { writeText("notes") }
        // A file that is not a PDF goes out as a chooser wrapping ACTION_VIEW, with a content URI
        // under the update provider's authority and a read grant.
        assertEquals(true, dart.call("openFile", mapOf("path" to text.path, "mimeType" to "text/plain")).value)
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        assertEquals("com.selvarix.bgrjk.update.fileprovider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A temp file under java.io.tmpdir, outside the app's own storage. The expected reply is
        // the code open_file_failed, not a thrown error.
        val outside = File.createTempFile("outside", ".txt")
        assertEquals("open_file_failed", dart.call("openFile", mapOf("path" to outside.path)).value)
    }

    @Test
    fun pdfPreviewIsTitledWithTheNameAndClosesOnAnUnreadableFile() {
        val intent = Intent(dart.activity, PdfPreviewActivity::class.java)
            .putExtra("filePath", "/nowhere/manual.pdf")
            .putExtra("fileName", "manual.pdf")
        // setup() runs the activity through create, start and resume, so any failure to read the
        // file has already happened.
        val preview = Robolectric.buildActivity(PdfPreviewActivity::class.java, intent).setup().get()
        assertEquals("manual.pdf", preview.title)
        // The toast says the PDF file cannot be opened. The activity is then finishing, though not
        // yet destroyed.
        assertEquals("无法打开 PDF 文件", ShadowToast.getTextOfLatestToast())
        assertTrue(preview.isFinishing)
    }
}
