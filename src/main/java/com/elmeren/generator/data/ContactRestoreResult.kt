package com.elmeren.generator.data

data class ContactRestoreResult(
    val restored: List<ArchivedContact>,
    val skipped: List<ArchivedContact>,
    val failed: List<ArchivedContact>
) {
    /** Contacts are skipped because the device already has them. */
    val existing: List<ArchivedContact> get() = skipped

    val checked: Int get() = restored.size + skipped.size + failed.size

    // The archive keeps names, phones and emails only, so no restore uses, misses or leaves a photo.
    val imageUsed: List<String> get() = emptyList()
    val remoteUnhandled: List<String> get() = emptyList()
    val missingPhotos: List<String> get() = emptyList()
}
