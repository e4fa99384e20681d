/*
 * Date helpers pinned to America/Bogota and Locale.US, so results do not follow the device's zone;
 * dates are passed around as zero-padded yyyy-MM-dd strings.
 */
package com.dalbedex.uragases

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

private val BOGOTA: TimeZone = TimeZone.getTimeZone("America/Bogota")

/**
 * Each call builds its own formatter, since SimpleDateFormat instances keep mutable state.
 */
private fun bogotaFormat(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = BOGOTA }

fun bogotaCalendar(): Calendar = Calendar.getInstance(BOGOTA, Locale.US)

/** Now in Bogotá, "yyyy-MM-dd HH:mm:ss". */
fun currentDate(): String = bogotaFormat("yyyy-MM-dd HH:mm:ss").format(bogotaCalendar().time)

fun todayDateOnly(): String = bogotaFormat("yyyy-MM-dd").format(bogotaCalendar().time)

/** Monday of the current Bogotá week, "yyyy-MM-dd". */
fun currentWeekStartBogota(): String {
    val cal = bogotaCalendar()
    // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so Monday gives 0, Saturday 5 and Sunday 6.
    val daysFromMonday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
    cal.add(Calendar.DAY_OF_MONTH, -daysFromMonday)
    return bogotaFormat("yyyy-MM-dd").format(cal.time)
}

/** Milliseconds until the next hour:minute in Bogotá (tomorrow when already past). */
fun millisUntilNextBogota(hour: Int, minute: Int): Long {
    val now = bogotaCalendar()
    val next = (now.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        // A target equal to now also moves a day, so the result is always positive.
        if (!after(now)) add(Calendar.DAY_OF_MONTH, 1)
    }
    return next.timeInMillis - now.timeInMillis
}

/** Milliseconds until the next Monday 00:05 in Bogotá, when the week's sales cleanup runs. */
fun millisUntilNextWeekCleanupBogota(): Long {
    val now = bogotaCalendar()
    val next = (now.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 5); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        // Moves to this week's Monday at 00:05, which may already be past; the loop then steps
        // whole weeks until it lies after now.
        add(Calendar.DAY_OF_MONTH, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
        while (!after(now)) add(Calendar.DAY_OF_MONTH, 7)
    }
    return next.timeInMillis - now.timeInMillis
}

/** Compares the "yyyy-MM-dd" parts of two dates. */
fun compareDateOnly(a: String, b: String): Int = a.trim().take(10).compareTo(b.trim().take(10))

/** The "yyyy-MM-dd" part of a date, or today when it is not one. */
fun safeDateForPicker(value: String): String {
    val day = value.trim().take(10)
    return if (Regex("\\d{4}-\\d{2}-\\d{2}").matches(day)) day else todayDateOnly()
}
