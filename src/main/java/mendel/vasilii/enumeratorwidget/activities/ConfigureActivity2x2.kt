/*
 * Configuration screen for a 2x2 home-screen widget, serving both first placement and later
 * editing. onCreate subscribes an ActionDataObserver to ReactiveSubject, then takes the edit path
 * when the launching intent has a TYPE extra (as getIntent builds it) and otherwise the new-widget
 * path. All choices are written into the single WidgetData2x2 held in widgetData2x2: list dialogs
 * change it directly, and colour or date results arrive as ActionData messages through onNext.
 * Adding saves the data, builds the widget's RemoteViews here and returns RESULT_OK; updating
 * saves it and broadcasts ACTION_APPWIDGET_UPDATE to WidgetProvider2x2.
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
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText

import java.util.Calendar
import java.util.Date

import mendel.vasilii.enumeratorwidget.QueryPreference
import mendel.vasilii.enumeratorwidget.R
import mendel.vasilii.enumeratorwidget.data.ActionData
import mendel.vasilii.enumeratorwidget.data.WidgetData2x2
import mendel.vasilii.enumeratorwidget.database.EnumeratorDatabase
import mendel.vasilii.enumeratorwidget.dialogs.ColorPickDialog
import mendel.vasilii.enumeratorwidget.dialogs.DatePickDialog
import mendel.vasilii.enumeratorwidget.images.ImageEdit
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider2x2
import mendel.vasilii.enumeratorwidget.reactive.ActionDataObserver
import mendel.vasilii.enumeratorwidget.reactive.ReactiveInterface
import mendel.vasilii.enumeratorwidget.reactive.ReactiveSubject

/**
 * Implements ReactiveInterface<ActionData> so the observer created in onCreate can hand messages
 * to onNext.
 */
class ConfigureActivity2x2 : AppCompatActivity(), ReactiveInterface<ActionData> {

    /**
     * Stays INVALID_APPWIDGET_ID when a new-widget intent carries no extras.
     */
    private var mAppWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var mObserver: ActionDataObserver
    /**
     * Null until setNewWidget or setUpdateWidget runs; every later use dereferences it with !!, so
     * those must come first.
     */
    private var widgetData2x2: WidgetData2x2? = null

