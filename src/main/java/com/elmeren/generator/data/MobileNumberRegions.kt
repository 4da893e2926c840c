/*
 * Loads the prefix index from a bundled asset on first use and answers lookups through it. load is
 * synchronized and sets loaded even when reading or parsing fails. As a result, a missing or
 * malformed asset is logged once, and every later lookup returns null without retrying.
 */
package com.elmeren.generator.data

import android.content.Context
import android.util.Log

/** Offline mainland-mobile prefix-to-location lookup. */
object MobileNumberRegions {
    private var index: MobileNumberRegionIndex? = null
    private var loaded = false

    @Synchronized
    private fun load(context: Context): MobileNumberRegionIndex? {
        if (!loaded) {
            index = runCatching {
                context.assets.open("cn_mobile_regions.dat")
                    .use { MobileNumberRegionIndex(it.readBytes()) }
            }
                .onFailure { error ->
                    Log.w(
                        "MobileNumberRegions",
                        "Offline prefix index could not be loaded",
                        error
                    )
                }
                .getOrNull()
            loaded = true
        }
        return index
    }

    /** Returns a province/city/carrier label, or null for invalid or unknown numbers. */
    fun lookup(context: Context, number: String): String? {
        // Invalid numbers return null before the asset is opened.
        val prefix = MobileNumberRegionIndex.prefixOf(number) ?: return null
        return load(context)?.lookup(prefix)
    }
}
