/*
 * An IOException carrying a numeric status, a code string and an optional retry delay in seconds.
 */
package com.elmeren.generator.data

import java.io.IOException

class BackendException(
    val status: Int,
    val code: String,
    message: String,
    val retryAfterSeconds: Int? = null
) : IOException(message)
