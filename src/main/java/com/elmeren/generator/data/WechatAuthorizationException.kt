/*
 * Authorization failure with a readable message, typed as IOException so that I/O handlers catch
 * it.
 */
package com.elmeren.generator.data

import java.io.IOException

class WechatAuthorizationException(message: String) : IOException(message)
