/*
 * A function object that ignores its argument and always returns null.
 */
package com.elmeren.generator.ui.screens

internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
