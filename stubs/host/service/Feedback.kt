/*
 * The service stand-in's feedback (https://service.example/v1/feedback): takes the app's multipart
 * feedback (text, up to 3 images, 1 video, 2 a day per account), lists the support replies and the
 * feedback status. Replies come only through the stub-only path POST /stub/feedback/replies
 * {"account_id", "text"}, which answers the account's latest feedback, for runs and tests.
 * Part of StubService.
 */
package service

import java.time.LocalDate
import org.json.JSONObject

object Feedback {
    const val DAILY_LIMIT = 2

    private class Reply(val id: String, val text: String)
    private class Entry(val id: String, val account: Account, val key: String?, val text: String, val images: Int, val video: Boolean) {
        val day: LocalDate = LocalDate.now()
        val replies = mutableListOf<Reply>()
    }
    private val entries = mutableListOf<Entry>()

    fun route(request: Request): JSONObject = when ("${request.method} ${request.path}") {
        "POST /v1/feedback" -> submit(Accounts.caller(request), request)
        "GET /v1/feedback" -> {
            val account = Accounts.caller(request)
            val replies = entries.filter { it.account === account }.flatMap { it.replies }
            JSONObject()
                .put("items", jsonArray(replies.map {
                    JSONObject().put("id", it.id).put("text", it.text).put("images", jsonArray(emptyList())).put("attachments_expired", false)
                }))
                .put("feedback_status", status(account))
        }
        "POST /stub/feedback/replies" -> {
            val accountId = request.text("account_id")
            val entry = entries.lastOrNull { it.account.id == accountId }
                ?: throw Refusal(404, "FEEDBACK_NOT_FOUND", "该账号没有反馈")
            val reply = Reply(Accounts.token(), request.text("text"))
            entry.replies += reply
            JSONObject().put("id", reply.id).put("feedback_id", entry.id)
        }
        else -> notFound(request)
    }

    fun status(account: Account): JSONObject {
        val own = entries.filter { it.account === account }
        return JSONObject()
            .put("has_feedback", own.isNotEmpty())
            .put("has_pending_feedback", own.any { it.replies.isEmpty() })
            .put("reply_ids", jsonArray(own.flatMap { entry -> entry.replies.map { it.id } }))
    }

    private fun submit(account: Account, request: Request): JSONObject {
        request.idempotencyKey?.let { key -> entries.find { it.account === account && it.key == key }?.let { return JSONObject().put("id", it.id) } }
        val parts = multipart(request)
        val text = parts.firstOrNull { it.first == "text" }?.second?.let { String(it) }?.takeIf { it.isNotBlank() }
            ?: throw Refusal(400, "INVALID_FIELD", "反馈内容为空")
        val images = parts.count { it.first == "images" }
        val videos = parts.count { it.first == "video" }
        if (text.codePointCount(0, text.length) > 1000 || images > 3 || videos > 1) throw Refusal(400, "INVALID_FIELD", "反馈内容超出限制")
        if (entries.count { it.account === account && it.day == LocalDate.now() } >= DAILY_LIMIT) {
            throw Refusal(429, "FEEDBACK_LIMIT", "今天已提交 $DAILY_LIMIT 次反馈")
        }
        val entry = Entry(Accounts.token(), account, request.idempotencyKey, text, images, videos == 1)
        entries += entry
        return JSONObject().put("id", entry.id)
    }

    /** The form's parts as (name, bytes). */
    private fun multipart(request: Request): List<Pair<String, ByteArray>> {
        val boundary = request.contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() }
            ?: throw Refusal(400, "INVALID_FIELD", "需要 multipart/form-data")
        // Latin-1 keeps one char per byte, so the parts can be cut as text and turned back into bytes.
        val body = String(request.bytes, Charsets.ISO_8859_1)
        return body.split("--$boundary").drop(1).filterNot { it.startsWith("--") }.mapNotNull { part ->
            val headers = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }
}
