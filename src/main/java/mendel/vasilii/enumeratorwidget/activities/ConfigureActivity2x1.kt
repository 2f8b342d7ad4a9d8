/*
 * Lets the user set up or edit a 2x1 counter widget (title, value, background and text colour,
 * margin), then saves it and either draws the widget directly or asks its provider to refresh it.
 * onCreate picks the edit flow when a TYPE extra is present, otherwise the add flow, and both fill
 * widgetData2x1 before any listener can touch it. Colour choices arrive through onNext as
 * ActionData, and each one is applied to the preview and saved in QueryPreference. addWidget
 * builds the RemoteViews and returns RESULT_OK to the host, while updateWidget sends an update
 * broadcast for the one id.
 */
package mendel.vasilii.enumeratorwidget.activities

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText

import mendel.vasilii.enumeratorwidget.QueryPreference
import mendel.vasilii.enumeratorwidget.R
import mendel.vasilii.enumeratorwidget.data.ActionData
import mendel.vasilii.enumeratorwidget.data.WidgetData2x1
import mendel.vasilii.enumeratorwidget.database.EnumeratorDatabase
import mendel.vasilii.enumeratorwidget.dialogs.ColorPickDialog
import mendel.vasilii.enumeratorwidget.images.ImageEdit
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider2x1
import mendel.vasilii.enumeratorwidget.reactive.ActionDataObserver
import mendel.vasilii.enumeratorwidget.reactive.ReactiveInterface
import mendel.vasilii.enumeratorwidget.reactive.ReactiveSubject
import mendel.vasilii.enumeratorwidget.services.Edit2x1Service

class ConfigureActivity2x1 : AppCompatActivity(), ReactiveInterface<ActionData> {

    /**
     * Filled by setNewWidget or setUpdateWidget during onCreate, so the later `!!` uses rely on
     * onCreate having run first.
     */
    private var widgetData2x1: WidgetData2x1? = null
    private var mAppWidgetId: Int = 0
    /**
     * Set in onCreate and completed in onDestroy, so it lives exactly as long as the activity.
     */
    private lateinit var mObserver: ActionDataObserver


    /**
     * The colour arrives as a decimal string under ITEM_COLOR and is parsed with Integer.parseInt.
     * A missing entry throws at the `!!`, and any action not listed here is ignored.
     */
    override fun onNext(message: ActionData) {

        when (message.actionName) {

            ActionData.ACTION_SET_WIDGET_COLOR -> setWidgetFirstColor(
                Integer.parseInt(
                    message.data[ActionData.ITEM_COLOR]!!
                )
            )
            ActionData.ACTION_SET_TEXT_COLOR -> setTextColor(Integer.parseInt(message.data[ActionData.ITEM_COLOR]!!))

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.configure_layout_2x1)

        // The observer is subscribed before the colour-picker buttons are wired, so onNext can
        // receive their results; onDestroy pairs this with onComplete.
        mObserver = ActionDataObserver(this)
        ReactiveSubject.addSubscribe(mObserver)

        // Only getIntent in the companion sets TYPE, so its presence marks the edit flow that a
        // click on an existing widget opens.
        if (intent.getStringExtra(TYPE) != null) {
            setUpdateWidget()
        } else {
            Log.d("MyTag", "action=" + intent.action)

            setNewWidget()
        }
        setMargin()

        findViewById<ImageButton>(R.id.first_color).setOnClickListener {
            pickWidgetColor(ActionData.ACTION_SET_WIDGET_COLOR)
        }

        findViewById<ImageButton>(R.id.text_color).setOnClickListener {
            pickTextColor()
        }

        findViewById<LinearLayout>(R.id.layout_margin).setOnClickListener {
            pickMargin()
        }

    }

    private fun setNewWidget() {
        val extras = intent.extras
        if (extras != null) {
            // Without the extra, the id stays as it is: INVALID_APPWIDGET_ID, or the edited
            // widget's id when setUpdateWidget falls back here.
            mAppWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                mAppWidgetId
            )
        }

        // A fresh WidgetData2x1 takes the host-supplied id, which is the key later used to save it
        // and to build its click intents.
        widgetData2x1 = WidgetData2x1()
        widgetData2x1!!.id = mAppWidgetId

        val colorFirst = QueryPreference.getColorWidget(this)
        // Zero counts as "no saved colour", so a stored value of 0 (fully transparent black) is
        // not reapplied and the data class default stays.
        if (colorFirst != 0) setWidgetFirstColor(colorFirst)

        val colorText = QueryPreference.getColorText(this)
        if (colorText != 0) setTextColor(colorText)

