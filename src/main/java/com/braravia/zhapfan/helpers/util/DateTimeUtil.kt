/*
 * Converts server date and time strings into display text, and computes countdowns and alarm times
 * for a cut-off given as a date plus a time. Every formatter is built per call from the shared
 * English locale and parses in the device's default time zone. The display methods return an empty
 * string when parsing fails. For the cut-off, getCurrentEpochTime shifts the clock and
 * convertDateTimeStringToEpoch turns the cut-off into epoch seconds. getDatePart truncates dates
 * to midnight so that isCurrentDate and isSameDay can step through whole days.
 */
package com.braravia.zhapfan.helpers.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

object DateTimeUtil {

    /**
     * Shared by every formatter here, so month and weekday names come out in English whatever the
     * device language.
     */
    private var locale: Locale = Locale("en")

    /**
     * Turns a yyyy-MM-dd string into a weekday abbreviation, a comma, the day and the month
     * abbreviation; both format calls reuse the one parsed Date.
     */
    @JvmStatic
    fun convertDateToString(date: String): String {
        val srcDf = SimpleDateFormat("yyyy-MM-dd", locale)
        // parse the date string into Date object
        val newDate: Date
        try {
            newDate = srcDf.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            return ""
        }
        val dayMonth = SimpleDateFormat("dd MMM", locale).format(newDate)
        val day = SimpleDateFormat("EE", locale).format(newDate)
        return "$day, $dayMonth"
    }

    @JvmStatic
    fun convertDateYearToString(date: String): String {
        val srcDf = SimpleDateFormat("yyyy-MM-dd", locale)
        // parse the date string into Date object
        val newDate: Date
        try {
            newDate = srcDf.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            return ""
        }
        return SimpleDateFormat("dd MMM yyyy", locale).format(newDate)
    }

    @JvmStatic
    fun convertStringToMonth(date: String?): String {
        val srcDf = SimpleDateFormat("yyyy-MM-dd", locale)
        // parse the date string into Date object
        val newDate: Date
        try {
            newDate = srcDf.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            return ""
        }
        return SimpleDateFormat("dd MMM", locale).format(newDate)
    }

    /**
     * Gives the seconds left until the cut-off, read as Singapore wall-clock time. The cut-off
     * parse subtracts the device offset, and getCurrentEpochTime adds that same offset back to
     * now, so only the Singapore offset remains. The result goes negative after the cut-off, and
     * an unparseable cut-off becomes 0, which gives a large negative count.
     */
    @JvmStatic
    fun getCountDownTime(cutOffDate: String, cutOffTime: String): Int {
        val currentTime = getCurrentEpochTime()
        val endDateTime = convertDateTimeStringToEpoch("$cutOffDate $cutOffTime:00")
        return (endDateTime - currentTime).toDouble().roundToInt()
    }

    /**
     * Corrects the device-zone parse by the device offset minus the Singapore offset; getOffset
     * takes millis, hence the multiply and divide by 1000. Ten minutes are then taken off, so a
     * 12:00 Singapore cut-off gives the epoch second of 11:50 there.
     */
    @JvmStatic
    fun getAlarmTime(cutOffDate: String, cutOffTime: String): Int {
        val endDeviceTime = convertDateTimeStringToEpoch("$cutOffDate $cutOffTime:00")
        // The cut-off is read as Singapore time, as in getCountDownTime.
        val endDateTime = endDeviceTime + (TimeZone.getDefault().getOffset(endDeviceTime * 1000) - TimeZone.getTimeZone("Asia/Singapore").getOffset(endDeviceTime * 1000)) / 1000
        return (endDateTime - 60 * 10 /* minus 10 mins */).toDouble().roundToInt()
    }

