package com.elmeren.generator.ui.screens

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.R
import com.elmeren.generator.data.LegalDocuments
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LegalDocumentScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The compose rule's host activity is not in the app's manifest: register it first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager)
                    .addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    @Test
    fun onlinePageFirstThenBundledTextWhenItFailsToLoad() {
        val document = LegalDocuments.PRIVACY_POLICY
        compose.setContent { LegalDocumentScreen(title = "隐私协议", assetFileName = document, onBack = {}) }
        compose.waitForIdle()
        val webView = compose.activity.window.decorView.webViews().single()
        assertEquals(compose.activity.getString(R.string.privacy_policy_h5_url), shadowOf(webView).lastLoadedUrl)

        // Robolectric's WebView loads nothing: report the load's outcome by hand. A failed image
        // leaves the page; a failed page offers the bundled copy.
        val client = shadowOf(webView).webViewClient
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        client.onReceivedHttpError(webView, request(webView.url, mainFrame = false), notFound)
        compose.onNodeWithText("查看离线版本").assertDoesNotExist()
        client.onReceivedHttpError(webView, request(webView.url, mainFrame = true), notFound)
        compose.onNodeWithText("查看离线版本").performClick()

        val text = LegalDocuments.load(compose.activity, document)
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("尝试在线版本").assertExists()
    }

    @Test
    fun documentWithoutOnlineCopyShowsTheBundledText() {
        val document = LegalDocuments.SDK_SHARING_INVENTORY
        compose.setContent { LegalDocumentScreen(title = "SDK 共享清单", assetFileName = document, onBack = {}) }
        val text = LegalDocuments.load(compose.activity, document)
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("尝试在线版本").assertDoesNotExist()
    }

    private fun View.webViews(): Sequence<WebView> = when (this) {
        is WebView -> sequenceOf(this)
        is ViewGroup -> (0 until childCount).asSequence().flatMap { getChildAt(it).webViews() }
        else -> emptySequence()
    }

    private fun request(url: String?, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
