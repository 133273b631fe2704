/*
 * String helpers for empty checks, turning backslash-u escapes back into characters, and
 * formatting money amounts.
 */
package cn.bradavik.comm.tools;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * Matches a backslash, "u" and exactly four hex digits.
     */
    private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    /**
     * 判断字符串是否为null或""
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only strings count as not empty.
        return str == null || str.isEmpty();
    }

    /**
     * 将\\uXXXX形式的转义还原为对应字符, 其余文本保持不变
     */
    public static String ascii2native(String str) {
        // quoteReplacement is needed because a decoded backslash or dollar sign would otherwise be
        // read as replacement syntax. For example, escape 0041 yields "A".
        return UNICODE_ESCAPE.matcher(str).replaceAll(m ->
                Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
    }

    /**
     * 金额格式化: 保留两位小数并带千分位, 例如 1234567.8 转为 "1,234,567.80"
     */
    public static String formartAmountToStr(BigDecimal amount) {
        // Locale.ROOT keeps comma grouping and a dot decimal whatever the default locale;
        // BigDecimal values are rounded half-up to two places.
        return String.format(Locale.ROOT, "%,.2f", amount);
    }
}