    /**
     * Colours arrive as decimal strings and go through Integer.parseInt; a missing key fails on
     * !!, a non-numeric value throws NumberFormatException, and any other action name is ignored.
     */
    override fun onNext(message: ActionData) {
        when (message.actionName) {
            ActionData.ACTION_SET_WIDGET_COLOR -> {
                val c = message.data[ActionData.ITEM_COLOR]!!
                setWidgetColor(Integer.parseInt(c))
            }
            ActionData.ACTION_SET_TEXT_COLOR -> {
                val c = message.data[ActionData.ITEM_COLOR]!!
                setTextColor(Integer.parseInt(c))
            }
            ActionData.ACTION_SET_DATE -> {
                val dt = message.data[ActionData.ITEM_DATE]!!
                setDate(dt)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.configure_layout_2x2)
        mObserver = ActionDataObserver(this)
        // Paired with mObserver.onComplete in onDestroy.
        ReactiveSubject.addSubscribe(mObserver)
        // Only the presence of TYPE is checked, not its value.
        if (this.intent.getStringExtra(TYPE) != null) {
            setUpdateWidget()
        } else {
            Log.d("MyTag", "action=" + this.intent.action)
            setNewWidget()
        }
        // Both read widgetData2x2, so they must run after the setup call above has filled it.
        setType()
        setMargin()
        findViewById<ImageButton>(R.id.color_widget).setOnClickListener { pickWidgetColor() }
        findViewById<ImageButton>(R.id.color_text).setOnClickListener { pickTextColor() }
        findViewById<TextView>(R.id.date_text).setOnClickListener { pickDate() }
        findViewById<LinearLayout>(R.id.layout_type).setOnClickListener { pickType() }
        findViewById<LinearLayout>(R.id.layout_margin_w).setOnClickListener { pickMarginW() }
        findViewById<LinearLayout>(R.id.layout_margin_h).setOnClickListener { pickMarginH() }

    }

    /**
     * Builds a fresh record dated now with type 0, and restores the last colours saved in
     * QueryPreference; a stored 0 is treated as unset, so colour 0 is never restored.
     */
    private fun setNewWidget() {
        val extras = this.intent.extras
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                mAppWidgetId
            )
        }
        widgetData2x2 = WidgetData2x2()
        widgetData2x2!!.id = mAppWidgetId
        widgetData2x2!!.date = System.currentTimeMillis()
        widgetData2x2!!.type = 0
        val colorWidget = QueryPreference.getColorWidget(this)
        if (colorWidget != 0) {
            setWidgetColor(colorWidget)
        }
        val colorText = QueryPreference.getColorText(this)
        if (colorText != 0) {
            setTextColor(colorText)
        }
        val date = findViewById<TextView>(R.id.date_text)
        // Shows today, matching the date stored in the record above.
        date.text = DateFormat.format("dd.MM.yyyy", System.currentTimeMillis())
        val buttonAdd = findViewById<Button>(R.id.button_add)
        buttonAdd.setOnClickListener { addWidget() }
    }

    /**
     * The id comes from the ID extra, defaulting to 0. With no stored record it falls back to
     * setNewWidget, which keeps this id unless the intent also carries EXTRA_APPWIDGET_ID.
     */
    private fun setUpdateWidget() {
        mAppWidgetId = this.intent.getIntExtra(ID, 0)
        // The instance is discarded; this matches the pattern in updateWidget and addWidget of
        // constructing it before the companion calls.
        EnumeratorDatabase(this)
        widgetData2x2 = EnumeratorDatabase.getWidgetData2x2(mAppWidgetId)
        if (widgetData2x2 == null) {
            setNewWidget()
            return
        }

        val title = findViewById<TextInputEditText>(R.id.text_title)
        title.setText(widgetData2x2!!.title)
        // setWidgetColor also writes QueryPreference, so editing a widget changes the defaults
        // offered to the next new one.
        setWidgetColor(widgetData2x2!!.color)
        setTextColor(widgetData2x2!!.textColor)
        val date = findViewById<TextView>(R.id.date_text)
        date.text = DateFormat.format("dd.MM.yyyy", widgetData2x2!!.date)
        val buttonAdd = findViewById<Button>(R.id.button_add)
        // Relabels the button and wires it to updateWidget instead of addWidget.
        buttonAdd.text = getString(R.string.update)
        buttonAdd.setOnClickListener { updateWidget() }
    }

    override fun onDestroy() {

        super.onDestroy()
        // Completes the observer subscribed in onCreate.
        mObserver.onComplete()
    }

    /**
     * type indexes types_widget_base directly, so it must stay within that array; the icon from
     * resourceType is tinted with colorAccent, using the theme-aware getColor on M and later.
     */
    private fun setType() {
        val types = resources.getStringArray(R.array.types_widget_base)
        val text = findViewById<TextView>(R.id.type)
        text.text = types[widgetData2x2!!.type]
        val icon = BitmapFactory.decodeResource(resources, widgetData2x2!!.resourceType)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<ImageView>(R.id.type_image).setImageBitmap(
                ImageEdit.bitmapToColor(
                    icon, resources.getColor(
                        R.color.colorAccent, theme
                    )
                )
            )
        } else {
            findViewById<ImageView>(R.id.type_image).setImageBitmap(
                ImageEdit.bitmapToColor(
                    icon,
                    resources.getColor(R.color.colorAccent)
                )
            )
        }
    }

    private fun pickWidgetColor() {
        val data = ActionData(ActionData.ACTION_SET_WIDGET_COLOR)
        val dialog = ColorPickDialog(this, data)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
    }

    private fun pickTextColor() {
        val data = ActionData(ActionData.ACTION_SET_TEXT_COLOR)
        val dialog = ColorPickDialog(this, data)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
    }

    private fun pickDate() {
        val dialog = DatePickDialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
    }

    /**
     * which is the tapped item's index, so storing it as type keeps it in range for setType.
     */
    private fun pickType() {
        val builder = AlertDialog.Builder(this)
        builder
            .setItems(R.array.types_widget_base) { dialog, which ->
                widgetData2x2!!.type = which
                setType()
                dialog.dismiss()
            }
        builder.show()
    }

    /**
     * Stores index times four, so items 0..3 become 0, 4, 8, 12; setMargin divides by 4 to get the
     * index back and addWidget maps 4, 8 and 12 to dimensions.
     */
    fun pickMarginW() {
        val builder = AlertDialog.Builder(this)
        builder
            .setItems(R.array.margins_widget2x2) { dialog, which ->
                widgetData2x2!!.marginW = which * 4
                setMargin()
                dialog.dismiss()
            }
        builder.show()
    }

    fun pickMarginH() {
        val builder = AlertDialog.Builder(this)
        builder
            .setItems(R.array.margins_widget2x2) { dialog, which ->
                widgetData2x2!!.marginH = which * 4
                setMargin()
                dialog.dismiss()
            }
        builder.show()
    }

    @Suppress("DEPRECATION")
    private fun fromHtml(html: String): Spanned {
        val result: Spanned
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            result = Html.fromHtml(html)
        }
        return result
    }

    @Suppress("DEPRECATION")
    private fun setWidgetColor(color: Int) {
        QueryPreference.setColorWidget(this, color)
        widgetData2x2!!.color = color
        val icon = BitmapFactory.decodeResource(
            resources, R.drawable.color_white
        )
        val swatch = ImageEdit.bitmapToColor(icon, color)
        findViewById<ImageButton>(R.id.color_widget).setImageBitmap(swatch)
        if (ImageEdit.colorIsLight(widgetData2x2!!.color)) {
            supportActionBar!!.title = fromHtml("<font color=\"black\">" + getString(R.string.app_name) + "</font>")
        }else {
            supportActionBar!!.title = fromHtml("<font color=\"white\">" + getString(R.string.app_name) + "</font>")
        }
        supportActionBar!!.setBackgroundDrawable(ColorDrawable(widgetData2x2!!.color))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ImageEdit.colorToDark(widgetData2x2!!.color)
        }
    }

    /**
     * Same as setWidgetColor for the swatch and preference, but leaves the action bar alone.
     */
    private fun setTextColor(color: Int) {
        QueryPreference.setColorText(this, color)
        widgetData2x2!!.textColor = color
        val icon = BitmapFactory.decodeResource(
            resources, R.drawable.color_white
        )
        val swatch = ImageEdit.bitmapToColor(icon, color)
        findViewById<ImageButton>(R.id.color_text).setImageBitmap(swatch)
    }

    /**
     * Expects "day/month/year"; input with fewer than three parts is ignored.
     */
    private fun setDate(dt: String) {
        val parts = dt.split("/")
        if (parts.size < 3) {
            return
        }
        val calendar = Calendar.getInstance()
        // Calendar.set takes year, month, day; the month part is passed unchanged, so Calendar
        // reads it as a zero-based index (0 is January), and the time of day stays the current
        // time.
        calendar.set(
            Integer.parseInt(parts[2]),
            Integer.parseInt(parts[1]),
            Integer.parseInt(parts[0])
        )
        widgetData2x2!!.date = calendar.timeInMillis
        val date = findViewById<TextView>(R.id.date_text)
        date.text = DateFormat.format("dd.MM.yyyy", widgetData2x2!!.date)
    }

    /**
     * Each margin is divided by 4 to index margins_widget2x2, e.g. marginW 8 shows item 2.
     */
    private fun setMargin() {
        val margins = resources.getStringArray(R.array.margins_widget2x2)
        var index = widgetData2x2!!.marginW / 4
        var text = findViewById<TextView>(R.id.margin_w)
        text.text = margins[index]
        index = widgetData2x2!!.marginH / 4
        text = findViewById<TextView>(R.id.margin_h)
        text.text = margins[index]
    }

    /**
     * Saves the title with the rest of the record, then sends an explicit update for this one
     * widget id so WidgetProvider2x2 redraws it; no result is set before finishing.
     */
    private fun updateWidget() {
        widgetData2x2!!.title = findViewById<TextInputEditText>(R.id.text_title).text.toString()
        EnumeratorDatabase(this)
        EnumeratorDatabase.setWidgetData2x2(widgetData2x2!!)
        val updateIntent = Intent(applicationContext, WidgetProvider2x2::class.java)
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(mAppWidgetId))
        applicationContext.sendBroadcast(updateIntent)
        finish()
    }

    /**
     * Saves the record first, then draws the widget here because the launcher is waiting on this
     * activity's result.
     */
    private fun addWidget() {
        widgetData2x2!!.title = findViewById<TextInputEditText>(R.id.text_title).text.toString()
        val context = this
        val widgetManager = AppWidgetManager.getInstance(context)
        val views = RemoteViews(packageName, R.layout.widget_layout_2x2)
        EnumeratorDatabase(context)
        EnumeratorDatabase.setWidgetData2x2(widgetData2x2!!)
        val date = Date(System.currentTimeMillis())
        // delta's sign chooses the arrow and only its absolute value is shown: -3 shows "3" with
        // the forward arrow, and 0 shows no arrow.
        val delta = widgetData2x2!!.getDelta(date)
        views.setCharSequence(R.id.top_text, "setText", widgetData2x2!!.title)
        views.setCharSequence(R.id.number_text, "setText", "" + Math.abs(delta))
        val types = context.resources.getStringArray(R.array.types_widget_base)
        views.setCharSequence(R.id.bottom_text, "setText", types[widgetData2x2!!.type])
        views.setBitmap(
            R.id.image_background,
            "setImageBitmap",
            ImageEdit.getBackground2x2(context, widgetData2x2!!)
        )
        views.setTextColor(R.id.top_text, widgetData2x2!!.textColor)
        views.setTextColor(R.id.number_text, widgetData2x2!!.textColor)
        views.setTextColor(R.id.bottom_text, widgetData2x2!!.textColor)
        // Both arrows are hidden first so at most one ends up visible.
        views.setViewVisibility(R.id.arrow_back, View.GONE)
        views.setViewVisibility(R.id.arrow_forward, View.GONE)
        if (delta > 0) {
            val arrow = BitmapFactory.decodeResource(
                context.resources, R.drawable.arrow_back
            )
            views.setBitmap(
                R.id.arrow_back, "setImageBitmap", ImageEdit.bitmapToColor(
                    arrow,
                    widgetData2x2!!.textColor
                )
            )
            views.setViewVisibility(R.id.arrow_back, View.VISIBLE)
        } else if (delta < 0) {
            val arrow = BitmapFactory.decodeResource(
                context.resources, R.drawable.arrow_forward
            )
            views.setBitmap(
                R.id.arrow_forward,
                "setImageBitmap",
                ImageEdit.bitmapToColor(arrow, widgetData2x2!!.textColor)
            )
            views.setViewVisibility(R.id.arrow_forward, View.VISIBLE)
        }
        // Any value other than 4, 8 or 12, including 0, gives no padding.
        val paddingW = when(widgetData2x2!!.marginW) {
            4 -> context.resources.getDimensionPixelSize(R.dimen.margin4)
            8 -> context.resources.getDimensionPixelSize(R.dimen.margin8)
            12 -> context.resources.getDimensionPixelSize(R.dimen.margin12)
            else -> 0
        }
        val paddingH = when(widgetData2x2!!.marginH) {
            4 -> context.resources.getDimensionPixelSize(R.dimen.margin4)
            8 -> context.resources.getDimensionPixelSize(R.dimen.margin8)
            12 -> context.resources.getDimensionPixelSize(R.dimen.margin12)
            else -> 0
        }
        views.setViewPadding(R.id.main_layout, paddingW, paddingH, paddingW, paddingH)
        // Tapping the widget reopens this activity in edit mode. Using the widget id as request
        // code keeps each widget's PendingIntent distinct, and FLAG_UPDATE_CURRENT refreshes its
        // extras.
        val intent = getIntent(context, widgetData2x2!!.id)
        views.setOnClickPendingIntent(
            R.id.main_layout, PendingIntent.getActivity(
                context,
                widgetData2x2!!.id, intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        widgetManager.updateAppWidget(mAppWidgetId, views)
        // RESULT_OK carrying the widget id confirms the placement to the host.
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
        setResult(Activity.RESULT_OK, resultValue)
        finish()
    }


    companion object {
        const val TYPE_EDIT = "type_edit"
        const val TYPE = "type"
        const val ID = "id"
        /**
         * Marks the intent with TYPE = TYPE_EDIT and the widget id; onCreate only tests that TYPE
         * is present, then setUpdateWidget reads ID.
         */
        fun getIntent(context: Context, id: Int): Intent {
            val intent = Intent(context, ConfigureActivity2x2::class.java)
            intent.putExtra(TYPE, TYPE_EDIT)
            intent.putExtra(ID, id)
            return intent
        }
    }
}
