/*
 * Checks when bodyWithDisclaimerIfNeeded adds VIRTUAL_SMS_DISCLAIMER_SUFFIX. Official sender
 * addresses get it whatever their prefix, and risky bodies get it from any sender. It is never
 * added twice, and plain chat, file names and bare .com sites do not get it.
 */
package com.elmeren.generator.data

import com.elmeren.generator.data.OfficialServiceSmsAddresses.VIRTUAL_SMS_DISCLAIMER_SUFFIX
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsDisclaimerTest {
    private fun disclaimed(address: String, body: String) =
        OfficialServiceSmsAddresses.bodyWithDisclaimerIfNeeded(address, body)

    @Test
    fun plainChatFromAPersonStaysAsWritten() {
        assertEquals("晚上一起吃饭吗", disclaimed("13800138000", "晚上一起吃饭吗"))
    }

    @Test
    fun officialSendersGetTheSuffixOnceWhateverTheirPrefix() {
        val once = disclaimed("+86 95588", "您好")
        assertEquals("您好$VIRTUAL_SMS_DISCLAIMER_SUFFIX", once)
        // A body that already ends with the suffix is returned unchanged, here sent from the 0086
        // form of the same sender.
        assertEquals(once, disclaimed("008695588", once))
        // A blank body from an official sender becomes the suffix alone, and its spaces are
        // dropped.
        assertEquals(VIRTUAL_SMS_DISCLAIMER_SUFFIX, disclaimed("10086", "  "))
    }

    @Test
    fun riskyBodiesFromAnyoneGetTheSuffix() {
        listOf(
            "验证码 123456",
            "本次消费 500元",
            "您的余额不足",
            "请 提 供 验 证 码",
            "看看这个 example.org",
            "中奖了，请点击链接领取",
        ).forEach { body ->
            assertEquals(body, "$body$VIRTUAL_SMS_DISCLAIMER_SUFFIX", disclaimed("13800138000", body))
        }
    }

    @Test
    fun fileNamesAndComOrCnSitesAloneAreNotRisky() {
        // A .pdf name and a .com site are not risky, although the example.org link above is.
        listOf("照片在 report.pdf 里", "官网 www.example.com 见").forEach { body ->
            assertEquals(body, body, disclaimed("13800138000", body))
        }
    }
}
