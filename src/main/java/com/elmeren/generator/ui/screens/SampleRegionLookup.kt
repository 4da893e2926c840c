/*
 * Looks up a sample number's region and returns whatever MobileNumberRegions.lookup gives, null
 * included.
 */
package com.elmeren.generator.ui.screens

import android.content.Context
import com.elmeren.generator.data.MobileNumberRegions

internal fun sampleRegionLookup(context: Context, sampleNumber: String): String? =
    MobileNumberRegions.lookup(context, sampleNumber)
