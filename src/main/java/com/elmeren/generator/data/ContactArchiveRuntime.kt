/*
 * Shared lock and cache of current rows, plus keys for archive crypto.
 */
package com.elmeren.generator.data

object ContactArchiveRuntime {
    var current: List<ContactArchiveRow>? = null

    val keys = WrappedArchiveKeys(
        "contacts_wrapped_v1",
        "contacts_archive_wrapper_v1",
    )
}
