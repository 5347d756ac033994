/*
 * Date arithmetic fixed to the Asia/Tokyo time zone, used to decide whether a stored timestamp
 * belongs to an earlier period than the current time. A period is either a calendar day, compared
 * as a yyyyMMdd number, or an interval window of days, hours or ten-minute blocks.
 * getLastestTimeSecOfJapaneseIntervalTime maps a time to the last second of its window through
 * getCalculatedCalendarByAddingUnit, and isOlderThanJapaneseByIntervalTime compares two such
 * window ends. Failures are printed and fall back to the input time, a dummy date or false.
 */
package jp.elbeza.cap.internal.misc;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CapTimeUtil {

    public enum INTERVAL_UNIT {
        PER_DAY, PER_HOUR, PER_MINUTE
    }

    /**
     * Returns the end of the unit that contains the given time: the last second of its ten-minute
     * block, its hour or its day, read in Tokyo time.
     */
    private static Calendar getCalculatedCalendarByAddingUnit(long addedTimeMSec, INTERVAL_UNIT unit) {
        TimeZone timezone = TimeZone.getTimeZone("Asia/Tokyo");

        Calendar addedCalendar = Calendar.getInstance(timezone);
        Calendar calendar = Calendar.getInstance(timezone);
        addedCalendar.setTimeInMillis(addedTimeMSec);
        int addedTimeYear = addedCalendar.get(Calendar.YEAR);
        int addedTimeMonthOfYear = addedCalendar.get(Calendar.MONTH);
        int addedTimeDayOfMonth = addedCalendar.get(Calendar.DAY_OF_MONTH);
        int addedTimeHour = addedCalendar.get(Calendar.HOUR_OF_DAY);
        int addedTimeMinute = addedCalendar.get(Calendar.MINUTE);
        switch (unit) {
        case PER_MINUTE:
            // Rounds the minute down to its ten-minute block. For example, minute 37 becomes 30,
            // so the window ends at minute 39, second 59.
            addedTimeMinute = (addedTimeMinute / 10 * 10);
            // 10の倍数 +9分切り捨て(60を超える場合、切り捨てる)
            calendar.set(addedTimeYear, addedTimeMonthOfYear, addedTimeDayOfMonth, addedTimeHour, (addedTimeMinute + 9) < 60 ? (addedTimeMinute + 9) : 59, 59);
            break;
        case PER_HOUR:
            calendar.set(addedTimeYear, addedTimeMonthOfYear, addedTimeDayOfMonth, addedTimeHour, 59, 59);
            break;
        case PER_DAY:
            // A day window closes at 23:59:59 Tokyo time.
            calendar.set(addedTimeYear, addedTimeMonthOfYear, addedTimeDayOfMonth, 23, 59, 59);
            break;
        default:
            calendar.set(addedTimeYear, addedTimeMonthOfYear, addedTimeDayOfMonth, 23, 59, 59);
            break;
        }
        return calendar;
    }

    /**
     * get yyyymmdd string at japanese-timezone from time in milliseconds.
     * @param timeMsec
     * @return
     */
    public static String getJapaneseTimeYYYYMMDD(long timeMsec) {
        try {
            Calendar tokyoCalendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            tokyoCalendar.setTimeInMillis(timeMsec);
            // MONTH is zero-based, hence the +1. Locale.US keeps the digits ASCII, so the result
            // parses as an integer in isOlderThanJapaneseCurrentDay.
            return String.format(Locale.US, "%4d%02d%02d", tokyoCalendar.get(Calendar.YEAR), tokyoCalendar.get(Calendar.MONTH) + 1, tokyoCalendar.get(Calendar.DAY_OF_MONTH));
        } catch (Exception e) {
            e.printStackTrace();
        }

        //return dummy date
        return "00000000";
    }

    /**
     * Returns the Tokyo 23:59:59 of the day containing timeMsec, in milliseconds, or the input
     * itself on failure.
     */
    public static long getLastestTimeSecOfJapaneseDay(long timeMsec) {
        try {
            TimeZone timezone = TimeZone.getTimeZone("Asia/Tokyo");
            Calendar calendar = Calendar.getInstance(timezone);
            calendar.setTimeInMillis(timeMsec);
            int year = calendar.get(Calendar.YEAR);
            int monthOfYear = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            Calendar endCalendar = Calendar.getInstance(timezone);
            endCalendar.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
            return endCalendar.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeMsec;
    }

    /**
     * Picks the largest unit that fits in the interval (day, hour or ten-minute block), moves the
     * time forward by one less than the number of whole units, and returns the end of the unit
     * reached. For example, a 3-hour interval at 10:15 adds 2 hours to reach 12:15 and returns
     * 12:59:59. An interval under ten minutes, including 0, counts as one block with nothing
     * added.
     */
    public static long getLastestTimeSecOfJapaneseIntervalTime(long timeMsec, long triggerIntervalMSec) {
        long timeMSec_day = 1000L * 60 * 60 * 24;
        long timeMSec_hour = 1000L * 60 * 60;
        // Ten minutes, matching the block size that PER_MINUTE rounds to.
        long timeMSec_min = 1000L * 60 * 10;
        try {
            // The day branch works the same way: a 3-day interval adds 2 days and returns 23:59:59
            // of that day.
            if (triggerIntervalMSec >= timeMSec_day) {
                // 指定したmsec分後
                long addedTimeMsec = timeMsec + (Math.max((int) (triggerIntervalMSec / timeMSec_day), 1) - 1) * timeMSec_day;
                Calendar singleIntervalTimeCalendar = getCalculatedCalendarByAddingUnit(addedTimeMsec, INTERVAL_UNIT.PER_DAY);
                return singleIntervalTimeCalendar.getTimeInMillis();
            }
            if (triggerIntervalMSec >= timeMSec_hour) {
                long addedTimeMsec = timeMsec + (Math.max((int) (triggerIntervalMSec / timeMSec_hour), 1) - 1) * timeMSec_hour;
                Calendar singleIntervalTimeCalendar = getCalculatedCalendarByAddingUnit(addedTimeMsec, INTERVAL_UNIT.PER_HOUR);
                return singleIntervalTimeCalendar.getTimeInMillis();
            }
            long addedTimeMsec = timeMsec + (Math.max((int) (triggerIntervalMSec / timeMSec_min), 1) - 1) * timeMSec_min;
            Calendar singleIntervalTimeCalendar = getCalculatedCalendarByAddingUnit(addedTimeMsec, INTERVAL_UNIT.PER_MINUTE);
            return singleIntervalTimeCalendar.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeMsec;
    }

    public static long getTimeMSecAddingDay(long timeMsec, int day) {
        // A day is taken as a fixed 86,400,000 ms.
        return getTimeMsecAddingTimeMSec(timeMsec, day * 86400 * 1000L);
    }

    public static long getTimeMsecAddingTimeMSec(long timeMsec, long addingMSec) {
        return timeMsec + addingMSec;
    }

    public static boolean isOlderThanJapaneseByIntervalTime(long nowTimeMsec, long compareTimeMsec, long intervalMsec) {
        boolean bResult = false;
        try {
            // Both times are mapped to their window ends and compared in whole seconds, so older
            // means the stored time's window ends earlier. For example, with a 1-hour interval,
            // 10:05 and 10:50 share the 10:59:59 end and give false, while 10:50 against 11:02
            // gives true.
            long calcCompareTimeSec = getLastestTimeSecOfJapaneseIntervalTime(compareTimeMsec, intervalMsec) / 1000;
            long calcNowTimeSec = getLastestTimeSecOfJapaneseIntervalTime(nowTimeMsec, intervalMsec) / 1000;
            CapLogUtil.debugLog("CapTimeUtil.isOlderThanJapaneseByIntervalTime currentTimeMSec: " + nowTimeMsec + ", compareTimeMSec: " + compareTimeMsec + ", calcCompareLimitTimeSec: " + calcCompareTimeSec + ", calcCurrentLimitTimeSec: " + calcNowTimeSec + ", resetIntervalTimeMSec: " + intervalMsec);
            if (calcCompareTimeSec < calcNowTimeSec) {
                bResult = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bResult;

    }

    public static boolean isOlderThanJapaneseCurrentDay(long nowTimeMsec, long compareTimeMsec) {
        boolean bResult = false;
        try {
            // yyyyMMdd numbers sort in date order, so comparing them as integers tells whether
            // compareTimeMsec falls on an earlier Tokyo day.
            int compareDay = Integer.valueOf(getJapaneseTimeYYYYMMDD(compareTimeMsec));
            int nowDay = Integer.valueOf(getJapaneseTimeYYYYMMDD(nowTimeMsec));
            if (compareDay < nowDay) {
                bResult = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bResult;
    }
}
