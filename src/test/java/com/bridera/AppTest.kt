/*
 * Base for the app's Robolectric tests. launch starts MainActivity fully and keeps its controller
 * so that stopAll can tear it down. startService hands the app's last queued intent to one
 * DownloadService kept for the whole test. A download is ended by setting the shadow request's
 * status and broadcasting completion.
 */
package com.bridera

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDownloadManager

/** Starts the app's parts as Android does, with Robolectric as the host. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val controllers = ArrayList<ActivityController<MainActivity>>()
    /**
     * Null until the first startService call; later calls reuse it, so every intent reaches the
     * same service and its state.
     */
    private var service: ServiceController<DownloadService>? = null

    @Before
    fun setDeviceId() {
        // A fixed Android ID is set before each test, and the start-page tests expect to see it as
        // deviceid=device-1.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @After
    fun stopAll() {
        controllers.forEach { it.pause().stop().destroy() }
        service?.destroy()
    }

    fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controllers.add(it) }.get()

    fun loadedUrl(activity: MainActivity): String =
        shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    /** Delivers the intent that DownloadService.start sent, to one running service. */
    fun startService(): DownloadService {
        val intent = shadowOf(app).nextStartedService
        // On later calls the new intent is only attached to the running controller, so the service
        // is created just once.
        val controller = service?.withIntent(intent)
            ?: Robolectric.buildService(DownloadService::class.java, intent).create().also { service = it }
        return controller.startCommand(0, 1).get()
    }

    fun downloads(): ShadowDownloadManager = shadowOf(app.getSystemService(DownloadManager::class.java))

    /** Ends a download with the given status; Android sends the completion broadcast either way. */
    fun complete(id: Long, status: Int = DownloadManager.STATUS_SUCCESSFUL) {
        // Set before the broadcast, since a query for this id reports the shadow request's status.
        shadowOf(downloads().getRequest(id)).status = status
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the service's polling thread, running the main looper meanwhile. */
    fun waitFor(condition: () -> Boolean) {
        // Gives up after 30 seconds; each round sleeps 100 ms, then runs the main looper so that
        // work posted from other threads is handled.
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(100)
            idle()
        }
    }
}
