/*
 * Shows a login page in a WebView and completes an OAuth authorization-code login with PKCE. The
 * page is loaded with a challenge derived from a per-fragment verifier, and the web view client
 * watches navigation. It hands mailto links to an email app and parses the query of any URL on the
 * redirect domain. A returned code starts a background subscription check built from that code and
 * the same verifier; its listener blocks the UI while it runs and then shows a success,
 * no-subscription, invalid or failure message.
 */
package com.obnomex.epaper.menu

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.obnomex.epaper.BaseApp
import com.obnomex.epaper.Consts
import com.obnomex.epaper.R
import com.obnomex.epaper.base.BaseFragment
import com.obnomex.epaper.model.ErasmoV4ExternalAbo
import com.obnomex.p4p.App
import com.obnomex.p4p.ExternalAboTask
import com.obnomex.p4p.model.ExternalAbo

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom

open class WebLoginFragment: BaseFragment() {

    private val dbgTag: String? = WebLoginFragment::class.simpleName
    /**
     * Debug switch, off by default; every Log.d here, including the ones printing the verifier and
     * challenge, is guarded by it.
     */
    private var dbg = false

    protected fun getDbg(): Boolean {
        return dbg
    }

    private lateinit var loginWebView: WebView
    /**
     * Created on first use and then kept for the fragment's life, so the challenge in the login
     * URL and the verifier later passed to createExternalAbo come from the same random value, as
     * the PKCE pairing requires.
     */
    private val codeVerifier by lazy { getOAuthCodeVerifier() }

    /**
     * Receives the start and end of the subscription check started in performLogin; the start
     * shows the blocking view and the end hides it before choosing a message.
     */
    private val externalAboTaskListener = object: ExternalAboTask.ExternalAboTaskListener {
        override fun externalAboTaskDone(
            checkResult: ExternalAbo.EXT_ABO_STATUS?,
            ea: ExternalAbo?
        ) {
            if (dbg) Log.d(dbgTag, "externalAboTaskDone() with result $checkResult")
            // check if we are removed or so ...
            if (activity == null || !isAdded) {
                return
            }
            getMainActivity().hideBlockingView()

            // Only ErasmoV4ExternalAbo results are handled; anything else just returns, leaving
            // the screen as it is.
            if( checkResult == null || ea == null || ea !is ErasmoV4ExternalAbo ){
                return // no result
            }
            // The modal success popup calls onLoggedIn only from its OK button, so the fragment
            // stays until the user confirms.
            if (checkResult == ExternalAbo.EXT_ABO_STATUS.VALID) {
                // notify success, on ok, remove and go back
                BaseApp.get().popups().newMsg(R.string.login_success).setModal(true)
                    .setNeutralBtn(getString(R.string.ok)) { onLoggedIn() }
                    .show(activity)
                BaseApp.get().ivw.trackLogin( true )
            }else if( checkResult == ExternalAbo.EXT_ABO_STATUS.INVALID) {
                // if we are logged in but there are no valid subscriptions ...
                if (ea.areCredentialsValid()) {
                    BaseApp.get()
                        .popups()
                        .newMsg(
                            R.string.login_session_no_valid_subscriptions
                        )
                        .setModal(true)
                        .setNeutralBtn(App.get().getString(R.string.ok)) { ea.logout() }
                        .show(activity)
                    BaseApp.get().ivw.trackLogin(false)
                }
                else{
                    BaseApp.get().popups()
                        .newMsg(R.string.login_invalid)
                        .setNeutralBtn(getString(R.string.ok), null)
                        .show(activity)
                }
            } else if (checkResult == ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK ) {
                BaseApp.get().popups().newMsg(R.string.login_failed)
                    .setNeutralBtn(getString(R.string.ok), null)
                    .show(activity)
                BaseApp.get().ivw.trackLogin( false )
            }
        }

        override fun externalAboTaskStarts(ea: ExternalAbo?) {
            getMainActivity().showBlockingView()
        }
    }



