/*
 * Lists the features identified for trials, giving each a fixed string code alongside its
 * constant.
 */
package com.elmeren.generator.ui.components

/** 试用功能标识：常量名的小写形式 */
enum class TrialFeature(val code: String) {
    CALL_GENERATE("call_generate"),
    SMS_GENERATE("sms_generate"),
    SMS_BACKUP("sms_backup"),
    SMS_RESTORE("sms_restore"),
    CONTACTS_BACKUP("contacts_backup"),
    CONTACTS_RESTORE("contacts_restore")
}