    private fun getCurrentEpochTime(): Long {
        val mCurrentTime = Calendar.getInstance()
        val mSGTime = Calendar.getInstance()
        mSGTime.time = mCurrentTime.time
        var currentTs = mSGTime.timeInMillis
        // Moves now by the device offset minus the Singapore offset. On a UTC+8 device the
        // difference is 0, while on a UTC device it adds eight hours.
        currentTs -= (mCurrentTime.timeZone.getOffset(currentTs) - TimeZone.getTimeZone("Asia/Singapore")
            .getOffset(currentTs)).toLong()
        mSGTime.timeInMillis = currentTs
        return mSGTime.timeInMillis / 1000
    }

    private fun convertDateTimeStringToEpoch(dateTime: String): Long {
        val srcDf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale)
        var date: Date? = null
        try {
            date = srcDf.parse(dateTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // An unparseable string yields 0; otherwise millis are cut to whole seconds.
        return if (date == null) 0 else date.time / 1000
    }

    /**
     * Reads a 24-hour H:mm time and writes a zero-padded 12-hour time with a marker, so 13:30
     * becomes 01:30 PM. An unparseable time gives an empty string.
     */
    @JvmStatic
    fun convert24hrTo12hr(time: String?): String {
        val displayFormat = SimpleDateFormat("hh:mm aa", locale)
        val parseFormat = SimpleDateFormat("H:mm", locale)
        var time12 = ""

        try {
            val date = parseFormat.parse(time)
            System.out.println(date)
            time12 = displayFormat.format(date)
        } catch (pe: ParseException) {
            pe.printStackTrace()
        }

        return time12
    }

    /**
     * Hours do not wrap at 24, so 3725 gives 01:02:05 and 90000 gives 25:00:00.
     */
    @JvmStatic
    fun countDownTimerFormat(totalSeconds: Int): String {
        val hours = String.format(locale, "%02d", totalSeconds / 3600)
        val minutes = String.format(locale, "%02d", totalSeconds / 60 % 60)
        val seconds = String.format(locale, "%02d", totalSeconds % 60)
        return "$hours:$minutes:$seconds"
    }

    @JvmStatic
    fun isCurrentDate(strThatDay: String?): Boolean {
        val formatter = SimpleDateFormat("yyyy-MM-dd", locale)
        var thatDay: Date? = null
        try {
            thatDay = formatter.parse(strThatDay)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val today = getDatePart(Calendar.getInstance().time)
        // An unparseable date is not the current date.
        val thatDayStart = getDatePart(thatDay ?: return false)
        var daysDiff: Long = 0

        // Counts days only while today is before that day; a past date leaves the count at 0 but
        // today after that day, so it is not reported as current.
        while (today.before(thatDayStart)) {
            today.add(Calendar.DATE, 1)
            daysDiff++
        }

        return daysDiff == 0L && !today.after(thatDayStart)
    }

    /**
     * Both strings are cut to their midnights. If the new day is earlier than the old one, the
     * loop never runs and the correction below leaves the count at minus one, so only equal
     * calendar days return true.
     */
    @JvmStatic
    fun isSameDay(newDate: String?, oldDate: String?): Boolean {
        val formatter = SimpleDateFormat("yyyy-MM-dd hh:mm", locale)
        var newDay: Date? = null
        var oldDay: Date? = null
        try {
            newDay = formatter.parse(newDate)
            oldDay = formatter.parse(oldDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        var daysDiff: Long = 0
        // An unparseable date is not taken as the same day.
        val oldDayStart = getDatePart(oldDay ?: return false)
        val newDayStart = getDatePart(newDay ?: return false)
        while (oldDayStart.before(newDayStart)) {
            oldDayStart.add(Calendar.DATE, 1)
            daysDiff++
        }
        // Undoes the last step when stepping past the new day, so the result is true only for the
        // same calendar day.
        if (oldDayStart.after(newDayStart)) {
            daysDiff--
        }

        return daysDiff == 0L
    }

    /**
     * Builds a new Calendar at midnight of the date in the default zone, so the callers' add loops
     * never alter a shared value.
     */
    private fun getDatePart(date: Date?): Calendar {
        val cal = Calendar.getInstance()
        cal.time = date
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal
    }
}
