/*
 * Checks that downloading and sharing wait on the storage permission. MainActivity asks under a
 * request code per action, and only a granted answer, fed back through onRequestPermissionsResult,
 * starts DownloadService. When a rationale is due, an explanation dialog comes before the request.
 */
package com.bridera

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Button

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class PermissionTest : AppTest() {
    private val links = """[{"link":"https://h/1","name":"a.jpg"}]"""

    /**
     * Checks which action asked, then answers with one result for the single permission requested.
     */
    private fun answer(activity: MainActivity, expectedCode: Int, result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(expectedCode, request.requestCode)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun downloadAndShareStartOnlyOnceGranted() {
        val activity = launch()
        activity._downloadFiles(links)
        assertNull(shadowOf(app).peekNextStartedService())
        answer(activity, MainActivity.RC_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED)
        // A denied answer leaves the service unstarted, just as before the answer.
        assertNull(shadowOf(app).peekNextStartedService())

        activity._downloadFiles(links)
        answer(activity, MainActivity.RC_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED)
        // The granted start carries the JSON list unchanged in the links extra.
        assertEquals(links, shadowOf(app).nextStartedService.getStringExtra("links"))

        activity._shareFiles(links)
        answer(activity, MainActivity.RC_EXTERNAL_STORAGE_SHARE, PackageManager.PERMISSION_GRANTED)
        // A share is told apart from a download by a bundle id beginning with share_.
        assertTrue(shadowOf(app).nextStartedService.getStringExtra("bundle_id")!!.startsWith("share_"))
    }

    @Test
    fun explanationComesBeforeTheRequestWhenDue() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        val activity = launch()
        activity._downloadFiles(links)
        assertNull(shadowOf(activity).lastRequestedPermission)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.external_storage_explanation), shadowOf(dialog).message.toString())
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // An AlertDialog delivers a button click to its listener through a posted message, so the
        // looper runs before the request is answered.
        idle()
        answer(activity, MainActivity.RC_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED)
    }
}
