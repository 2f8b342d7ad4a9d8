/*
 * Shows a color picker for an existing ActionData and mirrors each picked color as a hex code and
 * a swatch. On OK, it writes the last picked color into that same ActionData, publishes it through
 * ReactiveSubject and closes. The action name chooses the picker's preference name, and any other
 * action name sets none. Cancel closes without publishing anything.
 */
package mendel.vasilii.enumeratorwidget.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.skydoves.colorpickerview.ColorPickerView
import com.skydoves.colorpickerview.listeners.ColorListener

import mendel.vasilii.enumeratorwidget.QueryPreference
import mendel.vasilii.enumeratorwidget.R
import mendel.vasilii.enumeratorwidget.data.ActionData
import mendel.vasilii.enumeratorwidget.reactive.ReactiveSubject

class ColorPickDialog(context: Context, val actionData: ActionData) : Dialog(context) {

    /**
     * Last color reported by the picker listener as an ARGB int; it stays 0 until the listener
     * first fires.
     */
    private var mColor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.color_picker_dialog)
        setTitle(R.string.pick_color)

        // Separate stored picker state for text and widget colors
        when (actionData.actionName) {
            ActionData.ACTION_SET_TEXT_COLOR ->
                findViewById<ColorPickerView>(R.id.colorPickerView).setPreferenceName(QueryPreference.PREF_COLOR_TEXT_PICKER)
            ActionData.ACTION_SET_WIDGET_COLOR ->
                findViewById<ColorPickerView>(R.id.colorPickerView).setPreferenceName(QueryPreference.PREF_COLOR_WIDGET_PICKER)
        }

        findViewById<ColorPickerView>(R.id.colorPickerView)
            .setColorListener(object : ColorListener {
                override fun onColorSelected(color: Int, fromUser: Boolean) {
                    mColor = color
                    // Masking drops the alpha byte before formatting, so 0xFF3366CC becomes
                    // 0x3366CC and shows as "#3366CC".
                    val html = String.format("#%06X", color and 0x00FFFFFF)
                    findViewById<TextView>(R.id.color_text).text = html
                    findViewById<View>(R.id.color_view).setBackgroundColor(mColor)
                    Log.d("MyTag", "setColor color=$mColor html=$html")
                }
            })

        findViewById<Button>(R.id.button_ok)
            .setOnClickListener { setColor() }
        findViewById<Button>(R.id.button_cancel)
            .setOnClickListener { dismiss() }
    }

    private fun setColor() {
        // Stored as the decimal form of the full signed ARGB int, so an opaque color such as
        // 0xFF3366CC is saved as "-13408564".
        actionData.data[ActionData.ITEM_COLOR] = "" + mColor
        // Subscribers get the same ActionData instance the dialog was built with, now carrying the
        // color entry.
        ReactiveSubject.next(actionData)
        this.dismiss()
    }
}
