package com.obnomex.p4p.autodownload

import com.obnomex.p4p.model.PdfDocument
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Custom date comparator (used for sorting issues, newest release date first)
 */
class ReleaseDateDescendingComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T) =
        compareValues((p1 as PdfDocument).releaseDateFull, (p0 as PdfDocument).releaseDateFull)
}
