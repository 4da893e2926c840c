#!/usr/bin/env python3
"""Writes ../assets/cn_mobile_regions.dat, the offline index that data/MobileNumberRegionIndex.kt reads.

Little-endian layout: a 36-byte header ("JPHN", u16 version 3, u16 0, i32 record count, i32 record
offset, i32 record bytes, i32 string table offset, i32 string table bytes, i32 region count, i32 0),
the 12-byte records sorted by prefix (i32 7-digit prefix, i32 region index, i16 carrier, i16 carrier
of a virtual operator's host), then per region two u16-length UTF-8 strings: province, city.
Carriers: 1 移动, 2 联通, 3 电信, 4 广电. Run: python3 make_cn_mobile_regions.py
"""
import os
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
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "assets", "cn_mobile_regions.dat")
    with open(out, "wb") as file:
        file.write(build())
