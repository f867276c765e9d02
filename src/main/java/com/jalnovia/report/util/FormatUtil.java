/*
 * Converts between the "yyyy-MM-dd HH:mm" case time text, Date and the fields of DateTimeEntity.
 * It also checks mobile numbers and fills the upload limit resource strings. Each call builds its
 * own SimpleDateFormat with the China locale, so no formatter is shared between threads.
 */
package com.jalnovia.report.util;

import android.content.Context;

import com.jalnovia.report.R;
import com.jalnovia.report.bean.DateTimeEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Case times as "yyyy-MM-dd HH:mm", message times, the mobile number check and the upload limit
 * messages.
 */
public class FormatUtil {

    private static final String CASE_TIME = "yyyy-MM-dd HH:mm";

    /**
     * A mainland mobile number: 11 digits, 1 then 3 to 9.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static String getDateFormat() {
        return new SimpleDateFormat(CASE_TIME, Locale.CHINA).format(new Date());
    }

    public static String getDateFormatFromMillis(long millis) {
        // Unlike case times, this form keeps the seconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }

    /**
     * A string that is no case time gives the present time.
     */
    public static DateTimeEntity getDateTimeFromString(String text) {
        Calendar calendar = Calendar.getInstance();
        try {
            // parse(null) throws NullPointerException, so null lands in the same fallback as
            // unparsable text; text left over after a valid time is ignored by parse.
            calendar.setTime(new SimpleDateFormat(CASE_TIME, Locale.CHINA).parse(text));
        } catch (ParseException | NullPointerException e) {
            // the present time
        }
        // The month is Calendar's zero-based value: January is 0.
        return new DateTimeEntity(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public static String getStringDateFromDateTimeEntity(DateTimeEntity entity) {
        Calendar calendar = Calendar.getInstance();
        // The lenient Calendar rolls out-of-range fields over, so month 12 becomes January of the
        // next year; seconds are zeroed and are not formatted anyway.
        calendar.set(entity.getYear(), entity.getMonth(), entity.getDay(), entity.getHour(), entity.getMinute(), 0);
        return new SimpleDateFormat(CASE_TIME, Locale.CHINA).format(calendar.getTime());
    }

    public static boolean isMobileNO(String number) {
        // Null is rejected before matching; the pattern is anchored, so the whole string must be
        // the 11 digits.
        return number != null && MOBILE.matcher(number).matches();
    }

    public static String getMp4Limitation(Context context, int count) {
        // count fills the resource's format argument.
        return context.getString(R.string.mp4_4_upload_limitaion, count);
    }

    public static String getMp4SizeLimitation(Context context, int megabytes) {
        return context.getString(R.string.mp4_4_upload_size_limitaion, megabytes);
    }
}
