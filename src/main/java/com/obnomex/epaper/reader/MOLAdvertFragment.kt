/*
 * Builds the Ad Manager request for an advert page in the reader, tagging it with the region code
 * that the injected controller maps for the open PDF group, and with the screen orientation.
 */
package com.obnomex.epaper.reader

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.obnomex.ads.P4PAdvertsController

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

@AndroidEntryPoint
class MOLAdvertFragment: Hilt_MOLAdvertFragment() {

    @Inject
    lateinit var molAdvertsController: MOLAdvertsController

    override val advertsController: P4PAdvertsController by lazy { molAdvertsController }

    override val resizeEnabled: Boolean = true

    override fun createAdRequest(): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        val regionCode = getRegionCode()
        // Region targeting is skipped when there is no PDF activity, no group id or no mapped
        // code.
        if(!regionCode.isNullOrEmpty()) builder.addCustomTargeting("pagearea", regionCode)
        // orientation
        if(this.isPortrait) {
            builder.addCustomTargeting("orientation", "portrait")
        } else if(this.isLandscape) {
            builder.addCustomTargeting("orientation", "landscape")
        }
        return builder.build()
    }

    private fun getRegionCode(): String? {
            findPdfActivity()?.pdfGroupId?.let {
            return molAdvertsController.getRegionCodeFor(it)
        }
        return null
    }
}
