/*
 * Builds random Chinese-style names by joining one surname with one or two given-name entries,
 * drawn from Kotlin's default random source.
 */
package com.elmeren.generator.data

import kotlin.random.Random

object RandomNameData {

    private val surnames = listOf("王", "李", "张", "刘", "陈", "杨", "黄", "赵", "周", "吴", "徐", "孙", "马", "朱", "胡", "郭", "何", "高", "林", "罗", "郑", "梁", "谢", "宋", "唐", "许", "韩", "冯", "邓", "曹", "彭", "曾", "肖", "田", "董", "袁", "潘", "于", "蒋", "蔡", "余", "杜", "叶", "程", "苏", "魏", "吕", "丁", "任", "沈", "姚", "卢", "姜", "崔", "钟", "谭", "陆", "汪", "范", "金", "石", "廖", "贾", "夏", "韦", "付", "方", "白", "邹", "孟", "熊", "秦", "邱", "江", "尹", "薛", "闫", "段", "雷", "侯", "龙", "史", "陶", "黎", "贺", "顾", "毛", "郝", "龚", "邵", "万", "钱", "严", "覃", "武", "戴", "莫", "孔", "向", "汤")

    /**
     * Entries that appear twice in this list are twice as likely to be picked. One entry has two
     * characters, so a generated name can run longer than three characters.
     */
    private val givenNames = listOf("伟", "芳", "娜", "敏", "静", "丽", "强", "磊", "军", "洋", "勇", "艳", "杰", "娟", "涛", "明", "超", "秀", "英", "华", "慧", "巧", "美", "婷", "雪", "琳", "萍", "红", "玲", "春", "晶", "星", "晨", "阳", "月", "枝", "树", "娥", "媚", "心", "聪", "楠", "娟", "换", "超", "晶", "星", "燕", "令狐", "冯", "建", "志", "峰", "宇", "飞", "鑫", "波", "斌", "辉", "刚", "平", "桂", "霞", "云", "萍", "燕", "玲", "莉", "倩", "婷")

    fun randomName(): String {
        val surname = surnames.random()
        val given = givenNames.random()
        // Half of all names get a second given-name entry, e.g. 王 + 伟 or 王 + 伟 + 芳. The two
        // entries are drawn independently and can be the same.
        val second = if (Random.nextBoolean()) givenNames.random() else ""
        return "$surname$given$second"
    }
}
