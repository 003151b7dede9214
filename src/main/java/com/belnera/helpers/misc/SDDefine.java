package com.belnera.helpers.misc;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date formats the server reads and writes, in UTC.
 */
public class SDDefine {

    /**
     * ISO date and time with milliseconds, e.g. "2021-03-07T14:07:09.123".
     */
    public static DateFormat getServerFormat() {
        return utc("yyyy-MM-dd'T'HH:mm:ss.SSS");
    }

    /**
     * ISO date and time to the second, e.g. "2021-03-07T14:07:09".
     */
    public static DateFormat getSimpleServerFormat() {
        return utc("yyyy-MM-dd'T'HH:mm:ss");
    }

    private static DateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
