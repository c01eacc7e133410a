/*
 * Turns a string into pinyin by replacing each Chinese character with its first lowercase,
 * toneless reading, written with v for ü, while keeping every other character as it is.
 */
package com.lorvezo.vpn.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class PinyinUtil {

    public static String getPinyin(String src) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        for (char c : src.toCharArray()) {
            String[] arr = null;
            try {
                arr = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception e) {
                LogUtil.e(e);
            }
            // A character with no reading, or whose conversion throws, is appended unchanged. A
            // character with several readings keeps only its first, so A中 becomes Azhong. src must
            // not be null.
            sb.append(arr != null && arr.length > 0 ? arr[0] : String.valueOf(c));
        }
        return sb.toString();
    }
}
