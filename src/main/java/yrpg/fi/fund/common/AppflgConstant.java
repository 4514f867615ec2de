/*
 * Shared string constants: an application key and a seconds-precision date-time pattern.
 */
package yrpg.fi.fund.common;

public class AppflgConstant {

    public static final String KEY_APP_NAME = "fi-fund";
    public static final String FULL_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
}
