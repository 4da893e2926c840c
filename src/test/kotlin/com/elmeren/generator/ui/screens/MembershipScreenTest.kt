/*
 * Runs the membership centre's pay actions directly against the service, using the compose rule's
 * Activity as host. Each outcome is read from the latest toast, the VIP state in UserSessionStore
 * and a change counter. pay() builds PayAction or PayWithTokenAction for a plan from the current
 * offer, then pumps the main looper until paymentBusy drops. markPaid flips the service's order to
 * paid between calls, and lastOrderId carries an unpaid order from one pay to its recheck.
 */
package com.elmeren.generator.ui.screens

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.alipay.sdk.app.PayTask
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.guestDeviceId
import com.elmeren.generator.newDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The membership centre against the service stub: its offer, and purchases through Alipay and WeChat Pay. */
@RunWith(RobolectricTestRunner::class)
class MembershipScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Counts onChanged calls; in these tests only a confirmed purchase triggers one.
     */
    private var membershipChanges = 0
    private val paymentBusy = mutableStateOf(false)
    private val lastOrderId = mutableStateOf<String?>(null)
    private val requestKey = mutableStateOf<String?>(null)

    @get:Rule
    val rules: RuleChain = hosted(compose)

    @Before
    fun signIn() {
        newDevice(app)
        runBlocking { UserSessionStore.signInGuest(app, guestDeviceId(app)!!) }
    }

    @After
    fun noPayer() {
        // Clears the payer hook, so a later test's Alipay call has no payer and its order stays
        // unpaid.
        PayTask.payer = null
    }

    /**
     * Runs the centre's pay button (or, with recheck, its "paid" button) for the offered plan on the
     * main thread, as the screen does; returns the message it ends with.
     */
    private fun pay(planId: String, method: String = "alipay", recheck: Boolean = false): String {
        // single throws unless the offer has exactly one plan with this id.
        val plan = runBlocking { membershipPlans(BackendApi.membershipOffer()) }.single { it.id == planId }
        val token = BackendApi.session(app)!!
        // The actions launch on the main dispatcher, so their continuations only run when the loop
        // below idles the main looper.
        val scope = CoroutineScope(Dispatchers.Main)
        val channels = mutableStateOf(setOf("alipay", "wechat"))
        val onChanged = { membershipChanges++; Unit }
        if (recheck) {
            PayWithTokenAction(token, compose.activity, plan, method, scope, paymentBusy, lastOrderId, channels, onChanged, requestKey)()
        } else {
            PayAction(token, compose.activity, plan, method, scope, paymentBusy, lastOrderId, channels, onChanged, requestKey)()
        }
        // Polls until the action clears paymentBusy, idling the main looper to run posted work and
        // sleeping briefly so work on other threads can finish.
        while (paymentBusy.value) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Marks the stub's order paid, in the system class loader where the stub runs. */
    private fun markPaid(orderId: String) {
        // Usage is loaded through the system class loader so that the reflective calls reach the
        // orders list the service holds.
        val usage = ClassLoader.getSystemClassLoader().loadClass("service.Usage")
        val orders = usage.getMethod("getOrders").invoke(usage.getField("INSTANCE").get(null)) as List<*>
        // Orders are matched by id; single fails if the id is absent or repeated.
        val order = orders.single { it!!.javaClass.getMethod("getId").invoke(it) == orderId }!!
        order.javaClass.getMethod("setPaid", Boolean::class.javaPrimitiveType).invoke(order, true)
    }

    @Test
    fun anUnpaidAlipayPurchaseLeavesTheMembershipUnchangedUntilTheOrderIsPaid() {
        // With no payer set, the Alipay step does not pay, so the centre reports the payment as
        // unfinished and leaves membership off.
        assertEquals("支付未完成，会员未开通", pay("lifetime"))
        assertFalse(UserSessionStore.isVipMember(app))
        assertEquals(0, membershipChanges)
        // The order is kept, so once paid elsewhere it is confirmed again rather than bought anew.
        markPaid(lastOrderId.value!!)
        // The recheck confirms the stored order, which is now paid, and onChanged fires once.
        assertEquals("会员已开通", pay("lifetime", recheck = true))
        assertEquals("会员状态：永久有效", UserSessionStore.getMembershipStatus(app).label)
        assertEquals(1, membershipChanges)
    }

    @Test
    fun aPaidOrderMakesTheMembershipActive() {
        // The payer reads out_trade_no from the order string up to the next '&', marks that order
        // paid, and then reports success.
        PayTask.payer = { orderInfo -> markPaid(orderInfo.substringAfter("out_trade_no=").substringBefore('&')); true }
        assertEquals("会员已开通", pay("year"))
        assertTrue(UserSessionStore.isVipMember(app))
        // A confirmed purchase clears the kept order id, leaving nothing to recheck.
        assertNull(lastOrderId.value)
    }

    @Test
    fun wechatPayWithoutWechatSaysSoAndLeavesTheMembershipUnchanged() {
        // WeChat Pay is refused with a prompt to install WeChat first, and no purchase follows.
        assertEquals("请先安装微信后再使用微信支付", pay("lifetime", method = "wechat"))
        assertFalse(UserSessionStore.isVipMember(app))
    }
}
