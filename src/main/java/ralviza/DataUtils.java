/*
 * Static helpers that convert JSON with Gson, load shared typefaces, format dates against cached
 * day boundaries, read device flags and version strings from LightProvider, check permissions,
 * pick advice text and look up the user's country from a location. Each date formatting method
 * first calls refreshDateCache, which rebuilds the locale-bound formats and the today, yesterday
 * and year boundaries under one lock; the method then compares the timestamp against those cached
 * millis. Country lookup runs in a fixed order: locateCountry starts a thread with its own looper,
 * findLastLocation returns a cached fix or registers the shared listener, resolveCountry queries a
 * web service with rotating keys, and matchCountry stores the code in countryName and posts it on
 * the bus. Typefaces, the time zone cache and countryName are process-wide and reused across
 * calls.
 */
package ralviza;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.activity.BrowserActivity;
import com.evdenor.light.activity.fragment.NewFragmentActivity;
import com.evdenor.light.activity.home.ContinuesHRDetailActivity;
import com.evdenor.light.activity.home.MonthReportActivity;
import com.evdenor.light.activity.home.MonthReportActivityV2;
import com.evdenor.light.activity.home.WeekReportActivity;
import com.evdenor.light.activity.home.WeekReportActivityV2;
import com.evdenor.light.activity.set.NewUserHelpActivity;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class DataUtils {
    /**
     * yearStartOld holds midnight of the day before yesterday and yearStart holds midnight on
     * January 1 of the current year; both are set by refreshDateCache and read by the date
     * formatting branches.
     */
    private static long yearStartOld;
    private static long yearStart;

    /**
     * Location state shared between the worker thread started by locateCountry and the listener
     * callbacks; countryName also acts as the result cache, so once it is set locateCountry posts
     * it without locating again.
     */
    private static LocationManager locationManager;
    private static LocationListener locationListener;
    private static String countryName;
    /**
     * Volatile so that the worker thread's reset to false is seen by later locateCountry calls
     * made on other threads.
     */
    private static volatile boolean locating;

    /**
     * Created lazily in getTypeface and getDinBoldTypeface under the DataUtils.class monitor;
     * volatile lets the unsynchronized null check see a fully published Typeface.
     */
    private static volatile Typeface typefaceRegular, typefaceBold, typefaceDinBold;
    private static Locale cachedLocale;
    /**
     * Locale-bound patterns read from string resources. refreshDateCache rebuilds the whole set
     * whenever the configured locale differs from cachedLocale, and it tests formatToday alone to
     * decide whether the set exists.
     */
    private static SimpleDateFormat formatToday, formatTomorrow, formatYesterday, formatBeforeYesterday, formatThisYear, formatLastYear, formatOtherYear,
            formatTodayPlain, formatYesterdayPlain, formatBeforeYesterdayPlain, formatYesterdayNight, formatMonthDay, formatYearMonthDay;
    /**
     * Millisecond day boundaries in the default time zone. tomorrowStart also marks staleness:
     * refreshDateCache recomputes all of them once the clock reaches it or falls before
     * todayStart.
     */
    private static long tomorrowStart, todayStart, yesterdayStart;
    /**
     * SimpleDateFormat keeps mutable state while formatting or parsing, so each shared instance is
     * used only inside a block synchronized on itself. Locale.ENGLISH keeps the digits ASCII
     * whatever the device language is.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH),
            millisFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH),
            shortDateTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Maps a signed quarter-hour offset to its GMT time zone; it is touched only under its own
     * monitor because SparseArray is not thread-safe.
     */
    private static final SparseArray<TimeZone> timeZoneCache = new SparseArray<>();
    /**
     * jsonMapperNulls writes null fields as explicit JSON nulls and does all the parsing;
     * jsonMapper leaves null fields out, which gives shorter output.
     */
    private static final Gson jsonMapperNulls = new GsonBuilder().serializeNulls().create(), jsonMapper = new GsonBuilder().create();

    /**
     * Serializes with explicit nulls, so a null field appears as "name":null. The Type argument
     * keeps generic element types such as List<Foo>, which getClass would lose.
     */
    public static String toJson(Object obj, Type type) {
        return jsonMapperNulls.toJson(obj, type);
    }

    /**
     * Same as toJson, except that fields holding null are omitted from the output.
     */
    public static String toJsonPlain(Object obj, Type type) {
        return jsonMapper.toJson(obj, type);
    }

    /**
     * Any failure, whether malformed JSON or a type mismatch, yields null instead of an exception,
     * so callers must null-check. The unchecked cast holds because Gson builds an instance of the
     * requested Type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonType(String content, Type type) {
        try {
            return (T) jsonMapperNulls.fromJson(content, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Never returns null when the class has a no-argument constructor, because a failed or null
     * parse falls back to an empty instance built by fromJsonOrCreate.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        return fromJsonOrCreate(json, clazz, false);
    }

    /**
     * Parse errors are swallowed and treated like a null result, which Gson also returns for null
     * or empty input. With allowNull true that null is returned. Otherwise an instance is built
     * through the declared no-argument constructor, made accessible so that private constructors
     * work too. If no such constructor exists or it throws, the stack trace and an error log are
     * written and null is returned anyway.
     */
    public static <T> T fromJsonOrCreate(String json, Class<T> clazz, boolean allowNull) {
        T result = null;
        try {
            result = jsonMapperNulls.fromJson(json, clazz);
        } catch (Exception e) {
        }
        if (result == null && !allowNull) { // create empty object when unmarshalling fails
            try {
                Constructor<T> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                result = constructor.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result == null) {
                Log.e("DataUtils.fromJson", clazz.getSimpleName() + " null");
            }
        }
        return result;
    }

    public static void applyBoldFont(View view) {
        applyFont(view, true);
    }

    /**
     * Views that are not TextViews are ignored. The NORMAL style also clears any synthetic bold or
     * skew, so boldness comes only from the chosen font file.
     */
    public static void applyFont(View view, boolean bold) {
        if (view instanceof TextView)
            ((TextView) view).setTypeface(getTypeface(bold), Typeface.NORMAL);
    }

    public static void applyFontToPaint(Paint paint) {
        applyFontToPaintStyled(paint, false);
    }

    /**
     * Anti-aliasing is switched on together with the font so that custom-drawn text is smoothed;
     * the paint is changed in place.
     */
    public static void applyFontToPaintStyled(Paint paint, boolean bold) {
        paint.setTypeface(getTypeface(bold));
        paint.setAntiAlias(true);
    }

    /**
     * Double-checked lazy load of both weights from the app assets on first use. typefaceBold is
     * written before typefaceRegular, and only typefaceRegular is tested, so because of the
     * volatile write order a thread that sees it non-null also sees the bold face.
     */
    public static Typeface getTypeface(boolean bold) {
        if (typefaceRegular == null) synchronized (DataUtils.class) {
            if (typefaceRegular == null) {
                AssetManager assets = LightApplication.getInstance().getAssets();
                typefaceBold = Typeface.createFromAsset(assets, "fonts/Quicksand-Bold.otf");
                typefaceRegular = Typeface.createFromAsset(assets, "fonts/Quicksand.otf");
            }
        }
        return bold ? typefaceBold : typefaceRegular;
    }

    /**
     * Age-predicted maximum of 220 minus age. With no user, getAge falls back to 20, which gives
     * 200; a user aged 40 gives 180.
     */
    public static int getMaxHeartRate() {
        return 220 - getUserAge();
    }

    /**
     * Reloads the user when the application holds none. The result can still be null, and getAge
     * handles that case with its default.
     */
    public static UserModel getCurrentUser() {
        UserModel userModel = LightApplication.getInstance().getUserModel();
        if (userModel == null) {
            userModel = LightApplication.getInstance().reloadUser();
            if (userModel != null) {
                Log.e("loadUser", "user is null");
            }
        }
        return userModel;
    }

    public static int getUserAge() {
        return getAge(getCurrentUser(), 0);
    }

    /**
     * Age is the reference year minus the stored birth year, with no month or day adjustment, and
     * it is never below 7. The reference is the current time unless jetlag is positive, in which
     * case jetlag is read as epoch millis. A null user gives 20.
     */
    public static int getAge(UserModel user, long jetlag) {
        int age = 20;
        if (user != null) {
            Calendar now = Calendar.getInstance();
            if (jetlag > 0)
                now.setTimeInMillis(jetlag);
            age = Math.max(7, now.get(Calendar.YEAR) - user.getYear());
        }
        return age;
    }

    /**
     * Keeps only the low 8 bits and left-pads with zeros to exactly eight digits. For example, 5
     * gives "00000101", and both -1 and 255 give "11111111".
     */
    public static String toByteBinary(int data) {
        String str = Integer.toBinaryString(data & 0xff);
        return String.format("%8s", str).replace(' ', '0');
    }

    /**
     * The raw offset leaves out daylight saving. The divisor is 900,000 ms, so UTC+5:30 gives
     * 19,800,000 / 900,000 = 22 and UTC-8 gives -32; getTimeZoneByOffset turns such a value back
     * into a zone.
     */
    public static int getTimeZoneOffsetQuarters() {
        // raw offset from UTC in quarters of an hour
        return TimeZone.getDefault().getRawOffset() / (3600 * 1000 / 4);
    }

    /**
     * The argument is read as epoch millis. From 18:00 onward the calendar moves to the next day
     * and keeps its time, so 19:30 on the 3rd is shown as the 4th while 17:59 stays on the 3rd.
     */
    public static Calendar getDisplayCalendar(long timeOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeOffset);
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 18)
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar;
    }

    /**
     * 22 gives hour 22/4 = 5 and minute (22%4)*15 = 30, which builds "GMT+05:30". An unsigned 248
     * first becomes -8, so it is 2 hours west and builds "GMT-02:00".
     */
    public static TimeZone getTimeZoneByOffset(int timeZoneValue) {
        if (timeZoneValue > 127) // treat the value as a signed byte
            timeZoneValue -= 256;
        TimeZone tz;
        synchronized (timeZoneCache) {
            tz = timeZoneCache.get(timeZoneValue);
        }
        // On a cache miss the zone is built and stored under the lock. Two threads that miss
        // together may both build the zone; the second put only replaces an equal entry.
        if (tz == null) synchronized (timeZoneCache) {
            boolean negative = timeZoneValue < 0;
            int absValue = Math.abs(timeZoneValue);
            int hour = absValue / 4;
            int min = (absValue % 4) * 15;
            tz = TimeZone.getTimeZone(String.format(Locale.ENGLISH, "GMT%1$s%2$02d:%3$02d", negative ? "-" : "+", hour, min));
            timeZoneCache.put(timeZoneValue, tz);
        }
        return tz;
    }

    /**
     * Guards the whole check-and-rebuild of the date format cache and the day boundaries inside
     * refreshDateCache.
     */
    private static final Object lock = new Object();

    /**
     * Each date formatting method calls this first so that the cache follows locale changes and
     * midnight rollovers. The locale is compared by reference, so a new Locale object from a
     * configuration change triggers a full rebuild, and zeroing tomorrowStart forces the
     * boundaries to be recomputed as well.
     */
    private static void refreshDateCache(Context context) {
        synchronized (lock) {
            Locale newlocale = context.getResources().getConfiguration().locale;
            if (newlocale != cachedLocale) {
                // clear the cache
                cachedLocale = newlocale;
                formatToday = null;
                tomorrowStart = 0;
            }
            if (formatToday == null) {
                // init the cache
                formatToday = new SimpleDateFormat(context.getString(R.string.dateformat_kkmm_today), newlocale);
                formatTomorrow = new SimpleDateFormat(context.getString(R.string.dateformat_kkmm_tomorrow), newlocale);
                formatYesterday = new SimpleDateFormat(context.getString(R.string.dateformat_kkmm_yesterday), newlocale);
                formatBeforeYesterday = new SimpleDateFormat(context.getString(R.string.dateformat_kkmm_before_yesterday), newlocale);
                formatThisYear = new SimpleDateFormat(context.getString(R.string.dateformat_kkmm_this_year), newlocale);
                formatLastYear = new SimpleDateFormat(context.getString(R.string.dateformat_kkmm_last_year), newlocale);
                formatOtherYear = new SimpleDateFormat(context.getString(R.string.dateformat_kkmm_other), newlocale);
                formatTodayPlain = new SimpleDateFormat(context.getString(R.string.dateformat_today), newlocale);
                formatYesterdayPlain = new SimpleDateFormat(context.getString(R.string.dateformat_yesterday), newlocale);
                formatBeforeYesterdayPlain = new SimpleDateFormat(context.getString(R.string.dateformat_before_yesterday), newlocale);
                formatYesterdayNight = new SimpleDateFormat(context.getString(R.string.dateformat_yesterday_night), newlocale);
                formatMonthDay = new SimpleDateFormat(context.getString(R.string.dateformat_mmdd), newlocale);
                formatYearMonthDay = new SimpleDateFormat(context.getString(R.string.dateformat_yymmdd), newlocale);
            }
            // Boundaries are recomputed when now has passed tomorrowStart or lies before
            // todayStart, which also covers a clock set back. Each day is taken as exactly
            // DateUtils.DAY_IN_MILLIS (86,400,000 ms) counted from local midnight.
            long now = System.currentTimeMillis();
            if (now >= tomorrowStart || now < todayStart) {
                Calendar calendar = Calendar.getInstance();
                clearTimeOfDay(calendar);
                todayStart = calendar.getTimeInMillis();
                yesterdayStart = todayStart - DateUtils.DAY_IN_MILLIS;
                yearStartOld = yesterdayStart - DateUtils.DAY_IN_MILLIS;
                tomorrowStart = todayStart + DateUtils.DAY_IN_MILLIS;
                // The calendar still holds today's midnight, so moving it to January 1 gives
                // midnight at the start of the current year.
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                yearStart = calendar.getTimeInMillis();
            }
        }
    }

    /**
     * The range is half-open: exactly midnight today counts, midnight tomorrow does not.
     */
    public static boolean isToday(Context context, long timestamp) {
        refreshDateCache(context);
        return timestamp >= todayStart && timestamp < tomorrowStart;
    }

    /**
     * Branches are tested in order, and each range is half-open: the day after today, today,
     * yesterday, the day before yesterday, then anything from yearStart up to yearStart plus 365
     * days (31,536,000,000 ms). Everything else, earlier or later, uses the last-year pattern. For
     * example, a timestamp two hours before today's midnight matches the yesterday branch.
     */
    public static String formatRelativeDate(Context context, long timestamp) {
        refreshDateCache(context);
        if (timestamp >= tomorrowStart && timestamp < tomorrowStart + DateUtils.DAY_IN_MILLIS) {
            return formatTomorrow.format(new Date(timestamp));
        } else if (timestamp >= todayStart && timestamp < tomorrowStart) {
            return formatToday.format(new Date(timestamp));
        } else if (timestamp >= yesterdayStart && timestamp < todayStart) {
            return formatYesterday.format(new Date(timestamp));
        } else if (timestamp >= yearStartOld && timestamp < yesterdayStart) {
            return formatBeforeYesterday.format(new Date(timestamp));
        } else if (timestamp >= yearStart && timestamp < yearStart + 31536000000L) {
            return formatThisYear.format(new Date(timestamp));
        } else
            return formatLastYear.format(new Date(timestamp));
    }

    /**
     * Uses the same ranges as formatRelativeDate but has no tomorrow branch and uses date-only
     * patterns. todayStart plus one day equals tomorrowStart, so the first test matches isToday.
     * Later times that fall within 365 days of yearStart use the month-day pattern.
     */
    public static String formatShortDate(Context context, long timestamp) {
        refreshDateCache(context);
        if (timestamp >= todayStart && timestamp < todayStart + DateUtils.DAY_IN_MILLIS) {
            return formatTodayPlain.format(new Date(timestamp));
        } else if (timestamp >= yesterdayStart && timestamp < todayStart) {
            return formatYesterdayPlain.format(new Date(timestamp));
        } else if (timestamp >= yearStartOld && timestamp < yesterdayStart) {
            return formatBeforeYesterdayPlain.format(new Date(timestamp));
        } else if (timestamp >= yearStart && timestamp < yearStart + 31536000000L) {
            return formatMonthDay.format(new Date(timestamp));
        } else
            return formatYearMonthDay.format(new Date(timestamp));
    }

    /**
     * Uses the same boundaries as formatShortDate but reads the ui_ patterns. It builds five new
     * SimpleDateFormat objects on every call instead of caching them, so these instances are never
     * shared between threads.
     */
    public static String formatUiDate(Context context, long timestamp) {
        refreshDateCache(context);
        Locale locale = context.getResources().getConfiguration().locale;

        SimpleDateFormat format1 = new SimpleDateFormat(context.getString(R.string.ui_dateformat_today), locale);
        SimpleDateFormat format2 = new SimpleDateFormat(context.getString(R.string.ui_dateformat_yesterday), locale);
        SimpleDateFormat format3 = new SimpleDateFormat(context.getString(R.string.ui_dateformat_before_yesterday), locale);
        SimpleDateFormat format6 = new SimpleDateFormat(context.getString(R.string.ui_dateformat_mmdd), locale);
        SimpleDateFormat format7 = new SimpleDateFormat(context.getString(R.string.ui_dateformat_yymmdd), locale);

        if (timestamp >= todayStart && timestamp < todayStart + DateUtils.DAY_IN_MILLIS) {
            return format1.format(new Date(timestamp));
        } else if (timestamp >= yesterdayStart && timestamp < todayStart) {
            return format2.format(new Date(timestamp));
        } else if (timestamp >= yearStartOld && timestamp < yesterdayStart) {
            return format3.format(new Date(timestamp));
        } else if (timestamp >= yearStart && timestamp < yearStart + 31536000000L) {
            return format6.format(new Date(timestamp));
        } else
            return format7.format(new Date(timestamp));
    }

    /**
     * Produces an eight-digit yyyyMMdd key in the default time zone; parseDayMillis turns it back
     * into millis.
     */
    public static String formatDay(long millis) {
        synchronized (dayFormat) {
            return dayFormat.format(new Date(millis));
        }
    }

    public static String formatDayOf(Calendar calendar) {
        return formatDay(calendar.getTimeInMillis());
    }

    /**
     * Takes the result of parseDayMillis as it is, so unparsable text gives a calendar set to the
     * epoch.
     */
    public static Calendar parseCalendar(String str) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(parseDayMillis(str));
        return c;
    }

    /**
     * The text is read as local midnight of that day. Unparsable text returns 0, so callers cannot
     * tell a failure from a real value of 0.
     */
    public static long parseDayMillis(String str) {
        try {
            synchronized (dayFormat) {
                return dayFormat.parse(str).getTime();
            }
        } catch (ParseException ex) {
            return 0;
        }
    }

    /**
     * Seventeen digits running from year down to milliseconds, so the strings sort in time order
     * as text.
     */
    public static String formatDateTime(long millis) {
        synchronized (millisFormat) {
            return millisFormat.format(new Date(millis));
        }
    }

    /**
     * DateFormat.format accepts a Number and treats it as epoch millis, so the long needs no Date
     * wrapper; the output has no year.
     */
    public static String formatShortDateTime(long millis) {
        synchronized (shortDateTimeFormat) {
            return shortDateTimeFormat.format(millis);
        }
    }

    /**
     * Returns midnight of the Sunday just before the Monday that starts the week holding the date.
     * Sunday is counted as 8 so that it belongs to the week of the Monday before it. A Wednesday
     * (4) goes back 3 days to Sunday, a Monday (2) goes back 1 day, and a Sunday goes back 7 days
     * to the previous Sunday. The input calendar is cloned and left unchanged.
     */
    public static Calendar getWeekStart(Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();
        clearTimeOfDay(c);
        int day = c.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY) // make Sunday 8 for counting back
            day = 8;
        c.add(Calendar.DAY_OF_MONTH, -day + 1);
        return c;
    }

    /**
     * Gives midnight on the first of the same month, set on a clone.
     */
    public static Calendar getMonthStart(Calendar calendar) {
            Calendar c = (Calendar) calendar.clone();
            clearTimeOfDay(c);
            c.set(Calendar.DAY_OF_MONTH, 1);
        return c;
    }

    /**
     * Sundays are first moved back seven days, then DAY_OF_WEEK is set to Monday. Calendar
     * resolves that Monday within the week defined by its first-day-of-week setting, so the result
     * depends on that setting. With a Sunday-first week, a Sunday lands on the Monday six days
     * earlier and a Wednesday on the Monday two days earlier.
     */
    public static Calendar getMondayOfWeek(Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();
        clearTimeOfDay(c);
        if (c.get(Calendar.DAY_OF_WEEK) < Calendar.MONDAY)
            c.add(Calendar.DAY_OF_WEEK, -7);
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return c;
    }

    /**
     * Hours use a 24-hour clock and are zero-padded in the default time zone, so 7:05 in the
     * evening gives "19:05".
     */
    public static String formatTimeOfDayMillis(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return formatTimeOfDay(c);
    }

    public static String formatTimeOfDay(Calendar calendar) {
        return String.format(Locale.getDefault(), "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Changes the passed calendar in place and leaves the date fields alone, so the result is
     * local midnight of the same day.
     */
    public static void clearTimeOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * The separator comes from the comma string resource, so it can differ per language. Callers
     * pass comma=false for the first item to avoid a leading separator.
     */
    public static void appendWithComma(StringBuilder sb, String value, boolean comma) {
        if (comma) {
            sb.append(LightApplication.getInstance().getString(R.string.comma));
        }
        sb.append(value);
    }

    /**
     * Splits a millisecond duration into whole hours, minutes and seconds and drops the leftover
     * milliseconds, so 3,725,000 ms gives [1, 2, 5]. Hours do not wrap at 24, and a negative input
     * gives negative parts, for example [-1, -2, -5].
     */
    public static int[] splitHms(long diff) {
        int[] result = new int[3];
        //hour
        result[0] = (int) (diff / (1000l * 60 * 60));
        //minute
        result[1] = (int) ((diff % (1000l * 60 * 60)) / (1000l * 60));
        //sec
        result[2] = (int) ((diff % (1000l * 60 * 60)) % (1000l * 60) / 1000);
        return result;
    }

    /**
     * Reads back the single string stored by writeDeviceInfo in the private file device.z, using
     * the length-prefixed modified UTF-8 format of DataOutputStream. A missing or unreadable file
     * returns "" rather than null.
     */
    public static String readDeviceInfo() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(LightApplication.getInstance().openFileInput("device.z"));
            return dis.readUTF();
        } catch (IOException e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * MODE_PRIVATE replaces any earlier contents, so only the latest value is kept. Failures are
     * printed and otherwise ignored.
     */
    public static void writeDeviceInfo(String mac) {
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(LightApplication.getInstance().openFileOutput("device.z", Context.MODE_PRIVATE));
            dos.writeUTF(mac);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * MATCH_DEFAULT_ONLY limits the check to activities that accept CATEGORY_DEFAULT, which are
     * the ones startActivity can launch for an implicit intent.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    /**
     * Returns null instead of an intent that no installed activity can handle, so callers can skip
     * startActivity and avoid ActivityNotFoundException.
     */
    public static Intent buildViewIntent(Context context, String url) {
        String uri = url;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return !isIntentResolvable(context, intent) ? null : intent;
    }

    public static Intent buildBrowserIntent(Context context, String title, String url) {
        Intent intent = new Intent(context.getApplicationContext(), BrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return intent;
    }

    /**
     * Differs from buildBrowserIntent only by the added "extra.from" extra.
     */
    public static Intent buildBrowserIntentFromHulk(Context context, String title, String url) {
        Intent intent = new Intent(context.getApplicationContext(), BrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("extra.from", "from_hulk");
        return intent;
    }

    /**
     * Requires a network that is connected, not merely connecting. With wifiOnly, an active
     * network of another type, such as mobile data, counts as unavailable. getActiveNetworkInfo
     * returns null when there is no default network, which gives false.
     */
    public static boolean isNetworkAvailable(boolean wifiOnly) {
        ConnectivityManager cm =
                (ConnectivityManager) LightApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected() && (!wifiOnly || activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Fills a new array from a fresh java.util.Random. A size of 0 gives an empty array, and a
     * negative size throws NegativeArraySizeException.
     */
    public static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        return bytes;
    }

    /**
     * Sends a home list row to its screen according to the row's type. Tab screens receive the row
     * wrapped in a one-element list along with a tab key, while the report and detail screens
     * receive the row itself. Several types share a key, and a type with no case, such as 4 or 11,
     * does nothing.
     */
    public static void startActivityForItem(Navigator navigator, HomeSubDataModel row) {
        ArrayList<Object> data = new ArrayList<>();
        data.add(row);

        switch (row.getType()) {
            case 1:
                navigator.openWithAnim(NewUserHelpActivity.class, true);
                break;
            case 2:
                navigator.openWithAnim(NewUserHelpActivity.class, true);
                break;
            //心率章节
            case 3:
                navigator.openTab(NewFragmentActivity.class, "heart_rate", data);
                break;
            //血压诊断章节
            case 5:
                navigator.openTab(NewFragmentActivity.class, "blood_pressure", data);
                break;
            //呼吸率章节
            case 6:
                navigator.openTab(NewFragmentActivity.class, "respiration_rate", data);
                break;
            //运动章节
            case 7:
                navigator.openTab(NewFragmentActivity.class, "sport", data);
                break;
            //睡眠诊断章节
            case 8:
                navigator.openTab(NewFragmentActivity.class, "sleep", data);
                break;
            //身心状态章节
            case 9:
                navigator.openTab(NewFragmentActivity.class, "body_state", data);
                break;
            //身体状况测试
            case 10:
                navigator.openTab(NewFragmentActivity.class, "body_state", data);
                break;
            //周报子项
            case 12:
                navigator.openWithData(WeekReportActivity.class, row, true);
                break;
            //月报子项
            case 13:
                navigator.openWithData(MonthReportActivity.class, row, true);
                break;
            //血压章节
            case 14:
            case 15:
                navigator.openTab(NewFragmentActivity.class, "measure", data);
                break;
            //心率章节
            case 16:
                navigator.openTab(NewFragmentActivity.class, "heart_rate", data);
                break;
            //血压诊断章节
            case 17:
                navigator.openTab(NewFragmentActivity.class, "blood_pressure", data);
                break;
            //呼吸率章节
            case 18:
                navigator.openTab(NewFragmentActivity.class, "respiration_rate", data);
                break;
            //连续心率
            case 19:
                navigator.openWithData(ContinuesHRDetailActivity.class, row, true);
                break;
            //周报子项
            case 20:
                navigator.openWithData(WeekReportActivityV2.class, row, true);
                break;
            //月报子项
            case 21:
                navigator.openWithData(MonthReportActivityV2.class, row, true);
                break;
            //情绪状态
            case 22:
                navigator.openTab(NewFragmentActivity.class, "body_state", data);
                break;
            //匿名看心率
            case 25:
                navigator.openTab(NewFragmentActivity.class, "guest_measure", data);
                break;
        }
    }

    /**
     * Inputs shorter than three characters are rejected before matching. Otherwise the whole
     * sequence, not just a part of it, must match the platform e-mail pattern.
     */
    public static boolean isValidEmail(CharSequence charSequence) {
        if (charSequence == null || charSequence.length() < 3)
            return false;
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(charSequence);
        return matcher.matches();
    }

    /**
     * The CRC is computed as a side effect of reading through CheckedInputStream, so the empty
     * loop just drains the file in 4 KB chunks. A real CRC lies between 0 and 2^32-1, so -1 can
     * only mean a missing or unreadable file.
     */
    public static long crc32OfFile(String path) {
        FileInputStream inputStream = null;
        CheckedInputStream checkedInputStream = null;
        CRC32 myCrc = null;
        try {
            inputStream = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
        myCrc = new CRC32();
        checkedInputStream = new CheckedInputStream(inputStream, myCrc);
        byte[] buffer = new byte[1024 * 4];
        try {
            while (checkedInputStream.read(buffer) != -1) {

            }
            inputStream.close();
            checkedInputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            try {
                checkedInputStream.close();
            } catch (IOException ignored) {
            }
            return -1;
        }
        return myCrc.getValue();
    }

    /**
     * Converts density-independent pixels to pixels using the display density. At density 2.0, 16
     * dp gives 32.0 px, and the result is not rounded.
     */
    public static float dpToPx(Context context, float value) {
        float valueToDp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()
        );

        return valueToDp;
    }

    /**
     * The static ViewConfiguration values need no Context and are fixed defaults, not values
     * scaled for the current display.
     */
    public static int getMinFlingVelocity() {
        return ViewConfiguration.getMinimumFlingVelocity();
    }

    public static int getMaxFlingVelocity() {
        return ViewConfiguration.getMaximumFlingVelocity();
    }

    /**
     * Returns the language alone, or the language and country joined by "_". English with country
     * US gives "en_US", and plain French gives "fr".
     */
    public static String localeToCode(Locale locale) {
        String code = locale.getLanguage();
        if (!locale.getCountry().isEmpty()) {
            code += "_" + locale.getCountry();
        }
        return code;
    }

    /**
     * Each country_code entry holds a name and a dial code separated by "|", which is escaped
     * because split takes a regex. The dial code is parsed and looked up in the mapping to fill
     * countryCode. A non-numeric dial code uses key -1, and a code missing from the mapping leaves
     * countryCode null. The list is sorted by Country's own ordering, and matchCountry later tests
     * entries in that order.
     */
    public static ArrayList<Country> loadCountryCodes(Context context) {
        ArrayList<Country> result = new ArrayList<>();
        HashMap<Integer, String> countryCodeMapping = loadCountryCodeMapping(context);
        String[] array = context.getResources().getStringArray(R.array.country_code);
        for (String item : array) {
            String[] crow = item.split("\\|");
            Country country = new Country();
            country.name = crow[0];
            country.dialCode = crow[1];
            int ccKey = -1;
            try {
                ccKey = Integer.parseInt(country.dialCode);
            } catch (NumberFormatException e) {
                // leave -1
            }
            country.countryCode = countryCodeMapping.get(ccKey);
            result.add(country);
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Maps each number to its text from country_code_mapping, whose entries put the text first and
     * the number second. If a number repeats, the last entry wins, and every unparsable number
     * collapses onto key -1. The local countryName here shadows the static field, which stays
     * unchanged.
     */
    public static HashMap<Integer, String> loadCountryCodeMapping(Context context) {
        HashMap<Integer, String> result = new HashMap<>();
        ArrayList<Country> resultList = new ArrayList<>();
        String[] array2 = context.getResources().getStringArray(R.array.country_code_mapping);
        for (String item : array2) {
            String[] crow = item.split("\\|");
            String countryName = crow[0];
            int cc = -1;
            try {
                cc = Integer.parseInt(crow[1]);
            } catch (NumberFormatException e) {
                // leave -1
            }
            result.put(cc, countryName);
        }
        return result;
    }

    /**
     * Makes a plain GET request and hands the response body to ConfigWriter.writeToFile. Any
     * IOException, including one from an invalid URL, is swallowed, so the caller cannot tell
     * whether the file was written. The call does network I/O, so it must run off the main thread.
     */
    public static void downloadFile(String urls, String filepath) {
        File file = new File(filepath);
        try {
            URL url = new URL(urls);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            ConfigWriter.writeToFile(connection.getInputStream(), file);
        } catch (IOException e) {
            //download exception
        }
    }

    /**
     * 检测packageName对应的APK是否已安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // Null or empty names return false without querying, and NameNotFoundException means the
        // package is not installed.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Type 2 devices return false. Any other type is judged by its stored version and returns true
     * only when both version numbers reach 21; see getDeviceVersionCheck.
     */
    public static boolean isLegacyDevice() {
        if (LightProvider.getScspInt("key_device_type") == 2) {
            return false;
        } else {
            return isVersionAtLeast(21);
        }
    }

    /**
     * Check if user is using a type 2 device
     */
    public static boolean isSpecialDevice() {
        return isTypeTwoDevice();
    }

    public static boolean isTypeTwoDevice() {
        return LightProvider.getScspInt("key_device_type") == 2;
    }

    /**
     * True for type 2 devices whatever their version; any other device gets the same version test
     * as isLegacyDevice.
     */
    public static boolean isNewDevice() {
        return isTypeTwoDevice() || isVersionAtLeast(21);
    }

    /**
     * A missing, malformed or too-old version all count as false, because only a result of 0
     * passes.
     */
    public static boolean isVersionAtLeast(int ver) {
        return getDeviceVersionCheck(ver) == 0;
    }

    /**
     * The stored version string must be exactly 14 characters long. Its last six characters are
     * read as two three-digit numbers, and both must reach verCode. A value ending in "021025"
     * gives 21 and 25, so verCode 21 returns 0 and verCode 22 returns -1. An empty value returns
     * -2, and a wrong length or non-digit parts return -3.
     */
    public static int getDeviceVersionCheck(int verCode) {
        int rt = -0;
        String version = LightProvider.getScspString("key_device_version");
        if (TextUtils.isEmpty(version)) {
            return -2;
        }
        int len = version.length();
        if (len == 14) {
            String v1 = version.substring(len - 6, len - 3);
            String v2 = version.substring(len - 3, len);
            if (TextUtils.isDigitsOnly(v1) && TextUtils.isDigitsOnly(v2)) {
                int iv1 = Integer.valueOf(v1);
                int iv2 = Integer.valueOf(v2);
                if (iv1 < verCode || iv2 < verCode) {
                    rt = -1;
                } else {
                    rt = 0;
                }
            } else {
                rt = -3;
            }
        } else {
            rt = -3;
        }
        return rt;
    }

    /**
     * For a 14-character value whose two characters just before the last three are digits, returns
     * the last two characters as a number. A value ending in "021025" checks "21" and returns 25.
     * Empty input, any other length, a non-digit check part or a non-numeric suffix returns -1.
     * The substrings are taken before the length test, so the input must be empty or at least five
     * characters long.
     */
    public static int parseVersionSuffix(String version) {
        if (TextUtils.isEmpty(version)) {
            return -1;
        }
        int len = version.length();
        String buildPart, vcodepart;
        buildPart = version.substring(len - 5, len - 3);
        vcodepart = version.substring(len - 2, len);
        if (len == 14 && TextUtils.isDigitsOnly(buildPart)) {
            int vcode;
            try {
                vcode = Integer.valueOf(vcodepart);
            } catch (NumberFormatException e) {
                vcode = -1;
            }
            return vcode;
        }
        return -1;
    }

    /**
     * Check if the calling context has a set of Android permissions.
     *
     * @param permissions One or more permissions.
     * @return {@code true} if all permissions are granted, {@code false} otherwise.
     */
    public static boolean hasPermissions(String... permissions) {
        // An empty permission list passes and returns true. Each check runs against the
        // application context.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(LightApplication.getInstance(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Given an activity and a set of Android permissions, returns whether a rationale for any
     * of those permissions should be shown to a user.
     *
     * @param activity    Current activity.
     * @param permissions One or more permissions.
     * @return {@code true} if a rationale should be shown for any permission, {@code false} otherwise.
     */
    private static boolean shouldShowRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when every permission is already granted. Otherwise it starts the system
     * request and returns false at once; the outcome arrives later in the activity's
     * onRequestPermissionsResult under requestCode. The request is made whether or not a rationale
     * applies.
     */
    public static boolean requestPermissionsIfNeeded(Activity activity,
                                                     int requestCode,
                                                     String rationale,
                                                     String... permissions) {
        if (!hasPermissions(permissions)) {
            if (shouldShowRationale(activity, permissions)) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
            return false;
        }

        return true;
    }

    /**
     * get blood pressure data advice
     */
    public static String getBloodPressureAdvice(Context context, BloodPressureData.BloodPressureItem bpi) {
        // Levels 0 to 4 each select one of five advice lists. The remotely configured list from
        // AppUpdater is used when it is present and non-empty; otherwise the bundled array is
        // used. Seeding Random with the reading's time means the same reading always shows the
        // same sentence. Any other level returns "".
        int ret = bpi.getLevel();
        StringBuilder sb = new StringBuilder();
        Random rand = new Random(bpi.time);
        if (ret == 0) {
            String[] strs = AppUpdater.getTextConfigArray("dt_bp_advices1");
            if (strs == null || strs.length == 0) {
                strs = context.getResources().getStringArray(R.array.dt_bp_advices1);
            }
            sb.append(strs[rand.nextInt(strs.length)]);
        } else if (ret == 1) {
            String[] strs = AppUpdater.getTextConfigArray("dt_bp_advices2");
            if (strs == null || strs.length == 0) {
                strs = context.getResources().getStringArray(R.array.dt_bp_advices2);
            }
            sb.append(strs[rand.nextInt(strs.length)]);
        } else if (ret == 2) {
            String[] strs = AppUpdater.getTextConfigArray("dt_bp_advices3");
            if (strs == null || strs.length == 0) {
                strs = context.getResources().getStringArray(R.array.dt_bp_advices3);
            }
            sb.append(strs[rand.nextInt(strs.length)]);
        } else if (ret == 3) {
            String[] strs = AppUpdater.getTextConfigArray("dt_bp_advices4");
            if (strs == null || strs.length == 0) {
                strs = context.getResources().getStringArray(R.array.dt_bp_advices4);
            }
            sb.append(strs[rand.nextInt(strs.length)]);
        } else if (ret == 4) {
            String[] strs = AppUpdater.getTextConfigArray("dt_bp_advices5");
            if (strs == null || strs.length == 0) {
                strs = context.getResources().getStringArray(R.array.dt_bp_advices5);
            }
            sb.append(strs[rand.nextInt(strs.length)]);
        }
        return sb.toString();
    }

    /**
     * get heart rate data advice
     */
    public static String getHeartRateAdvice(Context context, HeartRateData.HeartRateEntry hrp) {
        // A risk level from 0 to 2, computed from the heart rate state and value, selects the
        // list. It uses the same remote-first fallback and time-seeded choice as
        // getBloodPressureAdvice, and any other level returns "".
        int ret = BloodPressureRecord.computeRiskLevel(null, hrp.state, hrp.value);
        StringBuilder sb = new StringBuilder();
        Random rand = new Random(hrp.time);
        if (ret == 0) {
            String[] strs = AppUpdater.getTextConfigArray("dt_heart_advices1");
            if (strs == null || strs.length == 0) {
                strs = context.getResources().getStringArray(R.array.dt_heart_advices1);
            }
            sb.append(strs[rand.nextInt(strs.length)]);
        } else if (ret == 1) {
            String[] strs = AppUpdater.getTextConfigArray("dt_heart_advices2");
            if (strs == null || strs.length == 0) {
                strs = context.getResources().getStringArray(R.array.dt_heart_advices2);
            }
            sb.append(strs[rand.nextInt(strs.length)]);
        } else if (ret == 2) {
            String[] strs = AppUpdater.getTextConfigArray("dt_heart_advices3");
            if (strs == null || strs.length == 0) {
                strs = context.getResources().getStringArray(R.array.dt_heart_advices3);
            }
            sb.append(strs[rand.nextInt(strs.length)]);
        }
        return sb.toString();
    }

    /**
     * Describes a fatigue level, 1 (fresh) to 4 (very tired), as listed in dt_fatigue_des_type; any
     * other level gives "".
     */
    public static String getDescription(Context context, int level) {
        String[] texts = context.getResources().getStringArray(R.array.dt_fatigue_des_type);
        // Level 1 maps to index 0, so the array's length sets the highest level that gets text.
        return level >= 1 && level <= texts.length ? texts[level - 1] : "";
    }

    /**
     * Names a heart rate state, 0 normal, 1 high or 2 low, as listed in dt_heart_value_state; any
     * other state gives "".
     */
    public static String getStatusText(Context context, int state) {
        String[] texts = context.getResources().getStringArray(R.array.dt_heart_value_state);
        return state >= 0 && state < texts.length ? texts[state] : "";
    }

    /**
     * get Din-Bold Typeface
     */
    public static Typeface getDinBoldTypeface() {
        // Uses the same double-checked lazy load as getTypeface and shares the DataUtils.class
        // monitor with it.
        if (typefaceDinBold == null) synchronized (DataUtils.class) {
            if (typefaceDinBold == null) {
                AssetManager assets = LightApplication.getInstance().getAssets();
                typefaceDinBold = Typeface.createFromAsset(assets, "fonts/din_bold.ttf");
            }
        }
        return typefaceDinBold;
    }

    /**
     * set bold textview font
     */
    public static void setBoldFont(TextView... textViews) {
        // Every view gets the same cached Typeface, and a null element throws.
        for (int i = 0; i < textViews.length; i++)
            textViews[i].setTypeface(getDinBoldTypeface());
    }

    /**
     * Sets the Din-Bold Typeface on views whose text is not made only of letters.
     */
    public static void setFontIfNotNumeric(TextView... textViews) {
        for (int i = 0; i < textViews.length; i++) {
            String str = textViews[i].getText().toString();
            // Empty text counts as all letters here, so an empty view keeps its typeface. "Normal"
            // keeps its typeface, while "72 bpm" switches because it contains digits and a space.
            boolean isAllLetter = isAllLetters(str);
            if (!isAllLetter)
                textViews[i].setTypeface(getDinBoldTypeface());
        }
    }

    public static void setTextColorAll(int textColor, TextView... textViews) {
        for (TextView tv : textViews) {
            tv.setTextColor(textColor);
        }
    }

    /**
     * Uses Character.isLetter, so letters from any script count. An empty string returns true, and
     * a null string throws.
     */
    public static boolean isAllLetters(String str) {
        char[] str2Char = str.toCharArray();
        for (char c : str2Char) {
            if (!Character.isLetter(c)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Created from the application context on first use and then reused for all location calls.
     */
    private static LocationManager getLocationManager() {
        if (locationManager == null)
            locationManager = (LocationManager) LightApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        return locationManager;
    }

    /**
     * Needs both fine and coarse location permission; if either is missing it returns null without
     * registering updates. The first enabled provider with a cached fix wins, in the order
     * getProviders lists them, not by accuracy or age. With no cached fix it registers the shared
     * listener and still returns null. This overload of requestLocationUpdates delivers callbacks
     * on the calling thread's Looper, which is why locateCountry prepares one.
     */
    @WorkerThread
    private static Location findLastLocation(final Context context, @NonNull LocationManager locationManager) {
        if (!DataUtils.hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return null;
        }
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null) {
                bestLocation = l;
                break;
            }
        }
        if (bestLocation == null) {
            // no cached location, request updates instead
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            // Picks the best enabled provider for fine accuracy with any power use; when none
            // qualifies, the network provider is used by name.
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider == null) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            // Asks for updates at least 10 ms and 10 m apart; the listener removes itself after
            // the first fix.
            locationManager.requestLocationUpdates(provider, 10, 10, getLocationListener());
        }
        return bestLocation;
    }

    /**
     * A single listener instance is created and reused, so removeUpdates(this) unregisters the
     * same object that was registered.
     */
    private static LocationListener getLocationListener() {
        if (locationListener == null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    boolean hasPermissions = DataUtils.hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (!hasPermissions) {
                        return;
                    }
                    // On the first non-null fix, the listener stops updates and resolves the
                    // country against a freshly loaded list. It then clears the locating flag and
                    // quits this thread's looper, which lets the Looper.loop call in locateCountry
                    // return and the worker thread end. When permission is missing, the callback
                    // returns before any of this and updates stay registered.
                    if (location != null) {
                        locationManager.removeUpdates(this);
                        Context context = LightApplication.getInstance();
                        resolveCountry(context, loadCountryCodes(context), location);
                        locating = false;
                        Looper looper = Looper.myLooper();
                        if (looper != null) {
                            looper.quit();
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
        }
        return locationListener;
    }

    /**
     * A known country is posted on the bus at once. Otherwise, unless a lookup is already running,
     * a worker thread with its own Looper tries a cached fix and resolves it directly. Without a
     * cached fix, and only when permission is granted, the thread loops until the listener quits
     * it. Any result arrives as a TextValue posted on the bus, not as a return value.
     */
    public static void locateCountry(final Context context, final List<Country> countries) {
        if (TextUtils.isEmpty(countryName)) {
            if (!locating) {
                locating = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Must run before findLastLocation, because the update request attaches to
                        // this thread's looper.
                        Looper.prepare();
                        LocationManager locationManager = getLocationManager();
                        Location locationLast = findLastLocation(context, locationManager);
                        if (locationLast != null) {
                            resolveCountry(context, countries, locationLast);
                            locating = false;
                        } else if (DataUtils.hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            // Updates were requested; run the looper until the listener quits it.
                            Looper.loop();
                        }
                    }
                }).start();
            }
        } else {
            TextValue textValue = new TextValue(countryName);
            BusHolder.getBus().post(textValue);
        }
    }

    /**
     * Eleven account names for the lookup service. resolveCountry starts at one chosen per install
     * and then tries them all in order.
     */
    private final static String[] geoLookupKeys = new String[]{"geo_username_01", "geo_username_02", "geo_username_03", "geo_username_04", "geo_username_05", "geo_username_06", "geo_username_07", "geo_username_08", "geo_username_09", "geo_username_10", "geo_username_11"};

    /**
     * Returns without posting when the location or the list is missing, and shows a no-network
     * toast when offline. The starting key comes from a Random seeded with the app id, so one
     * install always starts with the same key. If that key fails, every key is tried in array
     * order, including the first one again, and the loop stops at the first match. When none
     * match, a TextValue holding null is posted to signal failure.
     */
    @WorkerThread
    public static void resolveCountry(Context context, List<Country> countries, Location location) {
        if (location == null) {
            return;
        }
        if (countries == null || countries.isEmpty()) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showToast(context, R.string.err_no_network);
            return;
        }
        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        HttpClient client = HttpClient.create();

        Random random = new Random(LightApplication.getAppId());
        int pos = random.nextInt(geoLookupKeys.length);
        String key = geoLookupKeys[pos];
        String response = requestCountryCode(context, client, key, longitude, latitude);
        if (!matchCountry(response, countries)) {
            for (String key2 : geoLookupKeys) {
                response = requestCountryCode(context, client, key2, longitude, latitude);
                if (matchCountry(response, countries)) {
                    return;
                }
            }

            TextValue textValue = new TextValue(null);
            BusHolder.getBus().post(textValue);
        }
    }

    /**
     * The URL comes from the countrycode_request_url resource, with latitude, longitude and key as
     * format arguments in that order. Network errors give null, which matchCountry treats as no
     * match.
     */
    private static String requestCountryCode(Context context, HttpClient client, String key, double longitude, double latitude) {
        String url = context.getString(R.string.countrycode_request_url, String.valueOf(latitude), String.valueOf(longitude), key);
        String response = null;
        try {
            response = client.getWithHeaders(LightApplication.getInstance(), url, "utf-8", null, null, null);
        } catch (IOException e) {
            response = null;
        }
        return response;
    }

    /**
     * An empty response, or any response containing "ERR", counts as a failure. Otherwise the
     * first country in list order whose code occurs anywhere in the response text wins. Its code
     * is cached in countryName, so later locateCountry calls skip the lookup, and then posted on
     * the bus.
     */
    private static boolean matchCountry(String response, List<Country> countries) {
        if (TextUtils.isEmpty(response) || response.contains("ERR")) {
            return false;
        }
        for (Country country : countries) {
            if (response.contains(country.countryCode)) {
                countryName = country.countryCode;
                TextValue textValue = new TextValue(country.countryCode);
                BusHolder.getBus().post(textValue);
                return true;
            }
        }
        return false;
    }

    /**
     * The mode number is read from stored settings, and its name is inserted into the
     * cardio_measure_mode format string.
     */
    public static String getCardioMeasureModeText() {
        int measureMode = LightProvider.getFcspInt("cardio_measure_mode");
        return LightApplication.getInstance().getString(R.string.cardio_measure_mode,
                getModeName(measureMode));
    }

    /**
     * The mode indexes mode_array directly, so it must lie within the array; any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String getModeName(int mode) {
        return LightApplication.getInstance().getResources().getStringArray(R.array.mode_array)[mode];
    }

    /**
     * The stored value is a comma-separated list, and entries that HexUtil.parseIntOr cannot parse
     * become 0. An empty stored string still yields one element, because splitting "" gives [""],
     * so the result is {0}.
     */
    public static int[] getBodyMeasureModes() {
        String modeString = LightProvider.getFcspString("body_measure_mode1_data");
        String[] modes = modeString.split(",");
        int[] result = new int[modes.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = HexUtil.parseIntOr(modes[i], 0);
        }
        return result;
    }

    /**
     * Only modes 0 and 1 have descriptions; any other mode returns null.
     */
    public static String getBraceletModeDesc(int mode) {
        if (mode == 0) {
            return LightApplication.getInstance().getString(R.string.bracelet_measure_mode_default);
        } else if (mode == 1) {
            return LightApplication.getInstance().getString(R.string.bracelet_body_custom_mode_desc);
        }
        return null;
    }

    /**
     * Each element is a decimal index into the time_hour array, and the labels are joined with
     * single spaces, so {"0", "13"} gives the first and fourteenth labels. Non-numeric text throws
     * NumberFormatException, and an out-of-range index throws ArrayIndexOutOfBoundsException.
     */
    public static String joinHours(String[] hours) {
        String[] weekArray = LightApplication.getInstance().getResources().getStringArray(R.array.time_hour);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hours.length; i++) {

            if (sb.length() > 0) {
                sb.append(" ");
            }

            sb.append(weekArray[Integer.valueOf(hours[i])]);
        }
        return sb.toString();
    }
}
