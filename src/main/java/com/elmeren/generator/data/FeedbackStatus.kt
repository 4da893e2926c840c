/*
 * Holds one feedback state read from a JSON object: whether feedback exists, whether some is
 * pending, and which reply ids it covers.
 */
package com.elmeren.generator.data

import org.json.JSONObject

data class FeedbackStatus(
    val hasFeedback: Boolean,
    val hasPendingFeedback: Boolean,
    val replyIds: Set<String>,
) {
    companion object {
        /**
         * A missing key or a wrong type makes the get calls throw JSONException, and duplicate
         * reply ids collapse into one set entry.
         */
        fun from(value: JSONObject): FeedbackStatus {
            val replyIdsJson = value.getJSONArray("reply_ids")
            return FeedbackStatus(
                hasFeedback = value.getBoolean("has_feedback"),
                hasPendingFeedback = value.getBoolean("has_pending_feedback"),
                replyIds = List(replyIdsJson.length(), replyIdsJson::getString).toSet(),
            )
        }
    }
}
