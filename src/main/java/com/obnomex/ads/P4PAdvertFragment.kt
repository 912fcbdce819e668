/*
 * Shows one Ad Manager banner as a page of the reader and asks the reader activity to drop that
 * page when the advert cannot be set up or fails to load. After the view is created, setupAdvert
 * gets the ad unit for adIndex from advertsController, builds size, view and request through
 * overridable factories, attaches the view to the container and loads it. When resizeEnabled is
 * true, a global layout listener starts after the first load and keeps the ad size equal to the
 * container's size in dp. onDestroyView stops that listener, destroys the ad view and clears the
 * binding.
 */
package com.obnomex.ads

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.obnomex.ads.databinding.FragmentP4pAdvertBinding
import com.obnomex.pdf.PdfReaderActivity
import com.obnomex.pdf.engine.PageFragment
import com.obnomex.pdf.engine.PdfViewPage
import kotlin.math.roundToInt

abstract class P4PAdvertFragment : PageFragment() {

    companion object {
        private const val DBG = false
        private const val TAG = "P4PAdvertFragment"
    }

    /**
     * Drops every message while DBG is false, otherwise forwards it with the TAG prefix.
     */
    protected fun log(message : String, throwable: Throwable? = null){
        if (!DBG)  return
        L.add("$TAG | $message", throwable)
    }

    /**
     * Read lazily from the fragment arguments; -1 only when the fragment has no arguments bundle
     * at all.
     */
    protected val adIndex : Int by lazy { getIntArgument(ArgKeys.AD_INDEX) }

    protected val pageIndex : Int by lazy { getIntArgument(ArgKeys.PAGE_INDEX) }

    /**
     * While false, every resize step below returns at once and getAdSize(true) behaves like
     * getAdSize().
     */
    protected open val resizeEnabled : Boolean = false

    /**
     * Assigned only in setupAdvert once createAdView returns a view, so getAdView returns null
     * before that.
     */
    private lateinit var adView : AdManagerAdView

    private var _binding: FragmentP4pAdvertBinding? = null

    /**
     * Looks the page up by pageIndex, caches it in mViewPage and turns any exception from the
     * lookup into null.
     */
    private fun findViewPage(): PdfViewPage? {
        return try {
            PdfReaderActivity.get().getViewPage(pageIndex).also { vpg ->
                mViewPage = vpg
            }
        } catch (t: Throwable) {
            null
        }
    }

    abstract val advertsController: P4PAdvertsController

    private fun getAdView(): AdManagerAdView? = if (this::adView.isInitialized)  adView else null

    private fun isInOrientation(orientation : Int) : Boolean{
        val configuration = resources.configuration
        return configuration.orientation == orientation
    }

    protected val isPortrait get() = isInOrientation(Configuration.ORIENTATION_PORTRAIT)

    protected val isLandscape get() = isInOrientation(Configuration.ORIENTATION_LANDSCAPE)

    protected fun findPdfActivity(): PdfReaderActivity? = PdfReaderActivity.get()

    /**
     * Non-null only between onCreateView and onDestroyView, and throws outside that span.
     */
    protected val binding get() = _binding!!

    /**
     * Runs on every layout pass but calls setAdSizes only when the computed size differs, so
     * unchanged layouts leave the ad untouched.
     */
    private fun resizeAdvert(){
        if (!resizeEnabled) return
        try{
            getAdView()?.let { adView ->
                val container = binding.advertContainer
                adView.visibility = View.VISIBLE
                val adSize = getAdSize(true)
                log("resizeAdvert | newAdvertSize: $adSize")
                if (adSize != adView.adSize){
                    adView.setAdSizes(adSize)
                    container.postInvalidate()
                }
            }
        }catch (t : Throwable){
            t.printStackTrace()
        }
    }

    /**
     * Kept in a field so stopResizeListener removes the same instance that startResizeListener
     * added.
     */
    private val advertResizeListener = ViewTreeObserver.OnGlobalLayoutListener{ resizeAdvert() }

