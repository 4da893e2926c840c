package com.elmeren.generator.data

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

private const val FEEDBACK_CHECK_INTERVAL = 300000L

class FeedbackInbox(
    context: Context,
    account: String,
    private val token: String,
    private val repository: FeedbackRepository,
) {
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences = context.getSharedPreferences("feedback_inbox", Context.MODE_PRIVATE)
    private val knownKey = "known_$account"
    private val readKey = "read_$account"
    private var knownIds = preferences.getStringSet(knownKey, emptySet()).orEmpty().toSet()
    private var readIds = preferences.getStringSet(readKey, emptySet()).orEmpty().toSet()
    private val refreshLock = Mutex()
    private val mutableState = MutableStateFlow(
        FeedbackInboxState(
            unreadIds = knownIds - readIds,
            hasKnownReplies = knownIds.isNotEmpty(),
        ),
    )
    private var lastListLoaded: Long? = null
    private var lastListRequest: Long? = null
    private var hasPendingFeedback = false
    private var lastStatusRequest = SystemClock.elapsedRealtime()
    val state: StateFlow<FeedbackInboxState> = mutableState.asStateFlow()
    var hasStartupStatus = false
        private set

    fun isConfigured(): Boolean = repository.isConfigured()

    private val isCurrentAccount: Boolean
        get() = BackendApi.session(appContext) == token

    fun applyStartupStatus(value: JSONObject) {
        if (hasStartupStatus) return
        val status = FeedbackStatus.from(value)
        lastStatusRequest = SystemClock.elapsedRealtime()
        updateStatus(status)
    }

    suspend fun submitted() {
        refreshLock.withLock {
            if (!isCurrentAccount) return@withLock
            if (!hasPendingFeedback) lastStatusRequest = SystemClock.elapsedRealtime()
            hasStartupStatus = true
            hasPendingFeedback = true
            publishStatus()
        }
    }

    suspend fun pollWhileForeground() {
        state
            .map { it.shouldCheckForReply }
            .distinctUntilChanged()
            .collectLatest { checkForReply ->
                if (!checkForReply) return@collectLatest
                while (isCurrentAccount) {
                    delay((lastStatusRequest + FEEDBACK_CHECK_INTERVAL - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
                    refreshLock.withLock {
                        if (!state.value.shouldCheckForReply || !isCurrentAccount) return@collectLatest
                        val current = SystemClock.elapsedRealtime()
                        if (current - lastStatusRequest < FEEDBACK_CHECK_INTERVAL) return@withLock
                        lastStatusRequest = current
                        try {
                            val raw = BackendApi.call("GET", "/feedback/status", token = token)
                            if (isCurrentAccount) updateStatus(FeedbackStatus.from(raw))
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                        }
                    }
                }
            }
    }

    suspend fun refresh(manual: Boolean = false) {
        if (!isConfigured()) return
        refreshLock.withLock {
            if (!isCurrentAccount) return@withLock
            val current = SystemClock.elapsedRealtime()
            if (!manual) {
                if (knownIds.isEmpty()) return@withLock
                val loadedAt = lastListLoaded
                if (loadedAt != null && current - loadedAt < FEEDBACK_CHECK_INTERVAL &&
                    state.value.replies.map { it.id }.toSet() == knownIds
                ) return@withLock
            }
            val lastRequest = lastListRequest
            if (manual && lastRequest != null && current - lastRequest < 5_000) return@withLock
            lastListRequest = current
            mutableState.value = mutableState.value.copy(loading = true, failed = false)
            try {
                val snapshot = repository.replies(token)
                if (isCurrentAccount) {
                    lastListLoaded = SystemClock.elapsedRealtime()
                    lastStatusRequest = maxOf(lastStatusRequest, current)
                    snapshot.status?.let { updateStatus(it, snapshot.replies) } ?: updateStatus(
                        FeedbackStatus(
                            hasFeedback = true,
                            hasPendingFeedback = hasPendingFeedback,
                            replyIds = snapshot.replies.map { it.id }.toSet(),
                        ),
                        snapshot.replies,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutableState.value = mutableState.value.copy(failed = true)
            } finally {
                mutableState.value = mutableState.value.copy(loading = false)
            }
        }
    }

    fun markRead(visibleIds: Set<String>) {
        val newlyRead = visibleIds intersect mutableState.value.unreadIds
        if (newlyRead.isEmpty()) return
        readIds += newlyRead
        preferences.edit().putStringSet(readKey, readIds).apply()
        publishStatus()
    }

    private fun updateStatus(
        status: FeedbackStatus,
        replies: List<FeedbackReply> = state.value.replies,
    ) {
        hasStartupStatus = true
        hasPendingFeedback = status.hasFeedback && status.hasPendingFeedback
        knownIds = status.replyIds
        preferences.edit().putStringSet(knownKey, knownIds).apply()
        publishStatus(replies)
    }

    private fun publishStatus(replies: List<FeedbackReply> = state.value.replies) {
        val unread = knownIds - readIds
        mutableState.value = mutableState.value.copy(
            replies = replies.filter { it.id in knownIds },
            unreadIds = unread,
            hasKnownReplies = knownIds.isNotEmpty(),
            shouldCheckForReply = hasPendingFeedback && unread.isEmpty(),
        )
    }
}
