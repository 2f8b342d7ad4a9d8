/*
 * Drives each date widget as the home screen and the user would. HostTest places a widget id and
 * starts its configure screen, the test taps its controls and dialogs and presses add, then checks
 * the stored row in EnumeratorDatabase and the view the shadow AppWidgetManager holds for that id.
 * The view helpers only work once a provider has pushed views for the id. Steps within a test
 * build on one another: the second 1x1 relies on the colours left by the first, and the edit step
 * relies on the row the configure screen stored.
 */
package mendel.vasilii.enumeratorwidget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText

import java.util.Calendar

import mendel.vasilii.enumeratorwidget.activities.ConfigureActivity1x1
import mendel.vasilii.enumeratorwidget.activities.ConfigureActivity2x2
import mendel.vasilii.enumeratorwidget.data.WidgetData1x1
import mendel.vasilii.enumeratorwidget.data.WidgetData2x2
import mendel.vasilii.enumeratorwidget.data.WidgetDataBase
import mendel.vasilii.enumeratorwidget.database.EnumeratorDatabase
import mendel.vasilii.enumeratorwidget.images.ImageEdit
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider1x1
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider2x2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DateWidgetTest : HostTest() {
    /**
     * The literals don't fit in Int, so Kotlin types them as Long; toInt keeps the low 32 bits,
     * which is the ARGB int a colour picker reports.
     */
    private val red = 0xFFCC2222.toInt()
    private val yellow = 0xFFFFEE58.toInt()

    /**
     * Sets the dialog's picker to the calendar day of time in the default zone and confirms, so
     * the time of day is dropped.
     */
    private fun pickDate(activity: Activity, time: Long) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        val dialog = open(activity, R.id.date_text)
        // Calendar.MONTH is zero-based, the same as DatePicker.updateDate takes, so the month
        // passes through unchanged.
        dialog.findViewById<DatePicker>(R.id.date).updateDate(
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        dialog.findViewById<View>(R.id.button_ok).performClick()
    }

    /**
     * getViewFor gives the view built from the RemoteViews last pushed for id, so this reads what
     * the widget draws now.
     */
    private fun text(id: Int, view: Int) = shadowOf(manager).getViewFor(id).findViewById<TextView>(view)

    // The widget's title, number and type word as drawn.
    private fun drawn(id: Int) = listOf(R.id.top_text, R.id.number_text, R.id.bottom_text).map { text(id, it).text.toString() }

    private fun shown(id: Int, view: Int) = shadowOf(manager).getViewFor(id).findViewById<View>(view).visibility == View.VISIBLE

    @Test
    fun adding1x1StoresAndDrawsItAndKeepsItsColoursForTheNext() {
        val id = place(WidgetProvider1x1::class.java)
        val controller = configure(ConfigureActivity1x1::class.java, id)
        val activity = controller.get()
        activity.findViewById<TextInputEditText>(R.id.text_title).setText("Trip")
        pickColor(activity, R.id.color_widget, red)
        pickColor(activity, R.id.color_text, yellow)
        // Fifteen days back, counted in weeks: 15 / 7 gives the "2" the test expects on the
        // widget.
        pickDate(activity, daysFromNow(-15))
        pickItem(activity, R.id.layout_type, WidgetDataBase.TYPE_WEEKS)
        // A list index is picked, not a margin: the test expects index 2 to be stored as 4 and
        // drawn with margin4 padding.
        pickItem(activity, R.id.layout_margin, 2)
        // Picking the widget colour already recolours the configure screen's status bar with the
        // darkened colour, before anything is saved.
        assertEquals(ImageEdit.colorToDark(red), activity.window.statusBarColor)
        assertEquals("weeks", activity.findViewById<TextView>(R.id.type).text.toString())

        activity.findViewById<View>(R.id.button_add).performClick()

        // The host keeps a newly placed widget only if its configure screen finishes with
        // RESULT_OK and the same widget id.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val stored = EnumeratorDatabase.getWidgetData1x1(id)!!
        assertEquals(listOf("Trip", red, yellow, WidgetDataBase.TYPE_WEEKS, 4),
            listOf(stored.title, stored.color, stored.textColor, stored.type, stored.margin))
        assertEquals(listOf("Trip", "2", "weeks"), drawn(id))
        assertEquals(yellow, text(id, R.id.number_text).currentTextColor)
        // A past date shows only the back arrow; the 2x2 test expects the reverse for a future
        // date.
        assertEquals(listOf(true, false), listOf(shown(id, R.id.arrow_back), shown(id, R.id.arrow_forward)))
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.margin4), shadowOf(manager).getViewFor(id).paddingLeft)
        controller.pause().stop().destroy()

        // Nothing is picked for this widget: the test expects its screen to open and store with
        // red and yellow, carried over from the widget added before.
        val next = place(WidgetProvider1x1::class.java)
        val nextController = configure(ConfigureActivity1x1::class.java, next)
        assertEquals(ImageEdit.colorToDark(red), nextController.get().window.statusBarColor)
        nextController.get().findViewById<View>(R.id.button_add).performClick()
        val nextStored = EnumeratorDatabase.getWidgetData1x1(next)!!
        assertEquals(listOf(red, yellow), listOf(nextStored.color, nextStored.textColor))
        nextController.pause().stop().destroy()
    }

    @Test
    fun adding2x2CountsToAFutureDateWithItsOwnMargins() {
        val id = place(WidgetProvider2x2::class.java)
        val controller = configure(ConfigureActivity2x2::class.java, id)
        val activity = controller.get()
        activity.findViewById<TextInputEditText>(R.id.text_title).setText("Wedding")
        // No type is picked, so the test expects the default TYPE_DAY and a count of 5.
        pickDate(activity, daysFromNow(5))
        // Width and height margins are picked apart: index 3 is expected to give 12 and index 1 to
        // give 4, matching margin12 left and margin4 top padding.
        pickItem(activity, R.id.layout_margin_w, 3)
        pickItem(activity, R.id.layout_margin_h, 1)

        activity.findViewById<View>(R.id.button_add).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val stored = EnumeratorDatabase.getWidgetData2x2(id)!!
        assertEquals(listOf("Wedding", WidgetDataBase.TYPE_DAY, 12, 4), listOf(stored.title, stored.type, stored.marginW, stored.marginH))
        assertEquals(listOf("Wedding", "5", "days"), drawn(id))
        assertEquals(listOf(false, true), listOf(shown(id, R.id.arrow_back), shown(id, R.id.arrow_forward)))
        val widget = shadowOf(manager).getViewFor(id)
        assertEquals(listOf(activity.resources.getDimensionPixelSize(R.dimen.margin12), activity.resources.getDimensionPixelSize(R.dimen.margin4)),
            listOf(widget.paddingLeft, widget.paddingTop))
        controller.pause().stop().destroy()
    }

    @Test
    fun tappingAWidgetEditsItAndItsProviderRedrawsIt() {
        val id = place(WidgetProvider1x1::class.java)
        val controller = configure(ConfigureActivity1x1::class.java, id)
        controller.get().findViewById<TextInputEditText>(R.id.text_title).setText("Trip")
        controller.get().findViewById<View>(R.id.button_add).performClick()
        controller.pause().stop().destroy()

        // Clicking the hosted view fires the click intent the provider set on it; the shadow
        // application records the started activity, which the next line launches.
        shadowOf(manager).getViewFor(id).findViewById<View>(R.id.main_layout).performClick()

        val edit = Robolectric.buildActivity(ConfigureActivity1x1::class.java,
            shadowOf(app).nextStartedActivity).setup()
        assertEquals("Trip", edit.get().findViewById<TextInputEditText>(R.id.text_title).text.toString())
        edit.get().findViewById<TextInputEditText>(R.id.text_title).setText("Journey")
        pickItem(edit.get(), R.id.layout_type, WidgetDataBase.TYPE_YEARS)
        edit.get().findViewById<View>(R.id.button_add).performClick()
        // Runs what the update posted to the main looper, so the provider's redraw is done before
        // drawn reads it.
        idle()

        assertEquals("Journey", EnumeratorDatabase.getWidgetData1x1(id)!!.title)
        // No date was picked on either screen; switched to years, the test expects a count of 0.
        assertEquals(listOf("Journey", "0", "years"), drawn(id))
        edit.pause().stop().destroy()
    }

    private fun size(width: Int, height: Int): Bundle {
        val options = Bundle()
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
        return options
    }

    @Test
    fun providersRedrawFromTheDatabasePickTheBackgroundBySizeAndForgetDeletedWidgets() {
        // Rows go straight into the database, with no configure screen, so only the provider
        // broadcasts below draw them.
        val small = WidgetData1x1()
        small.id = place(WidgetProvider1x1::class.java)
        small.title = "Small"
        small.date = daysFromNow(-3)
        EnumeratorDatabase.setWidgetData1x1(small)
        val large = WidgetData2x2()
        large.id = place(WidgetProvider2x2::class.java)
        large.title = "Large"
        large.date = daysFromNow(-400)
        large.type = WidgetDataBase.TYPE_YEARS
        EnumeratorDatabase.setWidgetData2x2(large)
        // The 40 by 40 size is set on the manager before the first update, so it is in place when
        // the provider draws.
        manager.updateAppWidgetOptions(small.id, size(40, 40))
        val ids = { id: Int -> Bundle().apply { putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)) } }

        broadcast(WidgetProvider1x1::class.java, AppWidgetManager.ACTION_APPWIDGET_UPDATE, ids(small.id))
        broadcast(WidgetProvider2x2::class.java, AppWidgetManager.ACTION_APPWIDGET_UPDATE, ids(large.id))

        assertEquals(listOf("Small", "3", "days"), drawn(small.id))
        // 400 days back is more than one year and less than two, so the years count is 1.
        assertEquals(listOf("Large", "1", "years"), drawn(large.id))
        // A lambda, because each redraw pushes new views and the bitmap must be read again after
        // every broadcast.
        val background = { (shadowOf(manager).getViewFor(small.id).findViewById<ImageView>(R.id.image_background).drawable as BitmapDrawable).bitmap }
        val square = background().width
        // At 40 by 40 the background is expected to be square; its side is the unit for the resize
        // check.
        assertEquals(square, background().height)

        // The new size goes both onto the manager and into the broadcast's options extra, as a
        // host does on a resize.
        manager.updateAppWidgetOptions(small.id, size(250, 60))
        val one = Bundle()
        one.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, small.id)
        one.putBundle(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size(250, 60))
        broadcast(WidgetProvider1x1::class.java, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, one)
        assertEquals(2 * square, background().width)

        // The same extras are reused: first with the 1x1 id, then the id is swapped for the 2x2's
        // before the second delete.
        broadcast(WidgetProvider1x1::class.java, AppWidgetManager.ACTION_APPWIDGET_DELETED, one)
        one.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, large.id)
        broadcast(WidgetProvider2x2::class.java, AppWidgetManager.ACTION_APPWIDGET_DELETED, one)
        assertNull(EnumeratorDatabase.getWidgetData1x1(small.id))
        assertNull(EnumeratorDatabase.getWidgetData2x2(large.id))
    }
}
