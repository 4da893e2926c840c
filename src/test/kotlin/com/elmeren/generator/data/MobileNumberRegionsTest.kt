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
        assertEquals("北京 移动", MobileNumberRegions.lookup(context, "+86 138-0013-8000"))
        assertEquals("上海 联通", MobileNumberRegions.lookup(context, "18621001234"))
        assertEquals("广东广州 移动", MobileNumberRegions.lookup(context, "13802001234"))
        assertEquals("上海 电信", MobileNumberRegions.lookup(context, "008618918005678"))
        assertNull(MobileNumberRegions.lookup(context, "13000000000"))
    }
}
