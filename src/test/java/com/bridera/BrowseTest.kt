/*
 * Checks MainActivity's WebView client. A link on the app's own site loads in the same view, and a
 * finished page gets a javascript: script injected. A link elsewhere starts an outside activity,
 * and back goes through the WebView's history before it closes the activity.
 */
package com.bridera

import android.net.Uri
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BrowseTest : AppTest() {
    @Test
    fun linksLoadInsideGetTheScriptAndBackGoesBack() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val client = shadowOf(webView).webViewClient
        // Robolectric's WebView keeps no history of its own: the two pages are entered as loaded.
        shadowOf(webView).pushEntryToHistory(loadedUrl(activity))
        client.onPageFinished(webView, loadedUrl(activity))
        val page2 = "https://production.passgallery.com/page2"
        // true means the client took the link itself, and the next line shows it loaded the link
        // in place.
        assertTrue(client.shouldOverrideUrlLoading(webView, page2))
        assertEquals(page2, loadedUrl(activity))
        shadowOf(webView).pushEntryToHistory(page2)
        client.onPageFinished(webView, page2)
        assertTrue(loadedUrl(activity).startsWith("javascript:(function() {"))
        // A link to another site opens outside the app, away from the page bridge.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/x"))
        assertEquals(Uri.parse("https://example.com/x"), shadowOf(app).nextStartedActivity.data)
        assertTrue(loadedUrl(activity).startsWith("javascript:(function() {"))

        // With two pages in history, the first press goes back and keeps the activity open; the
        // second, with no page left behind it, finishes the activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
