/*
 * Formats dates to strings with a caller-supplied pattern.
 */
package cn.bradavik.comm.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * 按指定格式将日期转为字符串
     */
    public static String date2String(Date date, String pattern) {
        // A fresh formatter per call means no SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat(pattern).format(date);
    }
}
