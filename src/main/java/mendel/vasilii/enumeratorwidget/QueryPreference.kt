/*
 * Keeps the widget background color and the text color as ints in the app's default shared
 * preferences, each getter and setter pair sharing one key.
 */
package mendel.vasilii.enumeratorwidget

import android.content.Context
import android.preference.PreferenceManager

object QueryPreference {
    const val PREF_COLOR_WIDGET = "color_widget"
    const val PREF_COLOR_TEXT = "color_text"
    const val PREF_COLOR_WIDGET_PICKER = "color_widget_picker"
    const val PREF_COLOR_TEXT_PICKER = "color_text_picker"

    fun getColorWidget(context: Context): Int {
        // Returns 0 until setColorWidget has stored a value, so a stored 0 and no value look the
        // same.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_COLOR_WIDGET, 0)
    }

    fun setColorWidget(context: Context, color: Int) {
        // apply writes to disk in the background, but a read right after already sees the new
        // color in memory.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_COLOR_WIDGET, color).apply()
    }

    fun getColorText(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_COLOR_TEXT, 0)
    }

    fun setColorText(context: Context, color: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_COLOR_TEXT, color).apply()
    }
}
