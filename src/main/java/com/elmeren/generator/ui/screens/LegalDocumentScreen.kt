/*
 * Shows a legal document under a header with a back arrow, choosing between an online copy in a
 * WebView and a text copy bundled as an asset. LegalDocumentScreen asks LegalDocuments for a
 * nullable online URL and keeps a user-controlled offline flag. It renders OnlineLegalDocument
 * only when a URL exists and that flag is false, and OfflineLegalDocument otherwise. The online
 * view turns main-frame, HTTP and SSL failures into Compose state, which replaces the WebView with
 * retry and offline buttons. The offline view reads the asset on the IO dispatcher and shows a
 * spinner, the text or an error.
 */
package com.elmeren.generator.ui.screens

import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.elmeren.generator.data.LegalDocuments
import com.elmeren.generator.ui.theme.primaryBlue
import com.elmeren.generator.ui.theme.textPrimary
import com.elmeren.generator.ui.theme.textSecondary
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LegalDocumentScreen(
    title: String,
    assetFileName: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Remembered with context and assetFileName as keys, so the URL lookup runs again only when
    // one of them changes, not on every recomposition.
    val onlineUrl = remember(context, assetFileName) {
        LegalDocuments.onlineUrl(context, assetFileName)
    }
    // Keyed on assetFileName, so opening a different document starts in online mode again even if
    // the previous one was switched to offline.
    var preferOfflineContent by remember(assetFileName) { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back arrow is the only navigation control on this screen; tapping it just calls
            // onBack and leaves all document state to the caller.
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier
                    .size(24.dp)
                    .clickable { onBack() },
                tint = textPrimary
            )
            // weight(1f) gives the title all width left after the 24dp icon, so long titles stay
            // inside the row.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Offline content is used in two cases: no online URL exists, or the user tapped the
        // offline button on the failure panel.
        if (onlineUrl != null && !preferOfflineContent) {
            OnlineLegalDocument(
                url = onlineUrl,
                onShowOffline = { preferOfflineContent = true }
            )
        } else {
            // The "try online" button appears only when there is an online copy to go back to;
            // tapping it rebuilds OnlineLegalDocument with fresh state.
            if (onlineUrl != null) {
                TextButton(onClick = { preferOfflineContent = false }) {
                    Text("尝试在线版本")
                }
            }
            OfflineLegalDocument(assetFileName = assetFileName)
        }
    }
}

@Composable
private fun OnlineLegalDocument(
    url: String,
    onShowOffline: () -> Unit
) {
    // Counter used only as a remember key. Retry raises it from 0 to 1, so loadFailed and
    // isLoading below are recreated as false and true. The else branch then builds a new WebView
    // whose factory loads the URL again.
    var reloadKey by remember(url) { mutableStateOf(0) }
    var loadFailed by remember(url, reloadKey) { mutableStateOf(false) }
    var isLoading by remember(url, reloadKey) { mutableStateOf(true) }

    Box(modifier = Modifier.fillMaxSize()) {
        if (loadFailed) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 40.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("暂时无法加载协议，请检查网络后重试", color = textSecondary)
                TextButton(onClick = { reloadKey += 1 }) {
                    Text("重试")
                }
                TextButton(onClick = onShowOffline) {
                    Text("查看离线版本")
                }
            }
        } else {
            AndroidView(
                factory = { viewContext ->
                    WebView(viewContext).apply {
                        // JavaScript, file access and content access are all turned off, so the
                        // page renders only as static markup.
                        settings.javaScriptEnabled = false
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        // Third-party cookies are refused for this WebView only, through the
                        // shared CookieManager.
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest
                            ): Boolean {
                                // Returning true cancels the navigation. Only a request whose
                                // string equals url loads, so tapping a link to any other address
                                // does nothing.
                                return request.url.toString() != url
                            }

                            override fun onPageFinished(view: WebView, loadedUrl: String) {
                                // Only the document's own URL clears the spinner; other finished
                                // loads leave isLoading unchanged.
                                if (loadedUrl == url) {
                                    isLoading = false
                                }
                            }

                            override fun onReceivedError(
                                view: WebView,
                                request: WebResourceRequest,
                                error: WebResourceError
                            ) {
                                // Failures of subresources such as images or styles are ignored;
                                // only the main document failing switches to the error panel.
                                if (request.isForMainFrame) {
                                    loadFailed = true
                                }
                            }

                            override fun onReceivedHttpError(
                                view: WebView,
                                request: WebResourceRequest,
                                response: WebResourceResponse
                            ) {
                                // Error status codes on the main document, for example 404 or 500,
                                // are treated the same as network failures.
                                if (request.isForMainFrame) {
                                    loadFailed = true
                                }
                            }

                            override fun onReceivedSslError(
                                view: WebView,
                                handler: SslErrorHandler,
                                error: SslError
                            ) {
                                // cancel() stops the load instead of proceeding past the
                                // certificate problem. Any SSL error marks the load failed,
                                // whatever frame it came from.
                                handler.cancel()
                                loadFailed = true
                            }
                        }
                        // The load starts once, when the factory creates the view; there is no
                        // update block that reloads it.
                        loadUrl(url)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { webView ->
                    webView.stopLoading()
                    webView.destroy()
                }
            )
            // The spinner is drawn over the WebView in the same Box and stays until onPageFinished
            // reports the exact url.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(32.dp),
                    color = primaryBlue
                )
            }
        }
    }
}

@Composable
private fun OfflineLegalDocument(assetFileName: String) {
    val context = LocalContext.current
    // null means the text has not arrived yet; content and loadFailed are both keyed on the file
    // name.
    var content by remember(assetFileName) { mutableStateOf<String?>(null) }
    var loadFailed by remember(assetFileName) { mutableStateOf(false) }

    // The effect is keyed on assetFileName, so a new name cancels any read still running and
    // starts another.
    LaunchedEffect(assetFileName) {
        try {
            // The read runs on the IO dispatcher, and the result is assigned after returning to
            // the effect's own context.
            content = withContext(Dispatchers.IO) {
                LegalDocuments.load(context, assetFileName)
            }
        } catch (error: IOException) {
            loadFailed = true
        }
    }

    when {
        // Branch order matters: loaded text wins, then the failure message, and otherwise the
        // spinner shows while the read is pending.
        content != null -> {
            // orEmpty() is needed because content is a delegated property, which Kotlin cannot
            // smart-cast to non-null after the check above.
            Text(
                text = content.orEmpty(),
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                color = textPrimary,
                fontSize = 14.sp,
                lineHeight = 22.sp
            )
        }
        loadFailed -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 48.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                // This failure screen has no retry; leaving and reopening the document, or
                // changing assetFileName, starts a new read.
                Text("离线内容加载失败", color = textSecondary, fontSize = 14.sp)
            }
        }
        else -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 48.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = primaryBlue,
                    strokeWidth = 3.dp
                )
            }
        }
    }
}
