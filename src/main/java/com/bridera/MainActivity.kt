/*
 * Hosts a web app in a WebView and bridges it to native features: page scripts call the methods
 * exposed as "MobileApp" to download or share files, manage launcher shortcuts, store a user token
 * and sign in with Facebook, Google or Dropbox. Native results go back to the page by loading
 * javascript: URLs that call MobileApp callbacks, while download outcomes arrive as EventBus
 * events, received only between onStart and onStop. Downloads go through DownloadService and need
 * the storage permission, so the requested links are kept in a field for the permission callback
 * to reuse. Addresses on the app's own site stay in the WebView, and any other address goes to an
 * external viewer.
 */
package com.bridera

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dropbox.core.android.Auth
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.bridera.event.DownloadCompletedEvent
import com.bridera.event.DownloadFailedEvent
import com.bridera.event.ErrorEvent

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.Arrays

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {


    companion object {
        const val RC_EXTERNAL_STORAGE = 1
        const val RC_EXTERNAL_STORAGE_SHARE = 2
        /**
         * Key in the default shared preferences, written by setUserToken and read by addQuery.
         */
        const val USER_TOKEN = "USER_TOKEN"
        /**
         * Matched in onActivityResult to pick out the Google sign-in result.
         */
        const val GOOGLE_SIGN_IN_CODE = 123
    }

    private lateinit var webView: WebView
    /**
     * Stays null until the first Facebook login, so the safe call in onActivityResult forwards
     * nothing before then.
     */
    private var fbAuthCallbackManager: CallbackManager? = null
    private var googleSignInClient: GoogleSignInClient? = null

    /**
     * Finished page URLs in load order, with no duplicates; onBackPressed drops the URL the
     * WebView reports after going back.
     */
    var urls: ArrayList<String> = ArrayList()

    var startUrl: String = ""
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * The last link payload sent by the page, kept so that a download or share can resume after
     * the permission is granted; a later call replaces it.
     */
    private var links = ""
    private var shareLinks = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        webView = findViewById(R.id.webView)
        // Every @JavascriptInterface method of this activity becomes callable from page scripts as
        // MobileApp.<name>.
        webView.addJavascriptInterface(this, "MobileApp")
        webView.settings.javaScriptEnabled = true
        webView.settings.allowContentAccess = true
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.builtInZoomControls = true
        // The mixed content setting exists only from Lollipop and safe browsing only from Oreo,
        // hence the version checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.settings.safeBrowsingEnabled = true
        }
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT


        // On a fresh start the URL is built and loaded; on recreation the WebView restores its
        // saved history instead, so the start page is not loaded again.
        if (savedInstanceState == null) {
            startUrl = "https://production.passgallery.com/mobileapp"
            // A "URL" extra, as put by the shortcuts from addShortcut, replaces the default start
            // address only when it points to the app's own site.
            if ((intent != null) && intent.hasExtra("URL") && isOwnSite(intent.getStringExtra("URL"))) {
                startUrl = intent.getStringExtra("URL")
            }
            // For example, a base with no "?" gets "?" appended, and since it then ends with "?"
            // no "&" is added, giving "...?deviceid=<id>" plus "&pictimeGUser=<token>" when a
            // token is stored.
            startUrl = addQuery(startUrl)
            webView.loadUrl(startUrl)
        } else {
            webView.restoreState(savedInstanceState)
        }
        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Runs after every finished page, because a new document does not keep scripts
                // injected into the one before it.
                injectScriptFile(webView, "js/mobileapp.js")
                if ((url != null) && !urls.contains(url)) {
                    urls.add(url)
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // The API 21 variant; both overloads route alike, and returning true stops the
            // WebView's own load because this code has already loaded or handed off the URL.
            @TargetApi(21)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (isOwnSite(request.url.toString())) view.loadUrl(request.url.toString()) else open(request.url.toString())
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning false for a null URL leaves the load to the WebView's default
                // handling.
                if (url == null)
                    return false
                if (isOwnSite(url)) view?.loadUrl(url) else open(url)
                return true
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
            }

            // Reads the asset whole and Base64-encodes it, so quotes or newlines in the script
            // cannot end the JavaScript string literal early; the page decodes it with atob and
            // appends it to head.
            fun injectScriptFile(view: WebView, scriptFile: String) {
                try {
                    val input = assets.open(scriptFile)
                    val buffer = ByteArray(input.available())
                    input.read(buffer)
                    input.close()
                    val encoded = Base64.encodeToString(buffer, Base64.NO_WRAP)
                    view.loadUrl("javascript:(function() {" +
                            "var parent = document.getElementsByTagName('head').item(0);" +
                            "var script = document.createElement('script');" +
                            "script.type = 'text/javascript';" +
                            // Tell the browser to BASE64-decode the string into the script
                            "script.innerHTML = window.atob('" + encoded + "');" +
                            "parent.appendChild(script)" +
                            "})()")
                } catch (e: IOException) {
                    // A read failure is only logged, and that page then runs without the script.
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Starts the download at once if storage access is granted; otherwise it asks, and
     * EasyPermissions later calls startDownload, which reads the stored links.
     */
    @JavascriptInterface
    fun _downloadFiles(links: String) {
        this.links = links
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            DownloadService.start(this, this.links)
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.external_storage_explanation),
                    RC_EXTERNAL_STORAGE, *permissions)
        }
    }

    @JavascriptInterface
    fun open(link: String) {
        try {
            // Any exception, such as no app being able to view the link, is swallowed, so a page
            // call cannot crash the activity.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (ex: Exception) {
        }
    }

    @JavascriptInterface
    fun _getDownloadProgress(): String {
        // Builds the JSON text by hand from DownloadService's counters, e.g. total 5 and
        // downloaded 2 give {"total":5,"downloaded":2}.
        return "{\"total\":${DownloadService.totalFiles},\"downloaded\":${DownloadService.downloadedFiles}}"
    }

    @JavascriptInterface
    fun _shareFiles(links: String) {
        this.links = links
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            // The extra "share" argument marks the request; onDownloadCompleted shares only events
            // whose bundleId begins with "share".
            DownloadService.start(this, this.links, "share")
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.external_storage_explanation),
                    RC_EXTERNAL_STORAGE_SHARE, *permissions)
        }
    }

    @JavascriptInterface
    fun addShortcut(name: String, url: String): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
            if (shortcutManager.dynamicShortcuts.size == 4) {
                return null
            }
            val shortcutIntent = Intent(applicationContext, MainActivity::class.java)
            shortcutIntent.action = Intent.ACTION_MAIN
            shortcutIntent.putExtra("URL", url)

            val shortcut = ShortcutInfo.Builder(this, url.hashCode().toString())
                    .setShortLabel(name)
                    .setLongLabel(name)
                    .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                    .setIntent(shortcutIntent)
                    .build()
            shortcutManager.addDynamicShortcuts(listOf(shortcut))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (shortcutManager.isRequestPinShortcutSupported) {
                    shortcutManager.requestPinShortcut(shortcut, null)
                }
            }
            return shortcut.id
        }
        return null
    }

    @JavascriptInterface
    fun removeShortcut(id: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return
        }
        val shortcutManager = getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
        shortcutManager.removeDynamicShortcuts(listOf(id))
    }

    @JavascriptInterface
    fun setUserToken(token: String) {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()
        editor.putString(USER_TOKEN, token)
        editor.apply()
    }

    @JavascriptInterface
    fun _loginWithFB() {
        // The callback manager must be created and registered before the login starts, so that
        // onActivityResult can route the Facebook result to it.
        initFbSignIn()
        loginToFb()
    }

    @JavascriptInterface
    fun _loginWithGoogle() {
        initGoogleSignIn()
        loginToGoogle()
    }

    @JavascriptInterface
    fun _loginWithDropbox() {
        loginToDropbox()
    }

    /**
     * EasyPermissions calls this after a grant for request code 1, reusing the links stored by
     * _downloadFiles.
     */
    @AfterPermissionGranted(RC_EXTERNAL_STORAGE)
    fun startDownload() {
        DownloadService.start(this, this.links)
    }

    @AfterPermissionGranted(RC_EXTERNAL_STORAGE_SHARE)
    fun startDownloadAndShare() {
        DownloadService.start(this, this.links, "share")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the results to EasyPermissions, which calls the granted or denied callbacks and
        // the matching @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Saves WebView history so that onCreate can restore it instead of reloading the start
        // URL.
        webView.saveState(outState)
        outState?.putString("startUrl", startUrl)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
            urls.remove(webView.url)
        } else {
            super.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration spans only the started state, so events posted while the activity is
        // stopped do not reach it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onErrorEvent(event: ErrorEvent) {
        // Runs on the main thread, as the subscription requires, and shows the error text in a
        // dialog.
        android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setMessage(event.error)
                .setPositiveButton("OK", null)
                .show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadCompleted(event: DownloadCompletedEvent) {
        // Only share requests open the chooser; other completions need no action here. Each local
        // file becomes a content URI under the authority packageName + ".provider", and the
        // read-grant flag lets the chosen app open them. All files are typed image/jpeg.
        if (event.bundleId.startsWith("share")) {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND_MULTIPLE
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            shareIntent.type = "image/jpeg"

            val images = ArrayList<Uri>()
            for (file in event.files) {
                val uri = FileProvider.getUriForFile(this, applicationContext.packageName
                        + ".provider", File(file.localPath))
                images.add(uri)
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images)
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_files)))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadFailed(event: DownloadFailedEvent) {
        // Reports the failed item back to the page as JSON. Backslashes are escaped before quotes,
        // because escaping them afterwards would double the backslash added in front of each
        // quote; e.g. it's becomes it\'s.
        val result = JSONObject()
        result.put("fileName", event.item.fileName)
        result.put("album", event.item.album)
        result.put("url", event.item.url)
        result.put("reason", event.reason)
        // Escape the JSON text so it stays intact inside the single-quoted JS string
        val escaped = result.toString().replace("\\", "\\\\").replace("'", "\\'")
        webView.loadUrl("javascript:MobileApp.handleDownloadError('${escaped}')")
    }

    // Only the app's own site is loaded with the page bridge; other addresses open outside the app.
    private fun isOwnSite(url: String): Boolean =
            Uri.parse(url).let { it.scheme == "https" && it.host == "production.passgallery.com" }

    // Appends the incoming link's query, the device id and the stored user token to the start URL
    private fun addQuery(baseUrl: String): String {
        var url = baseUrl
        if (!url.contains("?")) {
            url += "?"
        }
        if (!url.endsWith("?")) {
            url += "&"
        }
        // Only a VIEW intent that carries a query adds it, e.g. "a=1" makes "?a=1&deviceid=...".
        if (intent != null && intent.action == Intent.ACTION_VIEW && intent.data.query != null) {
            url += "${intent.data.query}&"
        }
        // The device id is URL-encoded so it fits in the query string.
        val androidId = URLEncoder.encode(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID), "utf8")
        url += "deviceid=$androidId"
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val token = preferences.getString(USER_TOKEN, "")
        // The empty default means no token was ever stored, and then the parameter is left out.
        if (token != "") {
            url += "&pictimeGUser=$token"
        }
        return url
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is offered to the Facebook callback manager, which handles its own request
        // codes.
        fbAuthCallbackManager?.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent()
        if (requestCode == GOOGLE_SIGN_IN_CODE) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        }
    }


    private fun initFbSignIn() {
        // A new callback manager is made and registered on the LoginManager singleton for each
        // login call.
        fbAuthCallbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(fbAuthCallbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        // The token goes to the page through MobileApp.fbCallback, and only the
                        // fact that it arrived is logged; a cancel or an error does nothing.
                        val accessToken = loginResult.accessToken.token
                        webView.loadUrl("javascript:MobileApp.fbCallback('$accessToken')")
                        Log.i("FB accessToken", "accessToken received")
                    }

                    override fun onCancel() {

                    }

                    override fun onError(exception: FacebookException) {

                    }
                })
    }

    private fun loginToFb() {
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList("email", "public_profile"))
    }

    private fun logoutFb() {
        LoginManager.getInstance().logOut()
    }

    private fun isLoggedWithFb(): Boolean {
        // True only for a current token that has not expired.
        val accessToken = AccessToken.getCurrentAccessToken()
        return accessToken != null && !accessToken.isExpired
    }

    private fun initGoogleSignIn() {
        // Asks for an ID token, a server auth code and the email, all for the same client id; the
        // client is rebuilt on every login.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_client_id))
                .requestServerAuthCode(getString(R.string.google_client_id))
                .requestEmail()
                .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
    }

    private fun loginToGoogle() {
        startActivityForResult(googleSignInClient?.signInIntent, GOOGLE_SIGN_IN_CODE)
    }

    private fun logoutGoogle() {
        googleSignInClient?.signOut()?.addOnCompleteListener(this, OnCompleteListener<Void> {
            Log.i("Google logout", "logged out")
        })
    }

    private fun isLoggedWithGoogle(): Boolean {
        return GoogleSignIn.getLastSignedInAccount(this) != null
    }

    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed; the catch only logs, so the page
            // gets no callback.
            val account = completedTask.getResult(ApiException::class.java)
            Log.i("Google account.idToken", "idToken received")
            Log.i("Google account.authCode", "authCode received")
            // If the account or its idToken is null, the string template passes the text null to
            // the page.
            webView.loadUrl("javascript:MobileApp.googleCallback('${account?.idToken}')")

        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("GoogleSignIn Error", e.localizedMessage)
        }

    }

    private fun loginToDropbox() {
        // The Dropbox flow leaves this activity, and its token is picked up in onResume.
        Auth.startOAuth2Authentication(this, getString(R.string.dropbox_app_key))
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a token is forwarded whenever Auth.getOAuth2Token returns one
        // after the Dropbox flow comes back.
        getDropboxAccessToken()
    }

    private fun getDropboxAccessToken() {
        val accessToken = Auth.getOAuth2Token()
        if (accessToken != null) {
            Log.i("Dropbox accessToken", "accessToken received")
            webView.loadUrl("javascript:MobileApp.dropboxCallback('$accessToken')")
        }
    }

}