        // действие по добавлению виджета
        findViewById<Button>(R.id.button_add).setOnClickListener { addWidget() }
    }

    private fun setUpdateWidget() {
        // If ID is missing the id falls back to INVALID_APPWIDGET_ID, and the database lookup
        // below is made with that value.
        mAppWidgetId = intent.getIntExtra(ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // A database instance is constructed before the companion-level calls, the same pattern
        // used in updateWidget and addWidget.
        EnumeratorDatabase(this)
        widgetData2x1 = EnumeratorDatabase.getWidgetData2x1(mAppWidgetId)
        // When no row exists for this id, setNewWidget runs instead and the button keeps its add
        // behaviour.
        if (widgetData2x1 == null) {
            setNewWidget()
            return
        }

        this.findViewById<TextInputEditText>(R.id.text_title)
            .setText(widgetData2x1!!.title)
        this.findViewById<EditText>(R.id.text_value)
            .setText(widgetData2x1!!.value.toString())


        // Reapplying the stored colours also writes them back into QueryPreference, so they become
        // the defaults for the next new widget.
        setWidgetFirstColor(widgetData2x1!!.firstColor)
        setTextColor(widgetData2x1!!.textColor)

        findViewById<Button>(R.id.button_add).setText(getString(R.string.update))
        findViewById<Button>(R.id.button_add).setOnClickListener { updateWidget() }
    }


    override fun onDestroy() {
        super.onDestroy()
        mObserver.onComplete()
    }

    /**
     * The action string is sent along with the dialog, and onNext uses it to decide which colour
     * the result sets.
     */
    private fun pickWidgetColor(action: String) {

        val actionData = ActionData(action)
        val view = ColorPickDialog(this, actionData)

        view.requestWindowFeature(Window.FEATURE_NO_TITLE)
        view.show()
    }

    private fun pickTextColor() {

        val actionData = ActionData(ActionData.ACTION_SET_TEXT_COLOR)
        val view = ColorPickDialog(this, actionData)

        view.requestWindowFeature(Window.FEATURE_NO_TITLE)
        view.show()
    }

    fun pickMargin() {

        val builder = AlertDialog.Builder(this)
        builder.setItems(R.array.margins_widget1x1) { d, i ->
            widgetData2x1!!.margin = 2 * i
            setMargin()
            d.dismiss()
        }

        builder.show()
    }

    @Suppress("DEPRECATION")
    private fun fromHtml(string: String): Spanned {

        // On API 24 and later the mode-taking overload is used, and older devices fall back to the
        // deprecated one that the annotation covers.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY)
        } else Html.fromHtml(string)
    }

    private fun setWidgetFirstColor(color: Int) {

        QueryPreference.setColorWidget(this, color)
        widgetData2x1!!.firstColor = color

        // The white drawable is tinted to the chosen colour so that it can serve as the swatch on
        // the button.
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.color_white)
        val modifBitmap = ImageEdit.bitmapToColor(bitmap, color)
        findViewById<ImageButton>(R.id.first_color).setImageBitmap(modifBitmap)

        // A light background gets a black title and a dark one gets a white title, so the app name
        // stays readable on the tinted action bar.
        if (ImageEdit.colorIsLight(widgetData2x1!!.firstColor))
            supportActionBar!!.title = fromHtml(
                "<font color=\"black\">" + getString(R.string.app_name) + "</font>"
            )
        else
            supportActionBar!!.title = fromHtml(
                "<font color=\"white\">" + getString(R.string.app_name) + "</font>"
            )
        supportActionBar!!.setBackgroundDrawable(ColorDrawable(widgetData2x1!!.firstColor))

        // The status bar colour can only be set on API 21 and later; it takes a darker shade of
        // the widget colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ImageEdit.colorToDark(widgetData2x1!!.firstColor)
        }
    }

    private fun setTextColor(color: Int) {

        QueryPreference.setColorText(this, color)
        widgetData2x1!!.textColor = color

        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.color_white)
        val modifBitmap = ImageEdit.bitmapToColor(bitmap, color)
        findViewById<ImageButton>(R.id.text_color).setImageBitmap(modifBitmap)
    }


    private fun setMargin() {
        val list = resources.getStringArray(R.array.margins_widget1x1)
        // Index equals margin / 2, for example a margin of 4 gives label index 2.
        findViewById<TextView>(R.id.margin).text = list[widgetData2x1!!.margin / 2]
    }

    // событие по обновлению виджета
    private fun updateWidget() {

        widgetData2x1!!.title = findViewById<TextInputEditText>(R.id.text_title).text.toString()
        try {
            // Text that is not a number, such as an empty field or "12a", leaves the previous
            // value unchanged.
            widgetData2x1!!.value = findViewById<EditText>(R.id.text_value).text.toString().toInt()
        } catch (e: NumberFormatException) {
        }

        EnumeratorDatabase(this)
        // The data is saved before the broadcast goes out, so anything that reads it on update
        // sees the new fields.
        EnumeratorDatabase.setWidgetData2x1(widgetData2x1!!)

        // The broadcast carries only this widget's id, so WidgetProvider2x1 is asked to refresh
        // one widget.
        val intent = Intent(applicationContext, WidgetProvider2x1::class.java).apply {
            val ids = intArrayOf(mAppWidgetId)
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        applicationContext.sendBroadcast(intent)

        finish()
    }

    // событие по добавлению виджета
    private fun addWidget() {

        val context = this

        widgetData2x1!!.title = findViewById<TextInputEditText>(R.id.text_title).text.toString()
        try {
            widgetData2x1!!.value = findViewById<EditText>(R.id.text_value).text.toString().toInt()
        } catch (e: NumberFormatException) {
        }

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val remoteViews = RemoteViews(
            context.packageName,
            R.layout.widget_layout_2x1
        )

        EnumeratorDatabase(context)
        EnumeratorDatabase.setWidgetData2x1(widgetData2x1!!)

        // setCharSequence calls the view's setText method by name, which is how RemoteViews sets
        // text on a view it does not hold.
        remoteViews.setCharSequence(
            R.id.number_text, "setText",
            widgetData2x1!!.value.toString()
        )
        remoteViews.setCharSequence(
            R.id.bottom_text, "setText",
            widgetData2x1!!.title
        )

        remoteViews.setBitmap(
            R.id.image_background,
            "setImageBitmap",
            ImageEdit.getFirstBackground2x1(context, widgetData2x1!!.firstColor)
        )

        val arrowPrev = BitmapFactory.decodeResource(resources, R.drawable.arrow_prev)
        remoteViews.setBitmap(
            R.id.img_prev,
            "setImageBitmap",
            ImageEdit.bitmapToColor(arrowPrev, widgetData2x1!!.textColor)
        )
        val arrowNext = BitmapFactory.decodeResource(resources, R.drawable.arrow_next)
        remoteViews.setBitmap(
            R.id.img_next,
            "setImageBitmap",
            ImageEdit.bitmapToColor(arrowNext, widgetData2x1!!.textColor)
        )

        remoteViews.setTextColor(R.id.number_text, widgetData2x1!!.textColor)
        remoteViews.setTextColor(R.id.bottom_text, widgetData2x1!!.textColor)

        var margin = 0
        // Only 2 and 4 map to a dimension resource, and every other value leaves the padding at 0.
        when (widgetData2x1!!.margin) {
            2 -> margin = resources.getDimensionPixelSize(R.dimen.margin2)
            4 -> margin = resources.getDimensionPixelSize(R.dimen.margin4)
        }
        remoteViews.setViewPadding(R.id.main_layout, margin, margin, margin, margin)

        // Tapping the value reopens this activity in edit mode. Using the widget id as the request
        // code keeps each widget's PendingIntent separate, because Intent equality ignores extras
        // and FLAG_UPDATE_CURRENT would otherwise overwrite one widget's id with another's.
        val intent = getIntent(context, widgetData2x1!!.id)
        remoteViews.setOnClickPendingIntent(
            R.id.value_layout,
            PendingIntent.getActivity(context, widgetData2x1!!.id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        )

        val minusIntent = Edit2x1Service.getMinusIntent(applicationContext, mAppWidgetId)
        remoteViews.setOnClickPendingIntent(
            R.id.img_prev, PendingIntent.getService(
                context, -widgetData2x1!!.id, minusIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        val plusIntent = Edit2x1Service.getPlusIntent(applicationContext, mAppWidgetId)
        remoteViews.setOnClickPendingIntent(
            R.id.img_next, PendingIntent.getService(
                context, widgetData2x1!!.id, plusIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )

        // The views are pushed directly here because the provider is not asked to draw a newly
        // added widget.
        appWidgetManager.updateAppWidget(mAppWidgetId, remoteViews)

        val resultValue = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
        }

        // Under the configuration contract, the host keeps the widget only when RESULT_OK comes
        // back with its id; any other result counts as cancelled.
        setResult(Activity.RESULT_OK, resultValue)

        finish()
    }

    companion object {
        const val TYPE = "type"
        const val TYPE_EDIT = "type_edit"

        const val ID = "id"

        /**
         * Builds the edit-mode intent that onCreate recognises by its TYPE extra, with ID carrying
         * the widget id that setUpdateWidget loads.
         */
        fun getIntent(context: Context, id: Int): Intent {

            return Intent(context, ConfigureActivity2x1::class.java).apply {
                putExtra(TYPE, TYPE_EDIT)
                putExtra(ID, id)
            }
        }
    }

}
