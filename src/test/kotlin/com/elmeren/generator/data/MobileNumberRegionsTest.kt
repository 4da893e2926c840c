/*
 * Checks that MobileNumberRegions.lookup names the region and carrier from the index shipped with
 * the app, reached through the Robolectric application context. It returns null for a head the
 * index does not list.
 */
package com.elmeren.generator.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MobileNumberRegionsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun shippedIndexNamesRegionAndCarrierOfKnownHeads() {
        // A head 随机生成 draws for 杭州市, and a typed number of another province.
        assertEquals("浙江杭州 移动", MobileNumberRegions.lookup(context, "13606581234"))
        // The number still resolves with +86, spaces and dashes, and also in the 0086 form on the
        // next line.
        assertEquals("天津 联通", MobileNumberRegions.lookup(context, "+86 186-0220-1234"))
        assertEquals("上海 电信", MobileNumberRegions.lookup(context, "008618918005678"))
        assertNull(MobileNumberRegions.lookup(context, "13000000000"))
    }
}
