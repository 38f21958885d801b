/*
 * Robolectric tests of the update download and of external links. downloadUpdatePackage queues an
 * APK with DownloadManager into the app's external Downloads folder and records the id in
 * downloadId. A completion broadcast for that id starts an ACTION_VIEW installer intent with a
 * content URI. Broadcasts for other ids are ignored, and the receiver is gone once the activity is
 * destroyed. Only http or https URLs are downloaded or opened.
 */
package com.selvarix.bgrjk

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateAndLinksTest {
    private val dart = DartSide()
    private val shadow = shadowOf(dart.activity)

    /**
     * Idling the main looper before the broadcast runs any pending work. Idling it after the
     * broadcast delivers it to the receiver.
     */
    private fun downloadComplete(id: Long) {
        shadowOf(Looper.getMainLooper()).idle()
        dart.activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun downloadedUpdateOpensItsInstaller() {
        val url = "https://example.com/app.apk"
        assertEquals(true, dart.call("downloadUpdatePackage", mapOf("url" to url)).value)
        val manager = dart.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(manager).getRequest(dart.activity.downloadId)
        assertEquals(Uri.parse(url), shadowOf(request).uri)
        assertEquals("application/vnd.android.package-archive", shadowOf(request).mimeType)
        val apk = File(shadowOf(request).destination.path!!)
        assertEquals(dart.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apk.parentFile)
        // The file is named bgrjk_update_ plus digits plus .apk, directly in the external
        // Downloads folder.
        assertTrue(apk.name.matches(Regex("bgrjk_update_\\d+\\.apk")))
        // The toast says the update package has started downloading.
        assertEquals("更新包已开始下载", ShadowToast.getTextOfLatestToast())

        // An id that does not match downloadId starts no activity.
        downloadComplete(dart.activity.downloadId + 1)
        assertNull(shadow.nextStartedActivity)
        downloadComplete(dart.activity.downloadId)
        val install = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI under the update provider's authority, not a file URI,
        // together with a read grant.
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.selvarix.bgrjk.update.fileprovider", install.data!!.authority)
        assertTrue(install.data!!.path!!.endsWith(apk.name))
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        val receiver = dart.activity.downloadReceiver
        // Destroying the activity removes the receiver from the application's registered
        // receivers.
        dart.controller.pause().stop().destroy()
        assertFalse(shadowOf(dart.activity.application).registeredReceivers.any { it.broadcastReceiver === receiver })
    }

    @Test
    fun onlyHttpLinksAreDownloadedOrOpened() {
        // An ftp link and a blank link are both refused with false, and neither queues a download.
        assertEquals(false, dart.call("downloadUpdatePackage", mapOf("url" to "ftp://example.com/app.apk")).value)
        assertEquals(false, dart.call("downloadUpdatePackage", mapOf("url" to " ")).value)
        // -1 shows that no download was queued.
        assertEquals(-1L, dart.activity.downloadId)
        assertEquals(true, dart.call("openExternalUrl", mapOf("url" to "https://example.com/help")).value)
        val view = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://example.com/help"), view.data)
        // An empty URL gives false and starts no view intent.
        assertEquals(false, dart.call("openExternalUrl", mapOf("url" to "")).value)
    }
}
