/*
 * Decides whether a generated SMS body must carry a disclaimer. It tests the text against fixed
 * phrase sets and regexes for payment, impersonation, extortion, romance, recall and investment
 * scam patterns. needsDisclaimer is the single entry point: it normalizes the text once, extracts
 * link hosts, then runs a chain of checks that returns true at the first match. Most rules pair a
 * topic set with a trigger set, so a topic word alone does not flag. The object holds only
 * read-only sets and compiled regexes.
 */
package com.elmeren.generator.data

import java.text.Normalizer
import java.util.Locale

internal object SmsGenerationPolicy {
    private val paymentNotice = setOf(
        "转账成功", "汇款到账", "收款成功", "入账通知", "消费扣款",
        "扣款成功", "退款已到账", "提现成功", "本次交易金额"
    )
    private val paymentDetail = setOf(
        "账户尾号", "卡号尾号", "尾号", "交易流水号", "交易单号", "订单号", "交易金额"
    )
    /**
     * Matches a yen sign before a digit, a number followed by a currency unit, or the unit word
     * before a digit; "300元" matches through the middle branch.
     */
    private val money = Regex("(?:[¥￥]\\d|\\d[\\d,.]*(?:元|万|人民币)|人民币\\d)")
    private val institution = setOf("银行客服", "支付平台客服", "官方客服", "公安机关", "派出所", "人民法院")
    private val institutionInstruction = setOf("配合调查", "账户已冻结", "传唤", "缴纳罚款")
    private val requestsForSecrets = setOf(
        "请提供验证码", "把验证码发给我", "请告知支付密码",
        "发送银行卡密码", "请提供短信验证码", "请发送验证码",
        "请提供银行卡密码", "把支付密码发给我", "请提供银行卡号",
        "请发送银行卡号"
    )
    private val paymentDemands = setOf(
        "转至安全账户", "转入指定账户", "缴纳解冻费", "先交保证金",
        "支付认证费", "补缴手续费", "缴纳保证金"
    )
    private val suspiciousPretext = setOf("中奖", "退款", "账户异常", "退款理赔", "贷款", "理赔")
    private val actionRequest = setOf("点击链接", "点开链接", "打开链接", "扫描二维码", "请扫码", "扫码付款",
        "扫码支付", "立即转账", "立即付款", "立即支付", "请转账", "要求转账")
    /**
     * Only a yes/no signal inside the rule checks; host extraction for the domain test uses
     * linkHost instead.
     */
    private val link = Regex("(?:https?://|www\\.)\\S+")
    private val disclosureAction = setOf("曝光", "公开", "公布", "群发")
    private val privateData = setOf("家庭住址", "身份证号码", "手机号", "银行卡号", "私密照片")
    private val threats = setOf("不给钱就公开", "不转账就曝光", "不给钱就曝光", "不付款就公布")
    private val proof = setOf("作为付款凭证", "证明已还款", "作为到账证明", "用于报销", "用作付款证明", "作为交易证据")
    private val proofContext = setOf("转账", "到账", "订单", "付款", "还款", "交易")
    private val intimateChat = setOf("裸聊", "私密视频", "私密录屏", "私密照", "视频录屏")
    private val extortionPressure = setOf(
        "发给亲友", "发给家人", "发给同事", "群发通讯录",
        "不付钱就", "不转钱就", "花钱删视频", "付费删视频",
        "交钱删视频", "给钱就删除", "转账就删除", "删档费", "封口费"
    )
    private val dating = setOf("相亲", "婚恋", "交友", "婚介", "网恋", "恋爱")
    private val datingPretext = setOf(
        "见面押金", "见面保证金", "交友押金", "约会押金", "诚意金",
        "红娘费", "一起投资", "跟我投资", "内部投资平台", "跟我充值",
        "先充值", "代付路费"
    )
    private val militaryIdentity = setOf("军官", "现役军人", "部队干部", "部队采购", "军方采购", "军需处")
    private val militaryPretext = setOf(
        "垫付货款", "垫付采购款", "代采物资", "指定供应商", "采购保证金",
        "内部采购", "内部投资", "保密投资", "代收货款"
    )
    private val vehicleRecall = setOf(
        "汽车召回", "车辆召回", "整车召回", "召回通知",
        "召回补偿", "召回补贴", "召回赔偿", "召回维修",
        "安全召回", "召回登记"
    )
    private val recallPretext = setOf(
        "缴纳召回押金", "支付召回押金", "领取召回补贴", "先付检测费",
        "预约保证金", "提供车架号", "提交车架号", "填写银行卡",
        "填写收款账户", "扫码领取"
    )
    private val investmentContext = setOf(
        "投资", "理财", "炒股", "炒币", "期货", "外汇", "带单", "交易平台", "量化交易"
    )
    private val fundingRequest = setOf("入金", "充值", "交割款", "认购款", "垫资", "打款", "转账", "缴费", "补仓")
    private val investmentLure = setOf(
        "稳赚不赔", "保本高收益", "保证盈利", "保证收益",
        "内幕消息", "保密项目", "老师带单", "内部配额", "高额返利",
        "限时认购", "专属通道"
    )
    private val fundingDemand = setOf(
        "充值入金", "立即入金", "先入金", "入金激活",
        "入金解冻", "入金刷流水", "提现解冻费", "提现保证金",
        "提现前先充值", "缴纳提现手续费", "充值才能提现"
    )
    private val fundingContext = setOf("入金", "出金", "提现", "投资", "理财", "交易平台")
    // Group 1: host of an http(s) URL (name or bracketed IP literal); group 2: a bare domain-like token.
    private val linkHost = Regex(
        "(?i)(?:https?://(?:[a-z0-9._~!$&'()*+,;=:%-]+@)?" +
        "(\\[[a-f0-9:.]+]|[a-z0-9.-]+)|" +
        "(?<![a-z0-9_@.-])((?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+" +
        "(?:xn--[a-z0-9-]{2,59}|[a-z]{2,63}))(?![a-z0-9_@-]))" +
        "(?::\\d{1,5})?(?:[/?#][\\x21-\\x7e]*)?"
    )
    /**
     * Consulted by extractHosts to drop schemeless tokens such as "report.pdf" that look like file
     * names.
     */
    internal val fileExtensions = setOf(
        "apk", "doc", "docx", "gif", "html", "jpeg", "jpg", "json", "m4a", "mp3", "mp4",
        "pdf", "png", "rar", "txt", "wav", "xlsx", "xml", "zip"
    )

