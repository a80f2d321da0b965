/*
 * Drives the download path. JSON link lists go in through the page's _downloadFiles and
 * _shareFiles, and startService delivers the resulting intent. The service's queue, keyed by
 * DownloadManager id, is checked against the requests made and the completions simulated in
 * AppTest.
 */
package com.bridera

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.TextView

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

class DownloadTest : AppTest() {
    private val publicDownloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    @Before
    fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun destination(id: Long) = shadowOf(downloads().getRequest(id)).destination.path

    private fun fail(service: DownloadService, id: Long) {
        complete(id, DownloadManager.STATUS_FAILED)
        // The entry's start time is pushed ten seconds back before waiting for the service to drop
        // the failed id from its queue.
        service.queue[id]!!.startedAt -= 10000
        waitFor { !service.queue.containsKey(id) }
    }

    @Test
    fun filesGoIntoTheirFoldersAndProgressCountsThem() {
        val activity = launch()
        // Four entries, three requests expected: the one named ../x.jpg gets none, and the unnamed
        // one is saved as 9.jpg from its photoid parameter.
        activity._downloadFiles("""[{"link":"https://h/1","name":"a.jpg"},
            {"link":"https://h/2","name":"b.jpg","album":"Wed"},{"link":"https://h/3","name":"../x.jpg"},
            {"link":"https://h/4?photoid=9"}]""")
        val service = startService()
        val (a, b, c) = service.queue.keys.sorted()
        assertEquals(3, downloads().requestCount)
        assertEquals("$publicDownloads/PicTime/a.jpg", destination(a))
        assertEquals("$publicDownloads/PicTime/Wed/b.jpg", destination(b))
        assertEquals("$publicDownloads/PicTime/9.jpg", destination(c))
        assertEquals("""{"total":3,"downloaded":0}""", activity._getDownloadProgress())
        complete(a)
        assertEquals("""{"total":3,"downloaded":1}""", activity._getDownloadProgress())
    }

    @Test
    fun recordedFileStillOnDiskIsNotFetchedAgain() {
        val activity = launch()
        val links = """[{"link":"https://h/1","name":"a.jpg"}]"""
        activity._downloadFiles(links)
        complete(startService().queue.keys.single())
        // The shadow DownloadManager writes no file, so the downloaded file is created here by
        // hand.
        val file = File(publicDownloads, "PicTime/a.jpg").apply { parentFile!!.mkdirs(); writeText("jpg") }

        activity._downloadFiles(links)
        startService()
        // Still one request: the recorded file exists, so it counts as downloaded without being
        // fetched again.
        assertEquals(1, downloads().requestCount)
        assertEquals("""{"total":1,"downloaded":1}""", activity._getDownloadProgress())

        file.delete()
        activity._downloadFiles(links)
        startService()
        assertEquals(2, downloads().requestCount)
    }

    @Test
    fun shareOpensChooserOnceARetriedDownloadCompletes() {
        ShadowEnvironment.setExternalStorageDirectory(publicDownloads.parentFile!!.toPath())
        val activity = launch()
        activity._shareFiles("""[{"link":"https://h/1","name":"a.jpg"},{"link":"https://h/2","name":"b.jpg"}]""")
        val service = startService()
        val (a, b) = service.queue.keys.sorted()
        fail(service, a)
        complete(b)
        // The one id left is the retry of a; completing it finishes the batch, and only then is
        // the share chooser expected.
        complete(service.queue.keys.single())

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        // Files are shared as content URIs through the app's provider rather than as paths, and
        // they are compared as a set, so their order is not checked.
        assertEquals(setOf("content://com.bridera.provider/downloads/PicTime/a.jpg",
            "content://com.bridera.provider/downloads/PicTime/b.jpg"),
            share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.toString() }.toSet())
    }

    @Test
    fun thirdFailureIsHandedToThePage() {
        val activity = launch()
        activity._downloadFiles("""[{"link":"https://h/1","name":"a.jpg","album":"Wed"}]""")
        val service = startService()
        // A failure is retried under a new id, so each round reads the single queued id afresh;
        // the third failure goes to the page.
        repeat(3) { fail(service, service.queue.keys.single()) }
        waitFor { loadedUrl(activity).contains("handleDownloadError") }
        // The URL's slashes appear as \\/ because the JSON escapes each one as \/, and that
        // backslash is doubled again for the single-quoted script argument.
        assertEquals("""javascript:MobileApp.handleDownloadError('{"fileName":"a.jpg","album":"Wed",""" +
            """"url":"https:\\/\\/h\\/1","reason":"Unknown"}')""", loadedUrl(activity))
    }

    @Test
    fun badInputShowsTheErrorDialog() {
        launch()._downloadFiles("not json")
        startService()
        idle()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(app.getString(R.string.download_error_text), message.text.toString())
    }
}
