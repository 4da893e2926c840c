/*
 * Gives every item a null content type, so all items are treated alike.
 */
package com.elmeren.generator.ui.screens

internal object DefaultItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
