/*
 * Static helpers shared across the app: request URLs, per-day history query strings, timestamp
 * reformatting for message lists, ages and labels, minute-of-day to clock-time conversion, and
 * thin wrappers over Android services (keyboard, geocoder, telephony, email, SMS and call
 * intents). The date methods mostly follow one pattern: parse with a UTC SimpleDateFormat and a
 * ParsePosition, which returns null instead of throwing on bad text, then format with an English
 * locale. The history and day-label builders walk the same span of days, from a start date through
 * today, emitting query strings and ordinal labels respectively. Video compression first renames
 * the picked file to drop spaces, then builds an FFmpeg argument string from the new path. The
 * class holds no state of its own; some methods read the application context and preferences
 * statically.
 */
package com.obmenia.lenzofleet.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.obmenia.lenzofleet.ObmeniaApplication;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.widget.imagechooser.api.ChosenVideo;
import com.obmenia.lenzofleet.widget.imagechooser.api.FileUtils;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ApiUtils {

    public static final String time_format = "HH:mm";
    public static final String to_time_format = "HH:mm";
    public static final String to_time_format_pm = "h:mm aa";

    /**
     * Timestamp pattern used for server dates; Z expects a numeric offset such as +0000.
     */
    public static final String date_format = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String date_format_small = "yyyy-MM-dd";

    public static final String ASSIGNEE = "assignee=";
    public static final String PROJECT  = "project=";
    public static final String DATE     = "date=";
    public static final String ZONE     = "z=";

    /**
     * Prefixes the configured base URL unless the text already starts with it, so passing an
     * already absolute URL back in does not double the prefix.
     */
    public static String getUrl(String url) {
        if (url != null && url.startsWith(PreferenceUtils.getBaseUrl())) {
            return url;
        } else {
            return PreferenceUtils.getBaseUrl() + url;
        }
    }

    private static Locale getLocale() {
        return Locale.ENGLISH;
    }

    public static String makeSignatureUTF_8(String string) {
        return string;
    }

    /**
     * Hashes the text with MD5 and renders the digest as lowercase hex; returns null if the MD5
     * algorithm is unavailable.
     */
    private static String md5(String string) {
        String temp = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            // getBytes() without a charset uses the platform default encoding, so non-ASCII input
            // hashes according to that default.
            md.update(string.getBytes());

            byte[] buffer = md.digest();

            int charLength = buffer.length;

            // Two hex characters per digest byte, so a 16-byte MD5 digest gives a 32-character
            // string.
            StringBuilder md5hash = new StringBuilder(charLength << 1);

            for (byte anBuffer : buffer) {
                // High nibble first, then low nibble; for example, byte 0x3A becomes "3a".
                md5hash.append(Character.forDigit((anBuffer & 0xf0) >> 4, 16));
                md5hash.append(Character.forDigit(anBuffer & 0x0f, 16));
            }

            temp = md5hash.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return temp;
    }

    /**
     * Devices without a phone radio report PHONE_TYPE_NONE and fall back to ANDROID_ID; all other
     * devices return the telephony device id.
     */
    public static String getDeviceID(Context context) {
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "";
        if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } else {
            deviceId = tManager.getDeviceId();
        }
        return deviceId;
    }

    /**
     * Concatenates the current epoch milliseconds with the device id and hashes the result, so
     * each call gives a different 32-character value.
     */
    public static String generateHashCode(Context context) {
        String timeStamp = String.valueOf(System.currentTimeMillis()) + getDeviceID(context);
        return md5(timeStamp);
    }

    /**
     * Null or empty input is returned unchanged; otherwise Base64.DEFAULT is used, which wraps
     * long output and ends it with a newline.
     */
    public static String encodeBase64(String sigBuilder) {
        String signature = sigBuilder;
        if (!TextUtils.isEmpty(sigBuilder)) {
            signature = Base64.encodeToString(sigBuilder.getBytes(), Base64.DEFAULT);
        }
        return signature;
    }

    /**
     * Hide keyboard from window.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is dismissed for the window that owns this view, so the view must be
        // attached to a window.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Show keyboard in window.
     */
    public static void showKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling this while the keyboard is already
        // showing can hide it.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Get address object with converted address to latitude or longitude,
     * means : encoding address
     */
    public static Address getLocationFromAddress(Context context, String strAddress) {

        Address address = null;
        Locale locale = new Locale("en");

        // Results are requested in English, whatever the device language.
        Geocoder coder = new Geocoder(context, locale);
        List<Address> addressList;

        try {
            // Asks for at most one match; no match or an IOException from the geocoder service
            // leaves the result null.
            addressList = coder.getFromLocationName(strAddress, 1);
            if (addressList.size() > 0)
                address = addressList.get(0);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return address;
    }


    /**
     * Parse a UTC date string and reformat it with the month-day-year format.
     */
    public static String stringToDate(String date) {
        // Converts a server timestamp into "MMM-dd-yyyy"; null input gives null.
        if (date == null) return null;

        ParsePosition position = new ParsePosition(0);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(date_format, getLocale());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parseDate = simpleDateFormat.parse(date, position);

        // The output formatter has no time zone set, so the date is shown in the device's default
        // zone, not in UTC.
        SimpleDateFormat sdf = new SimpleDateFormat(to_date_format, getLocale());
        return sdf.format(parseDate);
    }

    /**
     * Parse a UTC date string and reformat it as a 12-hour time.
     * @return time with AM or PM marker
     */
    public static String stringToAMPM(String date) {
        // Unlike the other converters, null input gives an empty string here, which lets callers
        // concatenate the result directly.
        if (date == null) return "";

        ParsePosition position = new ParsePosition(0);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(date_format, getLocale());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parseDate = simpleDateFormat.parse(date, position);

        SimpleDateFormat sdf = new SimpleDateFormat(to_time_format_pm, getLocale());
        return sdf.format(parseDate);
    }

    /**
     * Same conversion and output pattern as stringToAMPM, but null input gives null rather than an
     * empty string.
     */
    public static String stringToTime(String date) {
        if (date == null) return null;

        ParsePosition position = new ParsePosition(0);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(date_format, getLocale());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parseDate = simpleDateFormat.parse(date, position);

        SimpleDateFormat sdf = new SimpleDateFormat(to_time_format_pm, getLocale());
        return sdf.format(parseDate);
    }

    /**
     * Parses a full server timestamp as UTC; returns null when the text does not match, with no
     * exception.
     */
    private static Date getDate(String date) {
        ParsePosition position = new ParsePosition(0);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(date_format, getLocale());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return simpleDateFormat.parse(date, position);
    }

    /**
     * Parses "yyyy-MM-dd" as UTC. Only the leading part must match, so a full timestamp also
     * parses here, keeping just its date.
     */
    private static Date getSmallDate(String date) {
        ParsePosition position = new ParsePosition(0);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(date_format_small, getLocale());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return simpleDateFormat.parse(date, position);
    }

    public static final String to_date_format = "MMM-dd-yyyy";
    public static final String to_date_format_small = "MMM-dd";

    /**
     * Converts a server timestamp into a short "MMM-dd" label in the device zone.
     */
    private static String toSmallDate(String date) {
        if (date == null) return null;

        ParsePosition position = new ParsePosition(0);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(date_format, getLocale());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parseDate = simpleDateFormat.parse(date, position);

        SimpleDateFormat sdf = new SimpleDateFormat(to_date_format_small, getLocale());
        return sdf.format(parseDate);
    }

    public static final String to_message_info_date_format = "EEE, LLL dd, yyyy";

    /**
     * Produces a long label such as a weekday, month and year. The L pattern letter selects the
     * standalone month form.
     */
    private static String toMessageInfoDate(String date) {
        if (date == null) return null;

        ParsePosition position = new ParsePosition(0);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(date_format, getLocale());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parseDate = simpleDateFormat.parse(date, position);

        SimpleDateFormat sdf = new SimpleDateFormat(to_message_info_date_format, getLocale());
        return sdf.format(parseDate);
    }

    /**
     * Builds one query per day, from the given day through today, in the form
     * "assignee=D&project=P&date=yyyy-MM-dd&z=M". Months are compared with their years. An earlier
     * month gives the rest of that month, every day of the months between, then day 1 through
     * today. A later month or unparsable text gives an empty list.
     */
    public static List<String> getHistoryListParam(String date, int driver, int project) {
        List<String> history_list_param = new ArrayList<String>();

        // The start date is parsed twice, once to test it and once to use it; unparsable text
        // skips every branch and returns the empty list.
        if (getSmallDate(date) != null) {
            // The start day is read in UTC while today comes from the device's default zone.
            Calendar from_calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            from_calendar.setTime(getSmallDate(date));

            Calendar current_calendar = Calendar.getInstance();
            // Combining year and month into one counter makes December of year Y (Y*12+11) exactly
            // one less than January of Y+1 ((Y+1)*12+0).
            int from_month = from_calendar.get(Calendar.YEAR) * 12 + from_calendar.get(Calendar.MONTH);
            int current_month = current_calendar.get(Calendar.YEAR) * 12 + current_calendar.get(Calendar.MONTH);

            // Length of the start month, for example 29 for a leap-year February, which bounds the
            // first loop.
            int calendar_maximum = from_calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            if (from_month < current_month) {

                for (int i = from_calendar.get(Calendar.DAY_OF_MONTH); i <= calendar_maximum; i++) {
                    history_list_param.add(toHistoryParam(driver, project) + toDate(from_calendar.get(Calendar.YEAR), from_calendar.get(Calendar.MONTH), i) + toZone());
                }

                // Stepping the clone from day 1 stops month addition from clamping a day such as
                // the 31st into a shorter month and drifting.
                Calendar month_calendar = (Calendar) from_calendar.clone();
                month_calendar.set(Calendar.DAY_OF_MONTH, 1);
                // Covers only the whole months strictly between start and today; when they are
                // adjacent (difference 1), this loop does nothing.
                for (int m = from_month + 1; m < current_month; m++) {
                    month_calendar.add(Calendar.MONTH, 1);
                    for (int i = 1; i <= month_calendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                        history_list_param.add(toHistoryParam(driver, project) + toDate(month_calendar.get(Calendar.YEAR), month_calendar.get(Calendar.MONTH), i) + toZone());
                    }
                }

                for (int i = 1; i <= current_calendar.get(Calendar.DAY_OF_MONTH); i++) {
                    history_list_param.add(toHistoryParam(driver, project) + toDate(current_calendar.get(Calendar.YEAR), current_calendar.get(Calendar.MONTH), i) + toZone());
                }

            } else if (from_month == current_month) {

                // A start date equal to today yields exactly one entry.
                if (from_calendar.get(Calendar.DAY_OF_MONTH) == current_calendar.get(Calendar.DAY_OF_MONTH)) {
                    history_list_param.add(toHistoryParam(driver, project) + toDate(from_calendar.get(Calendar.YEAR), from_calendar.get(Calendar.MONTH), from_calendar.get(Calendar.DAY_OF_MONTH)) + toZone());
                } else {

                    for (int i = from_calendar.get(Calendar.DAY_OF_MONTH); i <= current_calendar.get(Calendar.DAY_OF_MONTH); i++) {
                        history_list_param.add(toHistoryParam(driver, project) + toDate(from_calendar.get(Calendar.YEAR), from_calendar.get(Calendar.MONTH), i) + toZone());
                    }
                }

            } else {
                // A start month after today's month returns an empty list.
                history_list_param = new ArrayList<String>();
            }
        }

        return history_list_param;

    }

    /**
     * Appends the device's raw UTC offset in minutes, for example "&z=330" for +05:30 or "&z=-300"
     * for -05:00.
     */
    private static String toZone() {
        return   "&" + "z=" + String.valueOf(getZoneInMinutes());
    }

    /**
     * For example, driver 7 and project 3 give "assignee=7&project=3".
     */
    private static String toHistoryParam(int driver, int project) {
        return  "assignee=" + String.valueOf(driver) + "&" + "project=" + String.valueOf(project);
    }

    /**
     * Left-pads values below 10 with one zero, for example 3 becomes "03"; 10 and above are
     * unchanged.
     */
    private static String correctDays(int day) {
        String correct_days = "";

        if (day < 10) {
            correct_days = "0" + String.valueOf(day);
        } else {
            correct_days = String.valueOf(day);
        }

        return correct_days;
    }

    /**
     * Calendar months are 0-based, so month + 1 is printed; toDate(Y, 0, 5) gives "&date=Y-01-05".
     */
    private static String toDate(int year, int month, int day) {
        return   "&" + "date=" + String.valueOf(year) + "-"
                + correctDays(month + 1) + "-" + correctDays(day);
    }

    /**
     * Walks the same span of days as getHistoryListParam but produces one display label per day
     * instead of a query string.
     */
    public static List<String> getDayFromToDay(String date) {
        List<String> date_list = new ArrayList<String>();

        if (getSmallDate(date) != null) {
            Calendar from_calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            from_calendar.setTime(getSmallDate(date));

            Calendar current_calendar = Calendar.getInstance();
            int from_month = from_calendar.get(Calendar.YEAR) * 12 + from_calendar.get(Calendar.MONTH);
            int current_month = current_calendar.get(Calendar.YEAR) * 12 + current_calendar.get(Calendar.MONTH);

            int calendar_maximum = from_calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            if (from_month < current_month) {

                for (int i = from_calendar.get(Calendar.DAY_OF_MONTH); i <= calendar_maximum; i++) {
                    date_list.add(createDayOfMonth(i, from_calendar.get(Calendar.MONTH)));
                }

                Calendar month_calendar = (Calendar) from_calendar.clone();
                month_calendar.set(Calendar.DAY_OF_MONTH, 1);
                for (int m = from_month + 1; m < current_month; m++) {
                    month_calendar.add(Calendar.MONTH, 1);
                    for (int i = 1; i <= month_calendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                        date_list.add(createDayOfMonth(i, month_calendar.get(Calendar.MONTH)));
                    }
                }

                for (int i = 1; i <= current_calendar.get(Calendar.DAY_OF_MONTH); i++) {
                    date_list.add(createDayOfMonth(i, current_calendar.get(Calendar.MONTH)));
                }

            } else if (from_month == current_month) {

                if (from_calendar.get(Calendar.DAY_OF_MONTH) == current_calendar.get(Calendar.DAY_OF_MONTH)) {
                    date_list.add(createDayOfMonth(from_calendar.get(Calendar.DAY_OF_MONTH), from_calendar.get(Calendar.MONTH)));
                } else {

                    for (int i = from_calendar.get(Calendar.DAY_OF_MONTH); i <= current_calendar.get(Calendar.DAY_OF_MONTH); i++) {
                        date_list.add(createDayOfMonth(i, from_calendar.get(Calendar.MONTH)));
                    }
                }

            } else {
                date_list = new ArrayList<String>();
            }
        }

        return date_list;
    }

    /**
     * Builds a label of the day number with its ordinal suffix, the some_thing_of string and the
     * month name, separated by double spaces.
     */
    private static String createDayOfMonth(int from_day, int month) {
        return String.valueOf(from_day) + configureDay(from_day) + "  "
                + ObmeniaApplication.getAppContext().getString(R.string.some_thing_of) + "  " + getMonthForInt(month);
    }

    /**
     * Maps a 0-based month index to its full name in the device's default locale; an index outside
     * 0..11 gives an empty string.
     */
    private static String getMonthForInt(int num) {
        String month = "";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11) {
            month = months[num];
        }
        return month;
    }

    /**
     * Picks the label by age: a timestamp from today shows the time, one from earlier this year
     * shows "MMM-dd", and an older one shows "MMM-dd-yyyy".
     */
    public static String getDateToMessages(String date) {
        String message_time = null;

        if (getDate(date) == null) {
            // Unparsable input returns the literal text "null", not a null reference.
            message_time = "null";
        } else {

            // The comparison calendars use the default zone, so "today" is judged in local time.
            Calendar from_calendar = Calendar.getInstance();
            from_calendar.setTime(getDate(date));

            Calendar current_date = Calendar.getInstance();

            if (from_calendar.get(Calendar.YEAR) == current_date.get(Calendar.YEAR)
                    && from_calendar.get(Calendar.DAY_OF_YEAR) == current_date.get(Calendar.DAY_OF_YEAR)) {
                message_time = stringToAMPM(date);
            } else if (from_calendar.get(Calendar.YEAR) == current_date.get(Calendar.YEAR)) {
                message_time = toSmallDate(date);
            } else {
                message_time = stringToDate(date);
            }
        }

        return message_time;
    }

    /**
     * Rounds odd values up to the next even number: 7 becomes 8, 8 stays 8, and -3 becomes -2.
     */
    public static int getFormattedToDivided(int value_from_server) {
        return (value_from_server % 2 != 0) ? (value_from_server + 1) : value_from_server;
    }

    /**
     * Joins the long date, the message_at string and the 12-hour time; unparsable input returns
     * the text "null".
     */
    public static String getDateToMessageInfo(String date) {
        String inbox_message_info = null;

        if (getDate(date) == null) {
            inbox_message_info = "null";
        } else {

            inbox_message_info = toMessageInfoDate(date) + " "
                    + ObmeniaApplication.getAppContext().getString(R.string.message_at) + " " + stringToAMPM(date);
        }

        return inbox_message_info;
    }

    /**
     * Gives the English ordinal suffix: 1, 21 and 31 take st; 2 and 22 take nd; 3 and 23 take rd;
     * every other day, including 11 to 13, takes th.
     */
    private static String configureDay(int day) {
        switch (day) {
            case 1:
            case 21:
            case 31:
                return ObmeniaApplication.getAppContext().getString(R.string.suffix_st);
            case 2:
            case 22:
                return ObmeniaApplication.getAppContext().getString(R.string.suffix_nd);
            case 3:
            case 23:
                return ObmeniaApplication.getAppContext().getString(R.string.suffix_rd);
            default:
                return ObmeniaApplication.getAppContext().getString(R.string.suffix_th);
        }

    }

    /**
     * Get String Age, return String like this (25)
     */
    public static String dateToAge(String date) {
        // Whole years: one less while this year's birthday is still to come. Null when unparsable.
        String age = null;

        if (getDate(date) == null) {
            age = null;
        } else {

            // The birth date is read in UTC, while the current date uses the default zone.
            Calendar b_day_calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            b_day_calendar.setTime(getDate(date));

            Calendar current_date = Calendar.getInstance();

            int b_day = b_day_calendar.get(Calendar.YEAR);
            int c_day = current_date.get(Calendar.YEAR);
            // && binds tighter than ||, so the year is decremented when the birthday month is
            // later, or when it is the same month and the day is later.
            if (current_date.get(Calendar.MONTH) < b_day_calendar.get(Calendar.MONTH)
                    || current_date.get(Calendar.MONTH) == b_day_calendar.get(Calendar.MONTH)
                    && current_date.get(Calendar.DAY_OF_MONTH) < b_day_calendar.get(Calendar.DAY_OF_MONTH)) {
                c_day--;
            }

            age = String.valueOf(c_day - b_day);

        }

        return age;
    }

    /**
     * Only the exact value "m" maps to male; any other value maps to female, and null throws
     * NullPointerException from equals.
     */
    public static String getNormalGender(String gender) {
        return (gender.equals("m")) ? ObmeniaApplication.getAppContext().getString(R.string.gender_male) :
                ObmeniaApplication.getAppContext().getString(R.string.gender_female);
    }

    /**
     * take String date and convert to small date with special format
     */
    public static String stringToSmallDate(String date) {
        // Reformats "yyyy-MM-dd" into "MMM-dd"; for example, month 03 day 07 becomes "Mar-07".
        if (date == null) return null;

        ParsePosition position = new ParsePosition(0);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(date_format_small, getLocale());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parseDate = simpleDateFormat.parse(date, position);

        SimpleDateFormat sdf = new SimpleDateFormat(to_date_format_small, getLocale());
        return sdf.format(parseDate);
    }

    /**
     * The raw offset excludes daylight saving; for example, 19800000 ms divides down to 330
     * minutes.
     */
    private static int getZoneInMinutes() {
        int GMT_OFFSET = TimeZone.getDefault().getRawOffset();
        return GMT_OFFSET / 1000 / 60;
    }

    /**
     * Treats the argument as UTC minutes of the day, shifts it by the whole-hour raw offset, and
     * formats it as a 12-hour time. Fractional-hour offsets are truncated.
     */
    public static String intToTime(int min_of_hours) {
        int GMT_HOUR_OFFSET = TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60;
        boolean is_pm = false;

        int hour_ = min_of_hours / 60;
        int minute_ = min_of_hours % 60;

        // Wraps the shifted hour into 0..23. With a +2 h offset, 1410 minutes (hour 23, minute 30)
        // becomes hour 1, giving "1:30 AM"; a sum of exactly 24 becomes 0.
        if (hour_ + GMT_HOUR_OFFSET > 0 && hour_ + GMT_HOUR_OFFSET != 0) {
            if (hour_+GMT_HOUR_OFFSET > 24) {
                hour_ = (hour_+GMT_HOUR_OFFSET) - 24;
            } else if (hour_+GMT_HOUR_OFFSET == 24) {
                hour_ = 0;
            } else {
                hour_ = hour_+GMT_HOUR_OFFSET;
            }
        } else if (hour_+GMT_HOUR_OFFSET < 0) {
            hour_ = (hour_+GMT_HOUR_OFFSET) + 24;
        } else if (hour_+GMT_HOUR_OFFSET == 0) {
            hour_ = hour_+GMT_HOUR_OFFSET;
        }

        // Hours 13–23 become 1–11 PM. Hour 12 stays 12 and is marked PM; hour 0 is 12 AM.
        if (hour_ > 12) {
            hour_ = hour_ - 12;
            is_pm = true;
        }

        if (hour_ == 12) {
            is_pm = true;
        }

        if (hour_ == 0) {
            hour_ = 12;
        }

        String working_hour = String.valueOf(hour_);
        String working_minute = null;

        // Minutes are padded to two digits, so 5 becomes "05".
        if (minute_ < 10) {
            working_minute = "0" + String.valueOf(minute_);
        } else {
            working_minute = String.valueOf(minute_);
        }

        return working_hour + ":" + working_minute + ((is_pm == true) ? " PM" : " AM");
    }

    /**
     * Builds today's calendar for these minutes, adds the zone offset in effect at that instant
     * (daylight saving included), and formats it as "h:mm aa" in the default locale. Any exception
     * gives an empty string.
     */
    public static String getDateCurrentTimeZone(int timestamp) {
        String time_ = "";

        try{
            Calendar calendar = intoTime(timestamp);
            TimeZone tz = TimeZone.getDefault();
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa");
            Date currenTimeZone = calendar.getTime();
            time_ = sdf.format(currenTimeZone);
        }catch (Exception e) {
        }

        return time_;
    }

    /**
     * Same shift as getDateCurrentTimeZone but returns the calendar itself, or null when an
     * exception occurs.
     */
    public static Calendar getCalendarCurrentTimeZone(int timestamp) {
        Calendar calendar = null;

        try{
            calendar = intoTime(timestamp);
            TimeZone tz = TimeZone.getDefault();
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
        }catch (Exception e) {
            calendar = null;
        }

        return calendar;
    }

    /**
     * Convert minutes of the day into a calendar set to that hour and minute today.
     */
    public static Calendar intoTime(int minutes) {
        int GMT_HOUR_OFFSET = TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60;

        // Splits minutes into hour and minute; seconds and milliseconds keep the values of the
        // current moment.
        int hour_ = minutes / 60;
        int minute_ = minutes % 60;

        // Hours past 23 wrap around, for example 1500 minutes gives hour 1 and minute 0.
        if (hour_ > 23) {
            hour_ = hour_ % 24;
        }

        // Sets the clock time on today's date in the default zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

        calendar.set(Calendar.HOUR_OF_DAY, hour_);
        calendar.set(Calendar.MINUTE, minute_);

        // Returns a new calendar for the same instant, built in the default zone and locale.
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(calendar.getTimeInMillis());

        return calendar1;
    }

    /**
     * Adds the raw zone offset in minutes, for example 600 plus 120 for +02:00 gives 720.
     */
    public static long getEndTime(int minutes) {
        int zone_in_minute = TimeZone.getDefault().getRawOffset() / 1000 / 60;
        return (long) zone_in_minute + minutes;
    }

    private static Date cvtToGmt(Date date)
    {
        TimeZone tz = TimeZone.getDefault();
        Date ret = new Date( date.getTime() - tz.getRawOffset() );

        // if we are now in DST, back off by the delta.  Note that we are checking the GMT date, this is the KEY.
        if ( tz.inDaylightTime( ret ))
        {
            Date dstDate = new Date( ret.getTime() - tz.getDSTSavings() );

            // check to make sure we have not crossed back into standard time
            if ( tz.inDaylightTime( dstDate ))
            {
                ret = dstDate;
            }
        }
        return ret;
    }

    public static String dateToString(Date now_date) {
        return null;
    }

    /**
     * Checks whether the legacy allowed-providers setting contains "gps".
     */
    public static boolean isGPSOn() {
        return Settings.Secure.getString(ObmeniaApplication.getAppContext().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps");
    }

    /**
     * Joins the non-null feature name, locality, admin area and country with ", "; a missing
     * country leaves a trailing ", ".
     */
    public static String getAddressTitle(Address address){
        String complete_name = "";
        complete_name+= (address.getFeatureName() != null) ? address.getFeatureName() + ", " : "";
        complete_name+= (address.getLocality() != null) ? address.getLocality() + ", " : "";
        complete_name+= (address.getAdminArea() != null) ? address.getAdminArea() + ", " : "";
        complete_name+= (address.getCountryName() != null) ? address.getCountryName() : "";

        return complete_name;
    }

    /**
     * Opens an email composer addressed to one recipient with the given subject and body.
     */
    public static void sendFeed(String to, String mes, String mSubject, Activity activity) {
        String[] TO = {to};
        Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, mes);

        // If no activity can handle the intent, the exception is caught and a toast shows the
        // feed_back_error string.
        try {
            activity.startActivity(emailIntent);
        } catch (Exception e) {
            Toast.makeText(ObmeniaApplication.getAppContext(),
                    ObmeniaApplication.getAppContext().getString(R.string.feed_back_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a messaging app for the number; exceptions from startActivity are not caught here.
     */
    public static void sendSMS(Context context, String phoneNo) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:"+phoneNo));
        context.startActivity(sendIntent);
    }

    /**
     * ACTION_CALL dials immediately and needs the CALL_PHONE permission; a failure propagates to
     * the caller.
     */
    public static void callToPhone(Context context, String phoneNo) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNo));
        context.startActivity(intent);
    }

    /***
     * Rename Selected File Path
     *
     * @param file_path
     * @return the renamed path, the original path if renaming failed, or null if the file does not exist
     */
    public static String getRenamedFileName(String file_path) {
        File file = new File(file_path);
        String renamed_file_name = null;
        if (file.exists()) {
            renamed_file_name = getFormattedFilePath(file_path);
            // The target is the same path with underscores in place of spaces, so a path without
            // spaces is renamed onto itself.
            boolean file_renamed = file.renameTo(new File(renamed_file_name));
            if (!file_renamed) {
                renamed_file_name = file_path;
            }
        }
        return renamed_file_name;
    }

    /***
     * Replace spaces in a file path with underscores.
     */
    private static String getFormattedFilePath(String file_path) {
        // Only literal spaces are replaced; other whitespace stays.
        return file_path.replaceAll(" ", "_");
    }

    /**
     * Returns null when the source file does not exist; otherwise it updates cachedVideo's paths
     * and returns the FFmpeg arguments.
     */
    public static String getFFmpegCompressCommands(ChosenVideo cachedVideo) {
        String video_compress_command = null;
        // The spaces are removed first because the command is a single space-separated string with
        // unquoted paths.
        String path_Original = getRenamedFileName(cachedVideo.getVideoFilePath());
        if (!TextUtils.isEmpty(path_Original)) {
            cachedVideo.setVideoFilePath(path_Original);
            String path_chosenVideo = cachedVideo.getVideoFilePath();
            String path_outVideo = getFormattedFilePath("compressed_video");
            cachedVideo.setOutVideoFileName(path_outVideo);
            // Output goes to the Obmenia directory as compressed_video with the source's extension.
            // The full path is stored back on cachedVideo.
            path_outVideo = FileUtils.getDirectory("Obmenia") + File.separator + cachedVideo.getOutVideoFileName() + '.'
                    + FileUtils.getFileExtension(path_chosenVideo);
            cachedVideo.setOutVideoFileName(path_outVideo);
            int crf = 26;
            Log.d("VIDEO_COMPRESSOR",
                    " Upload_Fragment crf :" + crf);
            // The cast applies before the division, so a start of 12500 ms gives "12".
            String videoIpStart = String
                    .valueOf((int) cachedVideo.getVideoStart() / 1000);
            String videoIpDuration = String.valueOf((int) cachedVideo
                    .getVideoDuration());
            String videoSize = cachedVideo.getVideoWidth() + "x"
                    + cachedVideo.getVideoHeight();
            // The -y flag overwrites an existing output. The clip is cut from the start for the
            // duration, encoded with x264 at CRF 26 and AAC stereo 44.1 kHz audio, and scaled to
            // the source size with a fixed 16:9 aspect.
            video_compress_command = "-y  -ss " + videoIpStart + " -i "
                    + path_chosenVideo + " -t " + videoIpDuration
                    + " -strict -2 -vcodec libx264 -preset ultrafast -crf "
                    + crf + " -acodec aac -ar 44100 -ac 2 -b:a 96k " + "-s " + videoSize + " -aspect " + 16 + ":" + 9 + " " + path_outVideo;

            Log.d("VIDEO_COMPRESSOR",
                    " Upload_Fragment cmd :" + video_compress_command);
        }
        return video_compress_command;
    }
}
