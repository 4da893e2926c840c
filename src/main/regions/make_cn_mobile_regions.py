#!/usr/bin/env python3
"""Writes ../assets/cn_mobile_regions.dat, the offline index that data/MobileNumberRegionIndex.kt reads.

Little-endian layout: a 36-byte header ("JPHN", u16 version 3, u16 0, i32 record count, i32 record
offset, i32 record bytes, i32 string table offset, i32 string table bytes, i32 region count, i32 0),
the 12-byte records sorted by prefix (i32 7-digit prefix, i32 region index, i16 carrier, i16 carrier
of a virtual operator's host), then per region two u16-length UTF-8 strings: province, city.
Carriers: 1 移动, 2 联通, 3 电信, 4 广电. Run: python3 make_cn_mobile_regions.py

Besides the heads written out below, it holds every head of data/CityData.kt, read from that file: a
city's own list gives that city (the first city listed wins a head two cities share), then a province
list gives the one city of the picker that uses it, or only the province. The carrier is the segment's.
"""
import os
import re
import struct

MOBILE, UNICOM, TELECOM = 1, 2, 3

# 7-digit number head: (province, city, carrier)
HEADS = {
    1380013: ("北京", "北京", MOBILE),
    1380100: ("北京", "北京", MOBILE),
    1391000: ("北京", "北京", MOBILE),
    1860110: ("北京", "北京", UNICOM),
    1891000: ("北京", "北京", TELECOM),
    1381600: ("上海", "上海", MOBILE),
    1391700: ("上海", "上海", MOBILE),
    1862100: ("上海", "上海", UNICOM),
    1891800: ("上海", "上海", TELECOM),
    1380200: ("广东", "广州", MOBILE),
}

# Public allocation of the mobile segments
CARRIERS = {
    **dict.fromkeys("134 135 136 137 138 139 147 150 151 152 157 158 159 172 178 182 183 184 187 188 195 197 198".split(), MOBILE),
    **dict.fromkeys("130 131 132 145 155 156 166 167 171 175 176 185 186 196".split(), UNICOM),
    **dict.fromkeys("133 149 153 173 177 180 181 189 190 191 193 199".split(), TELECOM),
}

# Provinces of the cities with their own head list that CityData's cityProvince leaves out
MORE_PROVINCES = {
    "河北": "邢台 张家口", "浙江": "嘉兴 台州 金华 湖州 舟山", "河南": "新乡 许昌 平顶山 商丘 信阳 周口 驻马店",
    "江西": "赣州 上饶 吉安 抚州 萍乡 新余 鹰潭", "安徽": "芜湖 宿州 铜陵 宣城 六安 池州",
    "福建": "莆田 三明 南平 宁德 龙岩", "辽宁": "丹东 辽阳 盘锦 铁岭 朝阳 葫芦岛", "云南": "大理", "广西": "北海",
    "黑龙江": "佳木斯", "山西": "临汾 运城", "内蒙古": "赤峰 鄂尔多斯", "贵州": "六盘水", "陕西": "延安 汉中 渭南",
    "新疆": "喀什地区 伊犁哈萨克自治州",
}


def city(name):
    return name.removesuffix("市")


def add_city_data_heads():
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "java", "com", "elmeren", "generator", "data", "CityData.kt")
    source = open(path, encoding="utf-8").read()

    def part(start, end):
        return source[source.index(start):source.index(end)]

    def head_lists(text):
        return {name: re.findall(r"\d{7}", heads) for name, heads in re.findall(r'"([^"]+)" to listOf\(([^)]*)\)', text)}

    by_province = head_lists(part("heads7ByProvince:", "defaultHeads7 ="))
    by_city = head_lists(part("heads7CityOverride:", "cityProvince:"))
    province_of = {city(name): province for name, province in re.findall(r'"([^"]+)" to "([^"]+)"', part("cityProvince:", "val cities"))}
    province_of.update({name: province for province, names in MORE_PROVINCES.items() for name in names.split()})
    picker = re.findall(r'"([^"]+)"', part("val cities: List", ").distinct()"))

    entries = [(heads, province_of[city(name)], city(name)) for name, heads in by_city.items()]
    for province, heads in by_province.items():
        users = [city(name) for name in picker if name not in by_city and province_of.get(city(name)) == province]
        entries.append((heads, province, users[0] if len(users) == 1 else province))
    for heads, province, name in entries:
        for head in heads:
            HEADS.setdefault(int(head), (province, name, CARRIERS[head[:3]]))


def build():
    regions = sorted({(province, city) for province, city, _ in HEADS.values()})
    table = b"".join(
        struct.pack("<H", len(part)) + part
        for region in regions for part in (text.encode("utf-8") for text in region)
    )
    records = b"".join(
        struct.pack("<iihh", prefix, regions.index((province, city)), carrier, 0)
        for prefix, (province, city, carrier) in sorted(HEADS.items())
    )
    header_bytes = 36
    strings_at = header_bytes + len(records)
    header = struct.pack("<4sHHiiiiiii", b"JPHN", 3, 0, len(HEADS), header_bytes, len(records),
                         strings_at, len(table), len(regions), 0)
    return header + records + table


if __name__ == "__main__":
    add_city_data_heads()
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "assets", "cn_mobile_regions.dat")
    with open(out, "wb") as file:
        file.write(build())
