package com.wellevel.mxp.module.pushnotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps for the push feedback data.
 */
public final class MPushUtil {

    private MPushUtil() {
    }

    /** The current time as yyyyMMddhhmmss, with the hour on the 12-hour clock. */
    public static String getCurTime() {
        // hh runs 01–12 with no AM/PM marker: 13:05:09 and 01:05:09 both end in "010509".
        // Locale.ENGLISH keeps the digits ASCII on any device locale.
        return new SimpleDateFormat("yyyyMMddhhmmss", Locale.ENGLISH).format(new Date());
    }

    /** The current time as yyyyMMddHHmmss, with the hour on the 24-hour clock. */
    public static String getCurTime24Hour() {
        // A new format per call, because SimpleDateFormat must not be shared across threads.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());
    }
}
