// 替身：苍穹轻分析的 com.kingdee.bos.qing.util.DateUtils，插件只用 getStrToDate
package com.kingdee.bos.qing.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static Date getStrToDate(String pattern, String text) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
