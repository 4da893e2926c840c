/*
 * Key function that returns null for every item it is given.
 */
package com.elmeren.generator.ui.screens

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
