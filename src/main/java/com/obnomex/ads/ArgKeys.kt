/*
 * Holds the argument keys that advert fragments store and read back.
 */
package com.obnomex.ads

object ArgKeys {

    const val PAGE_INDEX = "pageFragmentIdx"

    const val AD_INDEX = "adIndex"
}
