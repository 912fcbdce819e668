/*
 * Decides which reader pages become adverts and builds the fragments for them. Subclasses supply
 * the enabled flag, the advert indexes and the ad unit ids. applyAdvertPagesTo inserts advert
 * pages into the page list, createAdvertFragment turns those pages into fragments, and initialize
 * starts the Mobile Ads SDK. With the default isEnabled of false, the pages stay unchanged, no
 * fragments are made and the SDK is not started.
 */
package com.obnomex.ads

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.MobileAds
import com.obnomex.pdf.engine.PageFragment
import com.obnomex.pdf.engine.PdfViewPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class P4PAdvertsController {


    companion object {
        private const val DBG = false
        private const val TAG = "P4PAdvertsController"
    }

    protected fun log(message : String, throwable: Throwable? = null){
        if (!DBG) return
        L.add("$TAG | $message", throwable)
    }

    private fun verifyApplicationId(activity : AppCompatActivity){
        val test_id = activity.getString(R.string.sample_ads_application_id)
        val prod_id = activity.getString(R.string.p4p_google_ads_application_id)
    }

    open fun isEnabled() : Boolean{
        return false
    }

    open fun advertIndexes() : Array<Int>{
        return arrayOf()
    }

    /**
     * Linear search through advertIndexes(), which is rebuilt on each call.
     */
    open fun isAdvertIndex(index : Int) : Boolean{
        return advertIndexes().contains(index)
    }

    abstract fun getAdUnitFor(advertIdx : Int) : String?

    protected open fun createAdvertPage(advertPageIndex : Int, advertIndex : Int) : PdfViewPage{
        // The advert index is stored as the page's custom data, which advertIndex() reads back.
        return PdfViewPage(advertPageIndex, intArrayOf(advertPageIndex), advertIndex)
    }

    // Inserts an advert page before the page holding the advert index, or after it if the index is not its first raw page
    open fun applyAdvertPagesTo(pages: MutableList<PdfViewPage>): MutableList<PdfViewPage> {
        // A disabled controller returns the same list unmodified.
        if (!isEnabled()) return pages
        advertIndexes().reversed()
            .forEach { advertIndex ->
                val viewPage = pages.firstOrNull { it.rawPageIdx.contains(advertIndex) }
                if (viewPage != null){
                    val index = pages.indexOf(viewPage)
                    // With pages whose raw indexes are [0], [1,2], [3], advert index 1 goes in
                    // before the second page at position 1, and advert index 2 goes in after it at
                    // position 2.
                    val insertIndex = if (viewPage.rawPageIdx.indexOf(advertIndex) == 0) index else index + 1
                    pages.add(insertIndex, createAdvertPage(insertIndex, advertIndex))
                }
            }
        return pages
    }

    abstract fun createAdvertFragment(adIndex : Int, pageIndex : Int) : PageFragment?

    fun createAdvertFragment(position : Int, pvp : PdfViewPage) : PageFragment?{
        val advertIdx = pvp.advertIndex()
        // Pages that do not carry an Int advert index yield -1, which passes only if -1 is listed
        // as an advert index.
        return if (!isEnabled() || !isAdvertIndex(advertIdx)) null
        else createAdvertFragment(advertIdx, position)
    }

    /**
     * Lets code inside a controller's scope write pages.applyAdvertPages().
     */
    fun MutableList<PdfViewPage>.applyAdvertPages() : MutableList<PdfViewPage>{
        return applyAdvertPagesTo(this)
    }

    fun initialize(activity: AppCompatActivity){
        verifyApplicationId(activity)
        if (!isEnabled()) return
        // Runs SDK initialization on the IO dispatcher in the activity's lifecycle scope and logs
        // when it completes.
        activity.lifecycleScope.launch(Dispatchers.IO){
            MobileAds.initialize(activity){ log("initialize completed!") }
        }
    }
}
