/*
 * Gives each permission or system-role request a title and a user-facing explanation; several
 * constants share a title and differ only in the explanation, which names the feature needing the
 * access and often what still works after cancelling.
 */
package com.elmeren.generator.ui.components

enum class PermissionPurpose(
    val title: String,
    val explanation: String
) {
    /**
     * PHONE_STATE and SMS_PHONE_STATE share a title; the explanation says whether the chosen SIM
     * tags generated call records or SMS records.
     */
    PHONE_STATE(
        title = "电话卡状态权限",
        explanation = "用于识别本机的可用 SIM 卡，并将生成的通话记录关联到你选的卡。你也可以取消并使用默认卡。"
    ),
    SMS_PHONE_STATE(
        title = "电话卡状态权限",
        explanation = "用于识别手机的卡1、卡2，并把生成的短信记录关联到你选的卡。取消后可以使用默认卡。"
    ),
    READ_CONTACTS(
        title = "读取通讯录权限",
        explanation = "用于显示本机通讯录，让你勾选要导入的姓名和号码。取消后可以返回手动输入。"
    ),
    WRITE_CONTACTS(
        title = "写入通讯录权限",
        explanation = "启用「同时加入通讯录」后，生成记录时会把你填写的姓名和号码新增到本机通讯录。取消后可关闭这项设置再生成。"
    ),
    READ_CALL_HISTORY(
        title = "读取通话记录权限",
        explanation = "用于显示这台手机的来电、去电和未接记录，并在本机统计次数和时长。通话记录不会上传。"
    ),
    DELETE_CALL_HISTORY(
        title = "写入通话记录权限",
        explanation = "用于删除你刚确认的号码在手机系统中的通话记录。选择仅在本应用隐藏时，无需此权限。"
    ),
    READ_SMS_BACKUP(
        title = "读取短信权限",
        explanation = "用于预览和导入你手机上的短信，并在还原前检查哪些短信已存在。短信只保存在本机，且会加密。"
    ),
    /**
     * Both role entries ask to become the default SMS app for a while; import and restore each
     * give their own reason.
     */
    SMS_IMPORT_ROLE(
        title = "临时设为默认短信应用",
        explanation = "部分手机要求默认短信应用才能读取短信。导入后请恢复原短信应用；切换期间可能无法正常接收彩信。"
    ),
    SMS_RESTORE_ROLE(
        title = "临时设为默认短信应用",
        explanation = "Android 只允许默认短信应用写入收件箱和发件箱。还原后请恢复原短信应用；切换期间可能无法正常接收彩信。"
    ),
    /**
     * The three contact-archive entries split access by stage: reading for import, reading to find
     * duplicates before restore, and writing only contacts not yet present.
     */
    IMPORT_CONTACT_ARCHIVE(
        title = "读取通讯录权限",
        explanation = "用于读取本机联系人姓名、电话号码和电子邮箱，导入时不会修改通讯录。这些数据仅加密保存在本机，不会上传。"
    ),
    CHECK_CONTACT_ARCHIVE(
        title = "读取通讯录权限",
        explanation = "还原前用于检查系统通讯录里是否已有相同号码或邮箱，避免重复写入。通讯录信息不会上传。"
    ),
    RESTORE_CONTACT_ARCHIVE(
        title = "写入通讯录权限",
        explanation = "只用于把你确认还原、且手机里尚未存在的联系人新增到系统通讯录。不会覆盖或删除已有联系人。"
    ),
    MICROPHONE(
        title = "麦克风权限",
        explanation = "用于录制你主动开始的一段声音，录音保存在本机。取消后仍可使用已有的录音。"
    ),
    RECORDING_SOURCE(
        title = "读取所选录音",
        explanation = "系统会打开文件选择器。应用会读取你选中的音频或视频，以便试听和提取声音。"
    ),
    /**
     * The combined recording entries describe two steps: file access first, then the microphone or
     * the file picker.
     */
    RECORDING_MICROPHONE_AND_DIRECTORY(
        title = "录音与文件访问权限",
        explanation = "请先按系统提示开启文件访问，用于把录音写入系统通话录音目录。返回后请允许麦克风访问，授权完成后会开始录音。"
    ),
    RECORDING_FILE_AND_DIRECTORY(
        title = "录音文件访问权限",
        explanation = "请先按系统提示开启文件访问，用于把所选录音写入系统通话录音目录。授权后会打开文件选择器。"
    ),
    RECORDING_DIRECTORY(
        title = "文件访问权限",
        explanation = "用于把你选中的录音写入手机厂商的系统通话录音目录。取消后仍可生成不带录音的通话记录。"
    )
}
