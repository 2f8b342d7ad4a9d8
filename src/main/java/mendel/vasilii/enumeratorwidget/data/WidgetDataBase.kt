package mendel.vasilii.enumeratorwidget.data

import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import mendel.vasilii.enumeratorwidget.R

/**
 * Widget data base class
 */
open class WidgetDataBase {

    companion object {
        // Types of counters in the widget
        // count the date in days
        const val TYPE_DAY = 0
        // count the date in weeks
        const val TYPE_WEEKS = 1
        // count the date in months
        const val TYPE_MONTH = 2
        // count the date in years
        const val TYPE_YEARS = 3
    }

    // widget id
    var id: Int = 0
    // counter title
    var title: String? = null
    // widget background color
    var color: Int = 0
    // widget text color
    var textColor: Int = 0
    // border width
    var border: Int = 0
    // selected date
    var date: Long = 0
    // type of counter
    var type: Int = 0

    /**
     * Returns resource id for type counter
     */
    val resourceType: Int get() {
        // Unknown types map to 0, which is never a valid resource id.
        return when (type) {
            TYPE_DAY -> R.drawable.ic_day
            TYPE_WEEKS -> R.drawable.ic_week
            TYPE_MONTH -> R.drawable.ic_month
            TYPE_YEARS -> R.drawable.ic_year
            else -> 0
        }
    }

    /**
     * Returns resource string id for 'in'
     */
    val stringResourceIn: Int get() {
        return when (type) {
            TYPE_DAY -> R.string.in_days
            TYPE_WEEKS -> R.string.in_weeks
            TYPE_MONTH -> R.string.in_months
            TYPE_YEARS -> R.string.in_years
            else -> 0
        }
    }

    /**
     * Returns resource string id for 'ago'
     */
    val stringResourceAgo: Int get() {
        return when (type) {
            TYPE_DAY -> R.string.days_ago
            TYPE_WEEKS -> R.string.weeks_ago
            TYPE_MONTH -> R.string.months_ago
            TYPE_YEARS -> R.string.years_ago
            else -> 0
        }
    }

    /**
     * Returns offset selected date and current date
     */
    fun getDelta(currentDate: Date): Long {
        return when (type) {
            TYPE_DAY -> getDeltaDays(currentDate)
            // Whole weeks come from integer division of days, so 13 days gives 1 and -13 gives -1.
            TYPE_WEEKS -> getDeltaDays(currentDate) / 7
            TYPE_MONTH -> getDeltaMonths(currentDate)
            TYPE_YEARS -> getDeltaYears(currentDate)
            else -> 0
        }

    }

    /**
     * Calculate offset in days
     * @param currentDate current date
     */
    private fun getDeltaDays(currentDate: Date): Long {
        // Each moment plus its zone's offset at that moment (daylight saving included) gives the
        // whole local days since the epoch, so the difference counts calendar days in any zone.
        val zone = TimeZone.getDefault()
        // 86400000 ms is one day; floorDiv keeps dates before the epoch on their own day.
        val currDate = (currentDate.time + zone.getOffset(currentDate.time)).floorDiv(86400000L)
        val d = (date + zone.getOffset(date)).floorDiv(86400000L)

        return currDate - d
    }

    /**
     * Calculate offset in months
     * @param currentDate current date
     */
    private fun getDeltaMonths(currentDate: Date): Long {
        val calendar = Calendar.getInstance()

        calendar.time = currentDate
        val currYear = calendar.get(Calendar.YEAR)
        val currMonth = calendar.get(Calendar.MONTH)
        val currDayMonth = calendar.get(Calendar.DAY_OF_MONTH)

        calendar.time = Date(date)
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val dayMonth = calendar.get(Calendar.DAY_OF_MONTH)

        // Counts calendar months, so from March 2020 to January 2021 this gives -2 + 12 = 10.
        val res = currMonth - month + (currYear - year) * 12

        // A month is only complete once its day of month is reached: from the 31st to the 30th of
        // the next month gives 0. For a date to come the count moves toward zero the other way:
        // a date on the 28th seen on the 18th of the month before gives -1, the next day gives 0.
        return if (res > 0 && dayMonth > currDayMonth)
            res.toLong() - 1
        else if (res < 0 && dayMonth < currDayMonth)
            res.toLong() + 1
        else
            res.toLong()
    }

    /**
     * Calculate offset in years
     * @param currentDate current date
     */
    private fun getDeltaYears(currentDate: Date): Long {
        val calendar = Calendar.getInstance()

        calendar.time = currentDate
        val currYear = calendar.get(Calendar.YEAR)
        // Month and day of month as one number, e.g. 1 July is 601, the same in every year.
        val currMonth = calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH)

        calendar.time = Date(date)
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH)

        val res = currYear - year

        // A year is only complete once its month and day are reached, for a date gone by and for a
        // date to come alike, so the count moves toward zero until then.
        return if (res > 0 && month > currMonth)
            res.toLong() - 1
        else if (res < 0 && month < currMonth)
            res.toLong() + 1
        else
            res.toLong()
    }
}
