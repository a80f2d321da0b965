/*
 * Checks that each sign-in hands its token to the page as a javascript: callback. Facebook and
 * Google answers come back as the activity's result. Dropbox's answer comes as a redirect replayed
 * into its AuthActivity before MainActivity resumes.
 */
package com.bridera

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.dropbox.core.android.AuthActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTest() {
    /**
     * Answers the activity that MainActivity last started for a result with RESULT_OK and the
     * given extras, and returns its request code.
     */
    private fun answer(activity: MainActivity, extras: Intent): Int {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, extras)
        return request.requestCode
    }

    @Test
    fun facebookTokenReachesThePage() {
        val activity = launch()
        activity._loginWithFB()
        answer(activity, Intent().putExtra("access_token", "fb-token"))
        assertEquals("javascript:MobileApp.fbCallback('fb-token')", loadedUrl(activity))
    }

    @Test
    fun googleIdTokenReachesThePage() {
        val activity = launch()
        activity._loginWithGoogle()
        assertEquals(MainActivity.GOOGLE_SIGN_IN_CODE, answer(activity, Intent().putExtra("id_token", "g-token")))
        assertEquals("javascript:MobileApp.googleCallback('g-token')", loadedUrl(activity))

        activity._loginWithGoogle()
        answer(activity, Intent())
        // An answer without an id token loads nothing new, so the earlier callback is still the
        // last URL.
        assertEquals("javascript:MobileApp.googleCallback('g-token')", loadedUrl(activity))
    }

    @Test
    fun dropboxTokenReachesThePageOnResume() {
        val activity = launch()
        activity._loginWithDropbox()
        val auth = Robolectric.buildActivity(AuthActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        idle()
        // The state the sign-in page was opened with is read back so that the replayed redirect
        // can carry it.
        val state = Uri.parse(shadowOf(app).nextStartedActivity.dataString).getQueryParameter("state")
        auth.newIntent(Intent(Intent.ACTION_VIEW,
            Uri.parse("db-your-app-key://1/connect?oauth_token=oauth2:&oauth_token_secret=db-token&uid=1&state=$state")))
        controllers.last().pause().resume()
        // result is a static field, so it is cleared to keep this token out of later tests.
        AuthActivity.result = null
        assertEquals("javascript:MobileApp.dropboxCallback('db-token')", loadedUrl(activity))
    }
}