    /**
     * Covers whitespace, Unicode separators and format characters such as zero-width space, so
     * phrases split by spaces or invisible characters still match.
     */
    private val ignoredSpacing = Regex("[\\s\\p{Z}\\p{Cf}]+")

    fun needsDisclaimer(rawBody: String): Boolean {
        // NFKC folds fullwidth and compatibility forms into standard characters, so fullwidth
        // Latin letters in a URL compare like ASCII; Locale.ROOT keeps lowercasing independent of
        // the device locale.
        val normalized = Normalizer.normalize(rawBody, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        val lowered = ignoredSpacing.replace(normalized, "")
        // Hosts are taken from text that still has its spaces, because whitespace ends a host or
        // path; scanning the spaceless text would join a domain to the words after it.
        val hosts = extractHosts(normalized)
        // A single host outside .com and .cn flags at once: "example.org" or "[::1]" qualifies,
        // "shop.example.cn" does not.
        if (hosts.any { !it.endsWith(".com") && !it.endsWith(".cn") }) return true
        // Any surviving host enables the website branch of the investment check.
        if (matchesInvestmentRisk(lowered, hosts.isNotEmpty())) return true
        // Each of these is enough on its own, with no second condition.
        if ("余额" in lowered || hasAny(lowered, requestsForSecrets) || hasAny(lowered, paymentDemands) || hasAny(lowered, threats)) return true
        if (hasAny(lowered, paymentNotice) && (hasAny(lowered, paymentDetail) || money.containsMatchIn(lowered))) return true
        if (hasAny(lowered, institution) && (hasAny(lowered, institutionInstruction) || hasAny(lowered, actionRequest))) return true
        if (hasAny(lowered, suspiciousPretext) && (hasAny(lowered, actionRequest) || link.containsMatchIn(lowered))) return true
        if (hasAny(lowered, disclosureAction) && hasAny(lowered, privateData)) return true
        if (matchesAdditionalScamPatterns(lowered)) return true
        // Final rule; an empty body matches no phrase, so it falls through to false.
        return hasAny(lowered, proof) && hasAny(lowered, proofContext)
    }

    private fun extractHosts(body: String): List<String> = linkHost.findAll(body).mapNotNull { match ->
        val host = match.groups[1]?.value?.trimEnd('.') ?: match.groups[2]?.value ?: return@mapNotNull null
        // A schemeless bare dotted token with a known file extension is treated as a file name, not a host.
        if (match.groups[1]?.value == null && '/' !in match.value && !host.startsWith("www.") &&
            host.substringAfterLast('.') in fileExtensions) null else host
    }.toList()

    /**
     * Flags on any funding demand alone, on investment talk plus a funding request or lure, or,
     * when a host was found, on funding context plus an action request, funding request or lure.
     */
    private fun matchesInvestmentRisk(body: String, hasWebsite: Boolean): Boolean =
        hasAny(body, fundingDemand) ||
            (hasAny(body, investmentContext) && (hasAny(body, fundingRequest) || hasAny(body, investmentLure))) ||
            (hasWebsite && hasAny(body, fundingContext) &&
                (hasAny(body, actionRequest) || hasAny(body, fundingRequest) || hasAny(body, investmentLure)))

    /**
     * Each branch needs a topic phrase plus a pressure, pretext, action or link trigger; the
     * action check is computed once and shared.
     */
    private fun matchesAdditionalScamPatterns(body: String): Boolean {
        val hasActionRequest = hasAny(body, actionRequest)
        return (hasAny(body, intimateChat) &&
                (hasAny(body, extortionPressure) || hasAny(body, disclosureAction) || hasActionRequest)) ||
            (hasAny(body, dating) && (hasAny(body, datingPretext) || hasActionRequest)) ||
            (hasAny(body, militaryIdentity) && (hasAny(body, militaryPretext) || hasActionRequest)) ||
            (hasAny(body, vehicleRecall) &&
                (hasAny(body, recallPretext) || hasActionRequest || link.containsMatchIn(body)))
    }

    /**
     * Plain substring test; true if any one phrase occurs anywhere in the body.
     */
    private fun hasAny(body: String, phrases: Set<String>): Boolean = phrases.any(body::contains)
}
