/*
 * Helpers that read advert indexes and fragment int arguments, using -1 when the value is absent.
 */
package com.obnomex.ads

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.obnomex.pdf.engine.PdfViewPage

fun PdfViewPage.advertIndex(): Int {
    return customPageData as? Int ?: -1
}

fun Fragment.getIntArgument(key: String): Int {
    // Bundle.getInt returns 0 for a missing key, so -1 means that no bundle exists.
    return arguments?.getInt(key) ?: -1
}

fun <T : Fragment> T.withBasicAdvertArguments(adIndex: Int, pageIndex: Int): T {
    // Replaces any arguments bundle the fragment already had.
    arguments = bundleOf(
        ArgKeys.AD_INDEX to adIndex,
        ArgKeys.PAGE_INDEX to pageIndex
    )
    return this
}
