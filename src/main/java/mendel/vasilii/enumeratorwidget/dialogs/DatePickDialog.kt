/*
 * Lets the user pick a date and, on OK, publishes a new ACTION_SET_DATE ActionData holding that
 * date as text through ReactiveSubject, then closes. Cancel closes without publishing.
 */
package mendel.vasilii.enumeratorwidget.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.DatePicker

import mendel.vasilii.enumeratorwidget.R
import mendel.vasilii.enumeratorwidget.data.ActionData
import mendel.vasilii.enumeratorwidget.reactive.ReactiveSubject

class DatePickDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pick_date_dialog)


        findViewById<Button>(R.id.button_ok)
            .setOnClickListener { setDate() }
        findViewById<Button>(R.id.button_cancel)
            .setOnClickListener { dismiss() }
    }

    private fun setDate() {
        val actionData = ActionData(ActionData.ACTION_SET_DATE)
        val day = findViewById<DatePicker>(R.id.date).dayOfMonth
        val month = findViewById<DatePicker>(R.id.date).month
        val year = findViewById<DatePicker>(R.id.date).year
        // DatePicker months are zero-based and nothing is padded, so day 5 of the third month
        // becomes "5/2/" followed by the year.
        actionData.data[ActionData.ITEM_DATE] = "$day/$month/$year"

        ReactiveSubject.next(actionData)
        this.dismiss()
    }
}
