/*
 * Each test starts from newDevice(context). It then goes through UserSessionStore, the screens'
 * request objects and BackendApi against the service stub. Captcha answers are read from the
 * challenge image with captchaText, and SMS codes from the toast that the code request shows. The
 * session that UserSessionStore and BackendApi.session keep for the context carries over from one
 * call to the next, so the order of calls in a test matters. After each test the main looper is
 * idled so that Compose state writes get applied.
 */
package com.elmeren.generator.data

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.captchaText
import com.elmeren.generator.newDevice
import com.elmeren.generator.onMainLooper
import com.elmeren.generator.refused
import com.elmeren.generator.ui.screens.PersonalInfoLogoutAction
import com.elmeren.generator.ui.screens.SmsCodeRequest
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sign-in, log-out, binding and deletion against the service stub, through the app's own calls. */
@RunWith(RobolectricTestRunner::class)
class UserSessionStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // Compose state is written outside any composition. Compose applies those writes on the main
    // looper: let it, or the dispatch is lost with the looper and later Compose tests never idle.
    @After
    fun applyStateWrites() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun device() = newDevice(context)

    /**
     * Random.nextInt excludes its upper bound, so this gives "139" plus eight digits, for example
     * 13912345678: an 11-digit number that is unlikely to match an account made by an earlier
     * test.
     */
    private fun newMobile() = "139" + Random.nextInt(10_000_000, 99_999_999)

    /** Asks for a sign-in code as the login screen does; returns the verification id and the code shown. */
    private suspend fun requestSignInCode(mobile: String, wrongCaptcha: Boolean = false): Pair<String?, String> {
        // Gets a fresh image challenge; captchaText reads the expected answer from its
        // image_base64.
        val captcha = BackendApi.call("POST", "/auth/challenges/image")
        val answer = captchaText(captcha.getString("image_base64"))
            .map { if (wrongCaptcha) '0' + (it - '0' + 1) % 10 else it }.joinToString("")
        // SmsCodeRequest writes the verification id it receives into this state, and the function
        // returns it.
        val verificationId = mutableStateOf<String?>(null)
        // The request is built with the screen's states and invoked at once; the trailing () sends
        // it.
        SmsCodeRequest(mobile, captcha, mutableStateOf(answer), mutableStateOf(null), mutableStateOf(0L),
            mutableStateOf(captcha), verificationId, mutableStateOf(null), context)()
        // The stub's code reaches the test only through this toast. substringAfter keeps the text
        // after the prefix, or returns the whole toast if the prefix is missing.
        return verificationId.value to ShadowToast.getTextOfLatestToast().substringAfter("本地测试验证码 ")
    }

    private suspend fun signInByPhone(mobile: String) {
        val (verificationId, code) = requestSignInCode(mobile)
        // A null verification id fails here with a NullPointerException before any sign-in is
        // tried.
        UserSessionStore.signInPhone(context, mobile, code, verificationId!!)
    }

    @Test
    fun guestSignInReturnsToTheDevicesAccount() = runBlocking {
        UserSessionStore.signInGuest(context, guestDeviceId(context)!!)
        val account = UserSessionStore.backendAccount(context)
        assertTrue(UserSessionStore.isLoggedIn(context))
        assertEquals("游客登录", UserSessionStore.getLoginLabel(context))
        assertFalse(UserSessionStore.isVipMember(context))
        UserSessionStore.logout(context)
        UserSessionStore.signInGuest(context, guestDeviceId(context)!!)
        // A second guest sign-in after log-out, with the same device id, must land on the same
        // backend account.
        assertEquals(account, UserSessionStore.backendAccount(context))

        // A session whose user has no nickname is labelled as one with the default nickname.
        val session = BackendApi.call("POST", "/auth/sessions/guest", JSONObject().put("guest_device_id", guestDeviceId(context)))
        // The nickname is removed from the stub's reply before saving, to see how a user without
        // one is labelled.
        session.getJSONObject("user").remove("nickname")
        UserSessionStore.saveBackendSession(context, UserSessionStore.LoginType.GUEST, session)
        assertEquals("游客登录", UserSessionStore.getLoginLabel(context))
    }

    @Test
    fun phoneSignInNeedsTheCaptchaAndTheSmsCode() = runBlocking {
        val mobile = newMobile()
        // A wrong captcha makes the code request fail with CAPTCHA_INVALID.
        assertEquals("CAPTCHA_INVALID", refused { requestSignInCode(mobile, wrongCaptcha = true) }.code)
        val (verificationId, code) = requestSignInCode(mobile)
        // Adding one and keeping six digits always gives a different code: 000123 becomes 000124,
        // and 999999 becomes 1000000, then 000000.
        val wrongCode = (code.toInt() + 1).toString().padStart(6, '0').takeLast(6)
        assertEquals("SMS_CODE_INVALID", refused { UserSessionStore.signInPhone(context, mobile, wrongCode, verificationId!!) }.code)
        // A wrong SMS code leaves the user signed out.
        assertFalse(UserSessionStore.isLoggedIn(context))
        UserSessionStore.signInPhone(context, mobile, code, verificationId!!)
        assertEquals(UserSessionStore.LoginType.PHONE, UserSessionStore.getLoginType(context))
        // The label masks the middle of the number: 13912345678 shows as 139****5678.
        assertEquals("${mobile.take(3)}****${mobile.takeLast(4)}", UserSessionStore.getLoginLabel(context))
    }

    @Test
    fun logOutEndsTheSessionOnTheServiceAndKeepsTheLastLoginHint() = runBlocking {
        val mobile = newMobile()
        signInByPhone(mobile)
        // The token is kept so the test can check after log-out that the service no longer accepts
        // it.
        val token = BackendApi.session(context)!!
        val loggedOut = CompletableDeferred<Unit>()
        val dialog = mutableStateOf(true)
        // Dispatchers.Unconfined starts the launched work on the calling thread. The callback
        // completes loggedOut, and the test waits for that.
        PersonalInfoLogoutAction(CoroutineScope(Dispatchers.Unconfined), dialog, context) { loggedOut.complete(Unit) }()
        loggedOut.await()
        assertFalse(dialog.value)
        assertFalse(UserSessionStore.isLoggedIn(context))
        // The old token gets 401, so the session ended on the service as well as locally.
        assertEquals(401, refused { BackendApi.call("GET", "/me", token = token) }.status)
        // After log-out the hint still gives the login type and the masked number.
        assertEquals("上次是手机号登录，${mobile.take(3)}****${mobile.takeLast(4)}", UserSessionStore.lastLoginHint(context))
    }

    @Test
    fun aPhoneBoundToAGuestSignsInToThatAccount() = runBlocking {
        UserSessionStore.signInGuest(context, guestDeviceId(context)!!)
        val guest = UserSessionStore.backendAccount(context)
        // The binding calls below use the guest session's token, as the binding dialog does.
        val token = BackendApi.session(context)!!
        // The calls of the phone binding dialog: captcha, SMS code, verification, binding.
        val mobile = newMobile()
        val captcha = BackendApi.call("POST", "/auth/challenges/image")
        // The stub's reply includes test_code, which is sent back as the sms_code on the next
        // call.
        val verification = BackendApi.call("POST", "/phone-verifications", JSONObject().put("mobile", mobile)
            .put("captcha", JSONObject().put("challenge_id", captcha.getString("challenge_id")).put("answer", captchaText(captcha.getString("image_base64")))), token)
        BackendApi.call("POST", "/phone-bindings/verify", JSONObject().put("verification_id", verification.getString("verification_id"))
            .put("mobile", mobile).put("sms_code", verification.getString("test_code")), token)
        // The final binding call has no body; the verified mobile is bound to the guest account.
        BackendApi.call("POST", "/phone-bindings", token = token)
        val wechat = JSONObject().put("authorization_code", "code")
        // Once the phone is bound, a WeChat binding on the same account is refused with 409.
        assertEquals(409, refused { BackendApi.call("POST", "/me/bindings/wechat", wechat, token) }.status)
        UserSessionStore.logout(context)
        signInByPhone(mobile)
        // Signing in by that phone opens the former guest account, not a new one.
        assertEquals(guest, UserSessionStore.backendAccount(context))
    }

    @Test
    fun deletionIsRefusedBeforeItsWait() = runBlocking {
        UserSessionStore.signInGuest(context, guestDeviceId(context)!!)
        val token = BackendApi.session(context)!!
        // The deletion challenge is an image captcha and is solved the same way.
        val challenge = BackendApi.call("POST", "/me/deletion/challenge", token = token)
        val confirmation = JSONObject().put("confirmed", true).put("challenge_id", challenge.getString("challenge_id"))
            .put("challenge_answer", captchaText(challenge.getString("image_base64")))
        // Even a confirmed request with the right answer is refused with DELETION_WAIT when it
        // comes straight after sign-in.
        assertEquals("DELETION_WAIT", refused { BackendApi.call("POST", "/me/deletion", confirmation, token) }.code)
    }

    @Test
    fun wechatSignInSaysWechatIsMissingAndLeavesTheUserSignedOut() {
        StartupConsent.accept(context)
        // onMainLooper yields a Result here. Its exception must be a WechatAuthorizationException,
        // or the cast below throws.
        val failure = onMainLooper { UserSessionStore.signInWechat(context) }.exceptionOrNull()
        assertEquals("请先安装微信", (failure as WechatAuthorizationException).message)
        assertFalse(UserSessionStore.isLoggedIn(context))
        // The failed attempt must not be recorded as the last login type.
        assertNotEquals(UserSessionStore.LoginType.WECHAT, UserSessionStore.lastLoginType(context))
    }
}
