package mendel.vasilii.enumeratorwidget

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.skydoves.colorpickerview.ColorPickerView

import java.util.Calendar

import mendel.vasilii.enumeratorwidget.database.EnumeratorDatabase

import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The host's part for the tests: the phone's application, the home screen's AppWidgetManager, and
 * a widget placed on it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager = AppWidgetManager.getInstance(app)

    // Each test is a fresh install, so the database that the last one opened is not the app's.
    @Before
    fun freshInstall() {
        EnumeratorDatabase.isInit = false
        EnumeratorDatabase(app)
    }

    fun place(provider: Class<*>): Int {
        val id = nextId++
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, provider))
        return id
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The host's broadcast to a provider, as for a periodic update, a resize or a removal.
    fun broadcast(provider: Class<*>, action: String, extras: Bundle) {
        app.sendBroadcast(Intent(action).setComponent(ComponentName(app, provider)).putExtras(extras))
        idle()
    }

    // The host starts the configure screen of a widget it has just placed.
    fun <T : Activity> configure(activity: Class<T>, id: Int): ActivityController<T> = Robolectric.buildActivity(
        activity, Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup()

    // Taps a control that opens a dialog; the dialog is returned to act on as the user would.
    fun open(activity: Activity, control: Int): Dialog {
        activity.findViewById<View>(control).performClick()
        idle()
        return ShadowDialog.getLatestDialog()
    }

    fun pickColor(activity: Activity, control: Int, color: Int) {
        val dialog = open(activity, control)
        dialog.findViewById<ColorPickerView>(R.id.colorPickerView).fireColorListener(color, true)
        dialog.findViewById<View>(R.id.button_ok).performClick()
    }

    fun pickItem(activity: Activity, control: Int, index: Int) {
        (open(activity, control) as AlertDialog).listView.performItemClick(null, index, index.toLong())
    }

    fun daysFromNow(days: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH, days)
        return calendar.timeInMillis
    }

    companion object {
        private var nextId = 1
    }
}
