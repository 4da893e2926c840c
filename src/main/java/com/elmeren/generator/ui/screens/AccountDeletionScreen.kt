/*
 * Runs a two-step account deletion flow: an explanation page with an acknowledgement checkbox,
 * then a confirmation page that fetches a server challenge image, counts down its wait and submits
 * a five-digit answer. All network work goes through request, which reads the stored session,
 * blocks overlapping calls with busy and turns failures into the error text shown at the bottom.
 * Entering the confirmation page sets confirming before fetching, because a fetched challenge is
 * kept only while confirming is true. A successful deletion clears the local session and then
 * calls onDeletionComplete.
 */
package com.elmeren.generator.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elmeren.generator.R
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.BackendException
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.ui.components.VerificationCaptchaImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AccountDeletionScreen(
    onBack: () -> Unit,
    onDeletionComplete: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Selects the page: false shows the explanation and checkbox, true shows the challenge and
    // confirm button.
    var confirming by remember { mutableStateOf(false) }
    var agreed by remember { mutableStateOf(false) }
    // Holds the whole challenge response, read for wait_seconds, image_base64 and challenge_id;
    // null means no usable challenge, which hides the answer field and disables confirmation.
    var challenge by remember { mutableStateOf<JSONObject?>(null) }
    var answer by remember { mutableStateOf("") }
    // Remaining wait before confirmation is allowed; it is written before challenge so the
    // countdown effect starts from the new value.
    var seconds by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    // True only while the deletion call itself runs; it locks both back paths, and request's
    // finally clears it together with busy.
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Leaving the confirmation page discards the challenge, answer and error, so returning later
    // always fetches a fresh challenge; from the first page it exits through onBack.
    fun back() {
        if (submitting) return
        if (confirming) {
            confirming = false
            challenge = null
            answer = ""
            error = null
        } else onBack()
    }
    // Runs one network action at a time; a missing session sets an error without launching, and
    // any earlier error is cleared before the new call.
    fun request(action: suspend (String) -> Unit) {
        if (busy) return
        val session = BackendApi.session(context) ?: run {
            error = "请重新登录后再试"
            return
        }
        busy = true
        error = null
        scope.launch {
            try {
                action(session)
            } catch (e: CancellationException) {
                throw e
            } catch (e: BackendException) {
                error = e.message ?: "请求失败，请重试"
            } catch (e: Exception) {
                error = "无法连接服务，请稍后重试"
            } finally {
                busy = false
                submitting = false
            }
        }
    }
    // Clearing challenge and answer first disables the confirm button and hides the old image
    // while the new one loads.
    fun refreshChallenge() {
        request { session ->
            challenge = null
            answer = ""
            val value = BackendApi.call("POST", "/me/deletion/challenge", token = session)
            // The result is dropped if the user has left the confirmation step meanwhile.
            if (confirming) {
                seconds = value.getInt("wait_seconds")
                challenge = value
            }
        }
    }
    // Enabled on the confirmation page and during submission, so system back goes through back();
    // on the first page it is disabled and the default back handling applies.
    BackHandler(enabled = confirming || submitting, onBack = ::back)
    // Keyed on challenge, so each new challenge restarts the countdown and setting it to null
    // cancels a running loop.
    LaunchedEffect(challenge) {
        if (challenge == null) return@LaunchedEffect
        // With wait_seconds 3, seconds goes 3, 2, 1, 0 at one-second steps, and the confirm button
        // can enable only after the last step.
        while (seconds > 0) {
            delay(1000)
            seconds -= 1
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = ::back, enabled = !submitting) {
                Image(
                    painter = painterResource(R.drawable.ic_arrow_back),
                    contentDescription = "\u8fd4\u56de",
                    modifier = Modifier.size(24.dp),
                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
                )
            }
            Text(if (confirming) "\u786e\u8ba4\u6ce8\u9500\u8d26\u53f7" else "\u6ce8\u9500\u8d26\u53f7", style = MaterialTheme.typography.titleLarge)
        }
        if (!confirming) {
            Text("\u6ce8\u9500\u540e\u4f1a\u9000\u51fa\u767b\u5f55\uff0c\u8be5\u8d26\u53f7\u53ca\u5176\u5df2\u7ed1\u5b9a\u7684\u767b\u5f55\u65b9\u5f0f\u5c06\u65e0\u6cd5\u7ee7\u7eed\u767b\u5f55\u3002")
            Text("\u8d26\u53f7\u8d44\u6599\u3001\u8ba2\u5355\u548c\u4f1a\u5458\u4fe1\u606f\u4f1a\u4fdd\u7559\u3002\u9700\u8981\u91cd\u65b0\u4f7f\u7528\u65f6\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6062\u590d\u8d26\u53f7\u3002\u4f1a\u5458\u539f\u5230\u671f\u65f6\u95f4\u4fdd\u6301\u4e0d\u53d8\u3002")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = agreed, onCheckedChange = { agreed = it })
                Text("\u6211\u5df2\u9605\u8bfb\u5e76\u786e\u8ba4\u4ee5\u4e0a\u8bf4\u660e")
            }
            // Setting confirming before the fetch matters, because refreshChallenge keeps its
            // result only if confirming is still true.
            Button(
                onClick = {
                    confirming = true
                    refreshChallenge()
                },
                enabled = agreed && !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("\u7ee7\u7eed") }
        } else {
            Text("\u8bf7\u8f93\u5165\u56fe\u7247\u4e2d\u7684 5 \u4f4d\u6570\u5b57\u3002\u5012\u8ba1\u65f6\u7ed3\u675f\u540e\u53ef\u786e\u8ba4\u6ce8\u9500\u3002")
            challenge?.let {
                VerificationCaptchaImage(it.getString("image_base64"))
                OutlinedTextField(
                    value = answer,
                    onValueChange = { value -> answer = value.filter { c -> c in '0'..'9' }.take(5) },
                    label = { Text("\u9a8c\u8bc1\u7801") },
                    singleLine = true,
                    enabled = !busy,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            TextButton(onClick = ::refreshChallenge, enabled = !busy) { Text(if (challenge == null) "\u83b7\u53d6\u9a8c\u8bc1\u7801" else "\u6362\u4e00\u5f20") }
            // Enabled only with a challenge loaded, no call running, the countdown at zero and
            // exactly five digits entered; its label shows progress, then the remaining seconds,
            // then the plain action.
            Button(
                onClick = {
                    val current = challenge ?: return@Button
                    request { session ->
                        submitting = true
                        // Any exception from this call skips the logout below, so the session
                        // stays and the error appears under the form.
                        BackendApi.call(
                            "POST",
                            "/me/deletion",
                            JSONObject()
                                .put("confirmed", true)
                                .put("challenge_id", current.getString("challenge_id"))
                                .put("challenge_answer", answer),
                            session,
                        )
                        // Runs only after the server accepted the deletion; the local session is
                        // cleared before onDeletionComplete leaves the screen.
                        UserSessionStore.logout(context)
                        Toast.makeText(context, "\u8d26\u53f7\u5df2\u6ce8\u9500", Toast.LENGTH_SHORT).show()
                        onDeletionComplete()
                    }
                },
                enabled = challenge != null && !busy && seconds == 0 && answer.length == 5,
                colors = ButtonDefaults.buttonColors(MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (submitting) "\u6b63\u5728\u6ce8\u9500\u2026" else if (seconds > 0) "\u786e\u8ba4\u6ce8\u9500\uFF08$seconds \u79d2\uFF09" else "\u786e\u8ba4\u6ce8\u9500") }
        }
        // Shows the message set by request or by the missing-session check, below both pages.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
