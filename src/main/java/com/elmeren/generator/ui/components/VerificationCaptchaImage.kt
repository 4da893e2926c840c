/*
 * Shows a Base64-encoded image sized to its own aspect ratio, and pairs it with a refresh button
 * that is disabled while `refreshing` is true. `smsRetrySeconds` counts down once a second to an
 * `elapsedRealtime` deadline, and `smsRetryLabel` turns that count into button text.
 */
package com.elmeren.generator.ui.components

import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun VerificationCaptchaImage(encodedImage: String) {
    // Decoding is keyed on `encodedImage`, so it reruns only when the string changes; if
    // `BitmapFactory` yields null, the composable returns and draws nothing.
    val bitmap = remember(encodedImage) {
        val bytes = Base64.decode(encodedImage, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    } ?: return

    Image(
        bitmap = bitmap,
        contentDescription = "五位数字验证码",
        modifier = Modifier
            .widthIn(max = 280.dp)
            .fillMaxWidth()
            .aspectRatio(bitmap.width.toFloat() / bitmap.height.toFloat()),
    )
}

@Composable
fun RefreshableSmsCaptcha(
    encodedImage: String,
    refreshing: Boolean,
    onRefresh: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weights of 2 to 1 give the image two thirds of the width left after the 8dp spacing, and
        // the button the rest.
        Box(modifier = Modifier.weight(2f)) {
            VerificationCaptchaImage(encodedImage)
        }
        TextButton(
            onClick = onRefresh,
            modifier = Modifier.weight(1f),
            enabled = !refreshing,
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
        ) {
            Text(
                text = "看不清\n刷新验证码",
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}

/**
 * Rounds up within each unit: 60 shows seconds, 61 gives (61+59)/60 = 2 minutes, 3600 gives 1 hour
 * and 3601 gives 2 hours.
 */
fun smsRetryLabel(seconds: Int): String = when {
    seconds <= 0 -> "获取验证码"
    seconds <= 60 -> "$seconds 秒后重发"
    seconds < 3600 -> "${(seconds + 59) / 60} 分钟后重发"
    else -> "${(seconds + 3599) / 3600} 小时后重发"
}

/**
 * The initial value is computed at once, so the first frame is already correct, and a new
 * `retryAt` restarts the producer.
 */
@Composable
fun smsRetrySeconds(retryAt: Long): Int = produceState(
    initialValue = remainingSeconds(retryAt),
    retryAt,
) {
    value = remainingSeconds(retryAt)
    // Each tick re-reads the clock instead of decrementing, so late delays cause no drift, and the
    // loop ends once zero is reached.
    while (value > 0) {
        delay(1000)
        value = remainingSeconds(retryAt)
    }
}.value

// Whole seconds left until retryAt (elapsedRealtime based), rounded up, never negative.
private fun remainingSeconds(retryAt: Long) =
    ((retryAt - SystemClock.elapsedRealtime() + 999) / 1000).coerceAtLeast(0).toInt()
