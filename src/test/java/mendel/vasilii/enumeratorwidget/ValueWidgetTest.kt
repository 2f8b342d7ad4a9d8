/*
 * Exercises the 2x1 value widget: adding it through its configure screen, changing it with the
 * widget's arrows, editing it by tapping the value, and the provider's resize and delete handling.
 * stored writes a row and sends an update broadcast so the widget has views before any tap. tap
 * follows an arrow's intent into Edit2x1Service and runs that service to completion, so the
 * database and the redrawn widget can be checked after each tap.
 */
package mendel.vasilii.enumeratorwidget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText

import mendel.vasilii.enumeratorwidget.activities.ConfigureActivity2x1
import mendel.vasilii.enumeratorwidget.data.WidgetData2x1
import mendel.vasilii.enumeratorwidget.database.EnumeratorDatabase
import mendel.vasilii.enumeratorwidget.images.ImageEdit
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider2x1
import mendel.vasilii.enumeratorwidget.services.Edit2x1Service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class ValueWidgetTest : HostTest() {
    /**
     * The literals exceed Int, so Kotlin types them as Long; toInt keeps the ARGB bits.
     */
    private val green = 0xFF2E7D32.toInt()
    private val white = 0xFFFFFFFF.toInt()

    /**
     * Reads the text a view of the widget currently draws, from the views last pushed for id.
     */
    private fun shown(id: Int, view: Int) = shadowOf(manager).getViewFor(id).findViewById<TextView>(view).text.toString()

    /**
     * The update broadcast draws the widget, which the taps and clicks later in each test need.
     */
    private fun stored(id: Int, value: Int): WidgetData2x1 {
        val data = WidgetData2x1()
        data.id = id
        data.title = "Cups"
        data.value = value
        EnumeratorDatabase.setWidgetData2x1(data)
        val ids = Bundle()
        ids.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        broadcast(WidgetProvider2x1::class.java, AppWidgetManager.ACTION_APPWIDGET_UPDATE, ids)
        return data
    }

    // The user taps an arrow of the widget; the host starts the service its PendingIntent names
    // and lets it run to its end.
    private fun tap(id: Int, arrow: Int) {
        shadowOf(manager).getViewFor(id).findViewById<View>(arrow).performClick()
        // The arrow's click records a started service rather than running it; that intent is
        // handed to a service controller.
        val controller = Robolectric.buildService(Edit2x1Service::class.java, shadowOf(app).nextStartedService)
        val service = controller.create().startCommand(0, 1).get()
        // The command is handled on the service's own looper, read from its mServiceLooper field;
        // idling that looper is what runs the work.
        shadowOf(ReflectionHelpers.getField<Looper>(service, "mServiceLooper")).idle()
        // The test expects the service to run in the foreground under notification id 10 and to
        // remove that notification as it stops.
        assertEquals(10, shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(service).notificationShouldRemoved)
        controller.destroy()
        // Runs what the service posted to the main looper, so the redraw reaches the hosted view.
        idle()
    }

    @Test
    fun adding2x1StoresAndDrawsItsValue() {
        val id = place(WidgetProvider2x1::class.java)
        val controller = configure(ConfigureActivity2x1::class.java, id)
        val activity = controller.get()
        activity.findViewById<TextInputEditText>(R.id.text_title).setText("Cups")
        activity.findViewById<EditText>(R.id.text_value).setText("5")
        pickColor(activity, R.id.first_color, green)
        pickColor(activity, R.id.text_color, white)
        // The test expects index 1 to be stored as margin 2 and drawn with margin2 padding.
        pickItem(activity, R.id.layout_margin, 1)
        assertEquals(ImageEdit.colorToDark(green), activity.window.statusBarColor)

        activity.findViewById<View>(R.id.button_add).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val stored = EnumeratorDatabase.getWidgetData2x1(id)!!
        assertEquals(listOf("Cups", 5, green, white, 2), listOf(stored.title, stored.value, stored.firstColor, stored.textColor, stored.margin))
        // The number line shows the value and the bottom line shows the title.
        assertEquals(listOf("5", "Cups"), listOf(shown(id, R.id.number_text), shown(id, R.id.bottom_text)))
        assertEquals(white, shadowOf(manager).getViewFor(id).findViewById<TextView>(R.id.number_text).currentTextColor)
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.margin2), shadowOf(manager).getViewFor(id).paddingLeft)
        controller.pause().stop().destroy()
    }

    @Test
    fun theArrowsAddAndTakeAwayOneEachTap() {
        val id = place(WidgetProvider2x1::class.java)
        stored(id, 5)

        // Starting from 5: two taps forward and one back, 5 + 1 + 1 − 1, give the 6 checked below.
        tap(id, R.id.img_next)
        tap(id, R.id.img_next)
        tap(id, R.id.img_prev)

        assertEquals(6, EnumeratorDatabase.getWidgetData2x1(id)!!.value)
        assertEquals("6", shown(id, R.id.number_text))
    }

    @Test
    fun tappingTheValueEditsItAndANonNumberKeepsTheValue() {
        val id = place(WidgetProvider2x1::class.java)
        stored(id, 5)

        shadowOf(manager).getViewFor(id).findViewById<View>(R.id.value_layout).performClick()
        val edit = Robolectric.buildActivity(ConfigureActivity2x1::class.java, shadowOf(app).nextStartedActivity).setup()
        assertEquals("Cups", edit.get().findViewById<TextInputEditText>(R.id.text_title).text.toString())
        assertEquals("5", edit.get().findViewById<EditText>(R.id.text_value).text.toString())
        edit.get().findViewById<TextInputEditText>(R.id.text_title).setText("Mugs")
        // A value that is not a number: the test expects the value 5 to stay while the new title
        // is saved.
        edit.get().findViewById<EditText>(R.id.text_value).setText("-")
        edit.get().findViewById<View>(R.id.button_add).performClick()
        idle()

        assertEquals(listOf("5", "Mugs"), listOf(shown(id, R.id.number_text), shown(id, R.id.bottom_text)))
        edit.pause().stop().destroy()
    }

    @Test
    fun theProviderRedrawsOnResizeAndForgetsADeletedWidget() {
        val id = place(WidgetProvider2x1::class.java)
        val data = stored(id, 5)
        // The value is changed only in the database; the number drawn can become 9 only if the
        // resize redraw reads the row again.
        data.value = 9
        EnumeratorDatabase.setWidgetData2x1(data)
        val extras = Bundle()
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        // An empty options bundle is enough for the options-changed handling exercised here.
        extras.putBundle(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle())

        broadcast(WidgetProvider2x1::class.java, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, extras)
        assertEquals("9", shown(id, R.id.number_text))

        // The same extras serve the delete broadcast, after which the row is expected to be gone.
        broadcast(WidgetProvider2x1::class.java, AppWidgetManager.ACTION_APPWIDGET_DELETED, extras)
        assertNull(EnumeratorDatabase.getWidgetData2x1(id))
    }
}
