package com.elmeren.generator

import android.content.Context
import android.os.Looper
import android.provider.Settings
import com.elmeren.generator.data.BackendException
import java.awt.Color
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import service.StubService

/** Starts the service stub and gives this run's device a new ANDROID_ID, so its guest account is new. */
fun newDevice(context: Context) {
    StubService.ensureRunning()
    val androidId = UUID.randomUUID().toString().replace("-", "").take(16)
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, androidId)
}

/** Reads the digits the service stub draws into a challenge image, as a user would. */
fun captchaText(imageBase64: String): String {
    val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(imageBase64)))
    fun ink(x: Int, y: Int) = Color(image.getRGB(x, y)).let { it.red < 120 && it.green < 120 }
    val digits = intArrayOf(0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F)
    // Probes at the middle of the seven segments a to g of an 18 x 38 figure.
    val probes = listOf(9 to 2, 16 to 9, 16 to 28, 9 to 36, 2 to 28, 2 to 9, 9 to 19)
    return (0 until 5).joinToString("") { slot ->
        val xs = (slot * 29 + 8 until slot * 29 + 34).filter { x -> (0 until image.height).any { ink(x, it) } }
        val ys = (0 until image.height).filter { y -> xs.any { ink(it, y) } }
        val left = if (xs.max() - xs.min() < 17) xs.max() - 17 else xs.min()
        val lit = probes.foldIndexed(0) { bit, sum, (dx, dy) -> if (ink(left + dx, ys.min() + dy)) sum or (1 shl bit) else sum }
        digits.indexOf(lit).toString()
    }
}

/** Runs a call that hops onto the main dispatcher, idling the main looper until it ends. */
fun <T> onMainLooper(block: suspend () -> T): Result<T> {
    val call = CoroutineScope(Dispatchers.Main).async { runCatching { block() } }
    while (!call.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return runBlocking { call.await() }
}

/** The service's refusal of a call that must fail. */
fun refused(call: suspend () -> Unit): BackendException = runCatching { runBlocking { call() } }.exceptionOrNull() as BackendException

/** The stub-only path by which support answers an account's latest feedback. */
fun postSupportReply(accountId: String, text: String) =
    postToStub("feedback/replies", JSONObject().put("account_id", accountId).put("text", text))

/** The stub-only path by which the service bars an account or a device ([field] account_id or device_id) from SMS generation. */
fun blockSmsGeneration(field: String, id: String) = postToStub("sms-generation/blocks", JSONObject().put(field, id))

private fun postToStub(path: String, body: JSONObject) {
    val connection = URL("https://service.example/stub/$path").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    connection.outputStream.use { it.write(body.toString().toByteArray()) }
    assertEquals(200, connection.responseCode)
}
