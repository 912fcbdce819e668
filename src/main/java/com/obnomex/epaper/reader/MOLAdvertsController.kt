/*
 * Serves reader adverts from two maps with integer keys. One maps an advert index to an ad unit id
 * and is read from the bundled asset ad_unit_ids.json at construction. The other maps a group id
 * to a region code and is filled later through setupAdsMapping. Adverts are enabled only while the
 * asset yielded at least one ad unit, and each of its keys becomes an advert index that creates a
 * MOLAdvertFragment.
 */
package com.obnomex.epaper.reader

import com.obnomex.ads.P4PAdvertsController
import com.obnomex.ads.withBasicAdvertArguments
import com.obnomex.p4p.App
import com.obnomex.pdf.engine.PageFragment

import dagger.hilt.android.scopes.ActivityRetainedScoped

import javax.inject.Inject

import org.json.JSONObject

@ActivityRetainedScoped
class MOLAdvertsController @Inject constructor(): P4PAdvertsController() {

    private val advertsMapping = mutableMapOf<Int, String>()

    private val adUnitIds = mutableMapOf<Int, String>()

    init {
        loadAdUnitIds()
    }

    private fun loadAdUnitIds() {
        try {
            val jsonFileString = readJsonFile()
            log("loadAdUnitIds | jsonFileString: $jsonFileString")
            // A missing or empty asset leaves adUnitIds empty, so isEnabled returns false.
            if(jsonFileString.isNullOrEmpty()) return
            val obj = JSONObject(jsonFileString)
            adUnitIds.clear()
            obj.keys().forEach { key ->
                adUnitIds[key.toInt()] = obj.getString(key)
            }
            log("loadAdUnitIds | adUnitIds: $adUnitIds")
        } catch (t: Throwable) {
            log("loadAdUnitIds | failed!", t)
            t.printStackTrace()
        }
    }

    private fun readJsonFile(): String? {
        var jsonString: String? = null
        try {
            jsonString = App.get().assets.open("ad_unit_ids.json").bufferedReader(Charsets.UTF_8).use { reader ->
                reader.readText()
            }
        } catch (throwable: Throwable) {
            log("readJsonFile | failed!", throwable)
        }
        return jsonString
    }

    override fun advertIndexes(): Array<Int> = adUnitIds.keys.toTypedArray()

    override fun createAdvertFragment(adIndex: Int, pageIndex: Int): PageFragment {
        return MOLAdvertFragment().withBasicAdvertArguments(adIndex, pageIndex)
    }

    override fun getAdUnitFor(advertIdx: Int): String? {
        return adUnitIds[advertIdx]
    }

    fun getRegionCodeFor(groupId: Int): String? {
        return advertsMapping[groupId]
    }

    override fun isEnabled(): Boolean = adUnitIds.isNotEmpty()

    fun setupAdsMapping(jsonString: String) {
        log("setupAdsMapping | jsonString: $jsonString")
        if(jsonString.isEmpty()) return
        try {
            val obj = JSONObject(jsonString)
            // Clearing happens only after the string parses, so invalid JSON leaves the previous
            // mapping in place, and so does an empty string.
            advertsMapping.clear()
            obj.keys().forEach { key ->
                advertsMapping[key.toInt()] = obj.getString(key)
            }
            log("setupAdsMapping | advertsMapping: $advertsMapping")
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