    private val loginWebViewClient = object : WebViewClient() {

        // Parses the redirect query by splitting on & and =, and later parameters win: for
        // ?error=x&code=y isSuccess ends true, for ?code=y&error=x it ends false. A code starts
        // the check; otherwise a non-empty message is shown, with + turned into spaces, and
        // failing that a generic invalid-login popup.
        private fun performLogin(loginUri: Uri) {
            var isSuccess = false
            var oa2Code = ""
            var oa2Error = ""
            var message = ""

            val queryParams = loginUri.query
            if( queryParams != null ){
                val queryParamsArray = queryParams.split("&")
                for (param in queryParamsArray) {
                    // Skips empty or one-character segments, such as those left by a trailing or
                    // doubled &.
                    if (param.length < 2) {
                        continue
                    }
                    val param_arr = param.split("=")
                    val key = param_arr[0]
                    val value = param_arr[1]
                    if (dbg) Log.d(dbgTag, "param $key = $value")
                    when( key ){
                        "code" -> {
                            oa2Code = value; isSuccess = true
                        }
                        "error" -> {
                            oa2Error = value
                            isSuccess = false
                        }
                        "error_description" -> {
                            oa2Error = Uri.decode(value)
                        }
                        "message" -> {
                            if( value.isNotEmpty() ){
                                message = Uri.decode(value).replace("+", " ").toString()
                            }
                        }
                    }
                }
            }

            if (dbg) Log.d(dbgTag, "Is login success ? $isSuccess")

            // continue in authorizing external abo now ....
            if( isSuccess ) {
                // OK , finally have the code for the access request
                val ea = BaseApp.get()
                    .createExternalAbo(oa2Code, codeVerifier)
                // ExternalAboTask reports its outcome through externalAboTaskListener, not through
                // a return value.
                val bgTask = ExternalAboTask(ea, externalAboTaskListener)
                bgTask.execute()
            }
            // auth web site can deliver nice error messages -> show them here
            else if( message.isNotEmpty() ){
                BaseApp.get().popups().newMsg(message)
                    .setNeutralBtn(getString(R.string.ok), null)
                    .show(activity)
            }
            // error out
            else {
                BaseApp.get().popups().newMsg(R.string.login_invalid)
                    .setNeutralBtn(getString(R.string.ok), null)
                    .show(activity)
            }
        }

        // Request-based overload used on newer Android versions; returning true stops the WebView
        // from loading the URL itself, so mailto links go to an email app and any URL containing
        // the redirect domain goes to performLogin instead of being shown.
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            if (dbg) Log.d(dbgTag, "shouldOverrideUrlLoading() ${request?.url?.toString()}")
            val protocol = request?.url?.scheme
            if( protocol == "mailto" ){
                launchEmailIntent( request?.url )
                return true
            }
            else if( request?.url.toString().contains(Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN)) {
                request?.url?.let {
                    performLogin(it)
                }
                return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        // Older string overload for Android versions without the request-based one; it applies the
        // same two rules to the raw URL.
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (dbg) Log.d(dbgTag, "shouldOverrideUrlLoading() $url")
            val uri = Uri.parse(url)
            val protocol = uri.scheme
            if( protocol == "mailto" ){
                launchEmailIntent( uri )
                return true
            }
            else if( url != null && url.contains(Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN)) {
                val redirect = Uri.parse(url)
                performLogin(redirect)
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    /**
     * Opens an email composer for a mailto URI; if no installed app handles ACTION_SENDTO, nothing
     * happens.
     */
    fun launchEmailIntent( uri: Uri? ) {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = uri
        }
        if( intent.resolveActivity( requireActivity().packageManager ) != null ) {
            // Verify that an email app is available to receive the intent.
            startActivity(intent)
        }
    }

    /**
     * 32 random bytes in URL-safe Base64 without padding or line breaks give a 43-character
     * verifier (32 × 4 / 3 rounded up), within PKCE's 43 to 128 character range.
     */
    private fun getOAuthCodeVerifier(): String {
        val sr = SecureRandom()
        val code = ByteArray(32)
        sr.nextBytes(code)
        val verifier = Base64.encodeToString(code, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        if (dbg) Log.d(dbgTag, "Code verifier = $verifier")
        return verifier
    }

    /**
     * S256 challenge: the SHA-256 digest of the verifier, encoded the same way, so its 32 bytes
     * also give 43 characters.
     */
    private fun getOAuthCodeChallenge(codeVerifier: String): String {
        val bytes = codeVerifier.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        md.update(bytes, 0, bytes.size)
        val digest: ByteArray = md.digest()
        val codeChallenge = Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        if (dbg) Log.d(dbgTag, "Code challenge = $codeChallenge")
        return codeChallenge
    }

    /**
     * The login path constant is a format string filled, in this order, with the UTF-8 URL-encoded
     * redirect domain, the client id and the code challenge, then appended to the base URL.
     */
    private fun getLoginUrl(): String {
        val baseUrl = BaseApp.get().getExtAboBaseUrl()
        val suffix = String.format(
            Consts.get.ERASMO_WEB_VIEW_LOGIN_PATH,
            URLEncoder.encode(Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN, "utf-8"),
            BaseApp.get().getExtAboClientId(),
            getOAuthCodeChallenge(codeVerifier)
        )
        return baseUrl + suffix
    }

    /**
     * Turns on JavaScript, database and file access for the login page, then installs the
     * intercepting client before loadUrl, so even the first redirect goes through it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupLoginWebView(loginWebView: WebView) {
        loginWebView.settings.javaScriptEnabled = true
        loginWebView.settings.databaseEnabled = true
        loginWebView.settings.allowContentAccess = true
        loginWebView.settings.allowFileAccess = true
        loginWebView.settings.allowFileAccessFromFileURLs = true
        loginWebView.webViewClient = loginWebViewClient
        loginWebView.webChromeClient = WebChromeClient()
        loginWebView.loadUrl(getLoginUrl())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Each new view reloads the login page with the same verifier, because codeVerifier
        // belongs to the fragment, not the view.
        val view = inflater.inflate(R.layout.login_web_fragment, container, false)
        loginWebView = view.findViewById(R.id.login_web_view)
        setupLoginWebView(loginWebView)
        return view
    }

    /**
     * Default action after a confirmed login is to leave this screen and close the menu;
     * subclasses can override it.
     */
    open fun onLoggedIn() {
        getNavigationFragment().popFragment()
        getMainActivity().hideMenu(true)
    }

    companion object{
        @JvmStatic
        fun newInstance(): WebLoginFragment {
            return WebLoginFragment()
        }
    }
}