    private fun startResizeListener(){
        if (!resizeEnabled) return
        getAdView()?.viewTreeObserver?.addOnGlobalLayoutListener(advertResizeListener)
    }

    private fun stopResizeListener(){
        if (!resizeEnabled) return
        getAdView()?.viewTreeObserver?.removeOnGlobalLayoutListener(advertResizeListener)
    }

    protected open fun getAdSize() : AdSize{
        return AdSize.FLUID
    }

    /**
     * Converts the container's pixel size to dp, e.g. 720x300 px at density 2.0 gives AdSize(360,
     * 150). setupAdvert passes false, so the initial size comes from getAdSize().
     */
    protected open fun getAdSize(forResize : Boolean) : AdSize{
        if (resizeEnabled && forResize) {
            val container = binding.advertContainer
            val m = container.resources.displayMetrics
            val width = (container.width / m.density).roundToInt()
            val height = (container.height / m.density).roundToInt()
            return AdSize(width, height)
        }
        return getAdSize()
    }

    protected open fun createAdView(adUnitId : String, adSize : AdSize) : AdManagerAdView?{
        return AdManagerAdView(requireContext()).also { view ->
            view.adSize = adSize
            view.adUnitId = adUnitId
            // Failure removes this page, and success starts the resize listener, so resizing
            // begins only after an ad has loaded.
            view.adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    log("onAdFailedToLoad | adIndex: $adIndex, error: $error")
                    removePage()
                }

                override fun onAdLoaded() {
                    log("onAdLoaded | adIndex: $adIndex")
                    startResizeListener()
                }
            }
        }
    }

    protected open fun createAdRequest(): AdManagerAdRequest? {
        return AdManagerAdRequest.Builder().build()
    }

    /**
     * Does nothing when findPdfActivity returns null. Otherwise, on the UI thread, removes this
     * fragment's page or the page found by pageIndex, then notifies the reader that its pages
     * changed.
     */
    protected fun removePage(){
        findPdfActivity()?.let { rl ->
            rl.runOnUiThread {
                rl.removePage(getViewPage() ?: findViewPage())
                rl.notifyPagesDataChanged()
            }
        }
    }

    /**
     * Each step depends on the one before it, and any step that yields null removes the page and
     * stops before an ad is requested.
     */
    open fun setupAdvert(){
        val controller = advertsController
        var adUnitId = controller.getAdUnitFor(adIndex)
        if (adUnitId == null) {
            log("setupAdvert | failed! AdUnitId not provided")
            removePage()
            return
        }
        log("setupAdvert | adIndex: $adIndex, adUnitId: $adUnitId")
        val adSize = getAdSize(false)
        log("setupAdvert | adIndex: $adIndex, adSize: $adSize")
        val adView = createAdView(adUnitId, adSize)
        if (adView == null) {
            log("setupAdvert | failed! AdManagerAdView not provided")
            removePage()
            return
        }
        this.adView = adView
        log("setupAdvert | adIndex: $adIndex, adView: $adView")
        // Clears the container so it holds only the new ad view.
        binding.advertContainer.removeAllViews()
        binding.advertContainer.addView(this.adView)
        val adRequest = createAdRequest()
        if (adRequest == null){
            log("setupAdvert | failed! AdManagerAdRequest not provided")
            removePage()
            return
        }
        log("setupAdvert | adIndex: $adIndex, adRequest: $adRequest")
        adView.loadAd(adRequest)
    }

	override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentP4pAdvertBinding.inflate(inflater, container, false)
        val root: View = binding.root


        return root
    }

    /**
     * The listener is removed before the binding is cleared because resizeAdvert reads the
     * binding.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        stopResizeListener()
        getAdView()?.destroy()
        _binding = null
    }

    /**
     * setupAdvert needs the binding, so it runs only once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAdvert()
    }
}
