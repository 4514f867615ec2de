// 替身：苍穹 kd.bos.dataentity.utils.StringUtils，插件只用 equals
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
