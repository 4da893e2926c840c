package com.elmeren.generator

import android.app.role.RoleManager
import android.content.Context
import android.os.Process
import android.provider.Telephony
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import com.elmeren.generator.data.SmsGenerationAudit
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.devicePolicyId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowRoleManager

/** The 短信生成 tab's refusal once the service has barred the account or the phone, driven from MainActivity. */
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class SmsRefusalJobsTest {
    @get:Rule
    val phone = AppDriver()
    private val compose = phone.compose
    private val app = phone.app

    /** The service bars [field] ([id] of the signed-in app), then the user tries to generate an SMS. */
    private fun refusedOnceBarred(field: String, id: (Context) -> String?) {
        phone.signIn()
        blockSmsGeneration(field, id(app)!!)
        // Audit notice accepted and SMS role held before: whether the startup refresh or the button's
        // own check hears of the bar first, the tab refuses.
        SmsGenerationAudit.accept(app)
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
        phone.launch().use {
            phone.tap("短信生成")
            phone.waitFor("短信内容")
            compose.onNode(hasSetTextAction() and hasText("手机号码")).performTextReplacement("13800138000")
            compose.onNode(hasSetTextAction() and hasText("短信内容")).performTextReplacement("明天见")
            phone.tap("立即生成")
            phone.waitFor("当前账号或设备违反《短信生成规则》，已被限制使用短信生成。如有疑问，请联系客服。")
        }
        assertEquals(0, app.contentResolver.query(Telephony.Sms.CONTENT_URI, null, null, null, null)!!.use { it.count })
    }

    @Test
    fun aBarredAccountIsRefusedAndNothingIsWritten() = refusedOnceBarred("account_id", UserSessionStore::backendAccount)

    @Test
    fun aBarredPhoneIsRefusedAndNothingIsWritten() = refusedOnceBarred("device_id", ::devicePolicyId)
}
