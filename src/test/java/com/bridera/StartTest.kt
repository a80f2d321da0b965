package com.bridera

import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri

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
    }

    @Test
    fun openedLinkQueryAndUserTokenAreAppended() {
        launch().setUserToken("t1")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("$start?album=7"))
        assertEquals("$start?album=7&deviceid=device-1&pictimeGUser=t1", loadedUrl(launch(link)))
    }

    @Test
    fun shortcutOpensItsUrlAndAtMostFourAreAdded() {
        val activity = launch()
        val shortcuts = activity.getSystemService(ShortcutManager::class.java)
        // Robolectric moves a pinned shortcut out of the dynamic ones: this launcher pins none.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false)
        val id = activity.addShortcut("Album", "https://example.com/a?x=1")!!
        assertEquals("https://example.com/a?x=1&deviceid=device-1",
            loadedUrl(launch(shortcuts.dynamicShortcuts.single().intent)))
        (2..4).forEach { activity.addShortcut("Album $it", "https://example.com/$it") }
        assertNull(activity.addShortcut("Album 5", "https://example.com/5"))
        activity.removeShortcut(id)
        assertEquals(3, shortcuts.dynamicShortcuts.size)
    }
}
