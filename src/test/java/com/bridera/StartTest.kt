/*
 * Checks what MainActivity loads: the start address with the Android ID, an opened link's query
 * with the saved user token, and a shortcut's URL. An outside address passed in the URL extra is
 * never loaded. The test also checks the WebView's mixed content mode and the four-shortcut limit.
 */
package com.bridera

import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.webkit.WebSettings
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    private val start = "https://production.passgallery.com/mobileapp"

    /** The README's start command: opens the app as the launcher does and prints what it loads. */
    @Test
    fun launcherOpensStartUrlWithDeviceId() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        val url = loadedUrl(launch(launcher))
        println("Loaded: $url")
        assertEquals("$start?deviceid=device-1", url)
        // A plain-http script on the secure page is blocked.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE,
            launch(launcher).findViewById<WebView>(R.id.webView).settings.mixedContentMode)
    }

    @Test
    fun openedLinkQueryAndUserTokenAreAppended() {
        // The token set on this activity is expected in a later launch, so it outlives the
        // activity that stored it.
        launch().setUserToken("t1")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("$start?album=7"))
        // The link's own query comes first, then the device id, then the user token.
        assertEquals("$start?album=7&deviceid=device-1&pictimeGUser=t1", loadedUrl(launch(link)))
    }

    @Test
    fun shortcutOpensItsUrlAndAtMostFourAreAdded() {
        val activity = launch()
        val shortcuts = activity.getSystemService(ShortcutManager::class.java)
        // Robolectric moves a pinned shortcut out of the dynamic ones: this launcher pins none.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false)
        // addShortcut returns the new shortcut's id, or null when it adds none.
        val id = activity.addShortcut("Album", "$start/a?x=1")!!
        assertEquals("$start/a?x=1&deviceid=device-1",
            loadedUrl(launch(shortcuts.dynamicShortcuts.single().intent)))
        // Another app's address in the extra is not loaded with the bridge: the start page is.
        val outside = Intent(app, MainActivity::class.java).putExtra("URL", "https://example.com/a")
        assertEquals("$start?deviceid=device-1", loadedUrl(launch(outside)))
        (2..4).forEach { activity.addShortcut("Album $it", "https://example.com/$it") }
        assertNull(activity.addShortcut("Album 5", "https://example.com/5"))
        activity.removeShortcut(id)
        assertEquals(3, shortcuts.dynamicShortcuts.size)
    }
}
