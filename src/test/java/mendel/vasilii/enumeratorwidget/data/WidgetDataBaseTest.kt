/*
 * Checks how WidgetDataBase.getDelta counts from its stored date to a given one in each unit:
 * whole calendar days in the default zone, days divided by seven for weeks, and months or years
 * that count only once the day, or month and day, is reached. Each case sets type and date on a
 * fresh object and calls getDelta, with negative results when the target is earlier. The default
 * time zone is changed inside tests and put back after each one.
 */
package mendel.vasilii.enumeratorwidget.data

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class WidgetDataBaseTest {
    /**
     * The default zone is JVM-wide, so it is saved here and restored after each test for the tests
     * that follow.
     */
    private val zone: TimeZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun at(year: Int, month: Int, day: Int, hour: Int = 12, minute: Int = 0): Date {
        val calendar = Calendar.getInstance()
        // clear zeroes the seconds and milliseconds, so two calls with the same arguments give the
        // same instant.
        calendar.clear()
        // Months are passed 1-based and converted to Calendar's 0-based month; hour defaults to
        // noon.
        calendar.set(year, month - 1, day, hour, minute)
        return calendar.time
    }

    private fun delta(type: Int, from: Date, to: Date): Long {
        val data = WidgetDataBase()
        data.type = type
        data.date = from.time
        return data.getDelta(to)
    }

    @Test
    fun daysAreWholeCalendarDaysInAnyZoneAndAcrossDaylightSaving() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        // From 10:00 on the 10th to 15:00 on the 13th counts 3, even though the span is more than
        // three days of hours.
        assertEquals(3, delta(WidgetDataBase.TYPE_DAY, at(2026, 1, 10, 10), at(2026, 1, 13, 15)))
        assertEquals(-3, delta(WidgetDataBase.TYPE_DAY, at(2026, 1, 13, 15), at(2026, 1, 10, 10)))
        for (name in listOf("Europe/Berlin", "America/New_York", "Australia/Sydney", "Pacific/Kiritimati")) {
            TimeZone.setDefault(TimeZone.getTimeZone(name))
            // January 10 to July 10 is 21 + 28 + 31 + 30 + 31 + 30 + 10 = 181 days, expected in
            // every listed zone.
            assertEquals(name, 181, delta(WidgetDataBase.TYPE_DAY, at(2026, 1, 10), at(2026, 7, 10)))
            assertEquals(name, -181, delta(WidgetDataBase.TYPE_DAY, at(2026, 7, 10), at(2026, 1, 10)))
            // One hour apart but on different calendar days, so 1.
            assertEquals(name, 1, delta(WidgetDataBase.TYPE_DAY, at(2026, 3, 28, 23, 30), at(2026, 3, 29, 0, 30)))
            // Twenty-three hours apart on the same calendar day, so 0.
            assertEquals(name, 0, delta(WidgetDataBase.TYPE_DAY, at(2026, 3, 29, 0, 30), at(2026, 3, 29, 23, 30)))
        }
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // The from time lies before the epoch, with negative milliseconds, and still counts as one
        // calendar day back.
        assertEquals(1, delta(WidgetDataBase.TYPE_DAY, at(1969, 12, 31, 23), at(1970, 1, 1, 1)))
    }

    @Test
    fun weeksAreWholeDaysDividedBySeven() {
        // 13 days gives 13 / 7 = 1; the next case's 14 days gives 2.
        assertEquals(1, delta(WidgetDataBase.TYPE_WEEKS, at(2026, 1, 1), at(2026, 1, 14)))
        assertEquals(2, delta(WidgetDataBase.TYPE_WEEKS, at(2026, 1, 1), at(2026, 1, 15)))
        // Backwards, −13 / 7 rounds toward zero to −1.
        assertEquals(-1, delta(WidgetDataBase.TYPE_WEEKS, at(2026, 1, 14), at(2026, 1, 1)))
    }

    @Test
    fun aMonthCountsOnceItsDayOfMonthIsReached() {
        assertEquals(10, delta(WidgetDataBase.TYPE_MONTH, at(2020, 3, 5), at(2021, 1, 5)))
        // The 31st has not been reached by February 28, so no month counts.
        assertEquals(0, delta(WidgetDataBase.TYPE_MONTH, at(2026, 1, 31), at(2026, 2, 28)))
        // Two month steps, but day 30 is before day 31, so only 1 counts.
        assertEquals(1, delta(WidgetDataBase.TYPE_MONTH, at(2026, 1, 31), at(2026, 3, 30)))
        assertEquals(-1, delta(WidgetDataBase.TYPE_MONTH, at(2027, 1, 28), at(2026, 12, 18)))
        assertEquals(0, delta(WidgetDataBase.TYPE_MONTH, at(2026, 12, 19), at(2026, 12, 18)))
    }

    @Test
    fun aYearCountsOnceItsMonthAndDayAreReached() {
        assertEquals(0, delta(WidgetDataBase.TYPE_YEARS, at(2019, 7, 1), at(2020, 6, 30)))
        assertEquals(1, delta(WidgetDataBase.TYPE_YEARS, at(2019, 7, 1), at(2020, 7, 1)))
        assertEquals(1, delta(WidgetDataBase.TYPE_YEARS, at(2020, 3, 1), at(2021, 3, 1)))
        // From February 29, February 28 of the next year is not yet a year; March 1 is.
        assertEquals(0, delta(WidgetDataBase.TYPE_YEARS, at(2020, 2, 29), at(2021, 2, 28)))
        assertEquals(1, delta(WidgetDataBase.TYPE_YEARS, at(2020, 2, 29), at(2021, 3, 1)))
        assertEquals(-1, delta(WidgetDataBase.TYPE_YEARS, at(2028, 2, 18), at(2026, 12, 18)))
        assertEquals(0, delta(WidgetDataBase.TYPE_YEARS, at(2027, 11, 18), at(2026, 12, 18)))
    }
}
