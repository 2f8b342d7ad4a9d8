/*
 * Hosts the setup screen for a 1x1 home-screen widget, used both to place a new widget and to edit
 * an existing one. onCreate picks the path: an intent carrying the TYPE extra loads the saved
 * WidgetData1x1 by id, and any other intent starts from defaults. Picker dialogs and onNext write
 * into the shared widgetData1x1, which must be set before any setter runs, and mirror each change
 * in the form. The button then saves the data, and either draws the widget and returns RESULT_OK
 * or broadcasts an update to WidgetProvider1x1.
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

import kotlin.math.abs

import mendel.vasilii.enumeratorwidget.QueryPreference
import mendel.vasilii.enumeratorwidget.R
import mendel.vasilii.enumeratorwidget.data.ActionData
import mendel.vasilii.enumeratorwidget.data.WidgetData1x1
import mendel.vasilii.enumeratorwidget.database.EnumeratorDatabase
import mendel.vasilii.enumeratorwidget.dialogs.ColorPickDialog
import mendel.vasilii.enumeratorwidget.dialogs.DatePickDialog
import mendel.vasilii.enumeratorwidget.images.ImageEdit
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider1x1
import mendel.vasilii.enumeratorwidget.reactive.ActionDataObserver
import mendel.vasilii.enumeratorwidget.reactive.ReactiveInterface
import mendel.vasilii.enumeratorwidget.reactive.ReactiveSubject

class ConfigureActivity1x1 :  AppCompatActivity(),  ReactiveInterface<ActionData> {

    /**
     * Id of the widget being configured; stays 0 when neither the edit extra nor
     * EXTRA_APPWIDGET_ID supplies one.
     */
    private var mAppWidgetId : Int = 0
    /**
     * Null only until setNewWidget or setUpdateWidget runs; every later access uses !! and relies
     * on onCreate having made that call first.
     */
    private var widgetData1x1 : WidgetData1x1? = null
    /**
     * Created in onCreate and completed in onDestroy, so the subscription lasts exactly as long as
     * the activity.
     */
    private lateinit var mObserver: ActionDataObserver

    // Реактивное событие - свой класс
    override fun onNext(message: ActionData) {
        // Action names other than these three are ignored; for a matched name the expected key
        // must be in data, or !! throws.
        when (message.actionName ) {
            ActionData.ACTION_SET_WIDGET_COLOR -> setWidgetColor(message.data[ActionData.ITEM_COLOR]!!.toInt())
            ActionData.ACTION_SET_TEXT_COLOR -> setTextColor(message.data[ActionData.ITEM_COLOR]!!.toInt())
            ActionData.ACTION_SET_DATE -> setDate(message.data[ActionData.ITEM_DATE]!!)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.configure_layout_1x1)

        // подписываемся на события тут
        mObserver = ActionDataObserver(this)
        ReactiveSubject.addSubscribe(mObserver)

        // The TYPE extra comes only from getIntent, so its presence marks an edit of an existing
        // widget.
        if (intent.getStringExtra(TYPE )!= null) {
            setUpdateWidget()
        } else {
            Log.d("MyTag", "action=${intent.action}")
            setNewWidget()
        }
        // setType and setMargin index resource arrays from widgetData1x1, so they must follow the
        // branch that creates it.
        setType()
        setMargin()

        findViewById<ImageButton>(R.id.color_widget).setOnClickListener{pickWidgetColor()}

        findViewById<ImageButton>(R.id.color_text).setOnClickListener{pickTextColor()}

        findViewById<TextView>(R.id.date_text).setOnClickListener {pickDate() }

        findViewById<LinearLayout>(R.id.layout_type).setOnClickListener{pickType()}

        findViewById<LinearLayout>(R.id.layout_margin).setOnClickListener { pickMargin() }
    }

    private fun setNewWidget() {
        val extras = intent.extras
        if (extras != null) {
            // Without the extra the id stays as it is: 0, or the edited widget's id when
            // setUpdateWidget falls back here.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
        }
        widgetData1x1 = WidgetData1x1()
        widgetData1x1!!.id = mAppWidgetId
        widgetData1x1!!.date = System.currentTimeMillis()
        widgetData1x1!!.type = 0
        // A stored value of 0 is treated as "nothing saved" and leaves the WidgetData1x1 default
        // color in place.
        val colorWidget = QueryPreference.getColorWidget(this)
        if(colorWidget != 0) setWidgetColor(colorWidget)

        val colorText = QueryPreference.getColorText(this)
        if(colorText != 0) setTextColor(colorText)

        findViewById<TextView>(R.id.date_text).text =  DateFormat.format("dd.MM.yyyy", System.currentTimeMillis())

        // The add button is wired here; setUpdateWidget rewires the same button to updateWidget
        // instead.
        findViewById<Button>(R.id.button_add).setOnClickListener { addWidget() }
    }

    private fun setUpdateWidget() {
        // Reads the id put in by getIntent; a missing extra gives 0.
        mAppWidgetId = intent.getIntExtra(ID, 0)
        EnumeratorDatabase(this)
        // If nothing is stored for this id, it falls back to the new-widget setup, which keeps
        // this id unless the intent also has EXTRA_APPWIDGET_ID.
        widgetData1x1 = EnumeratorDatabase.getWidgetData1x1(mAppWidgetId) ?: return setNewWidget()

        findViewById<TextInputEditText>(R.id.text_title).setText(widgetData1x1!!.title)

        // setWidgetColor and setTextColor also save these colors to preferences, so opening a
        // widget for editing makes its colors the defaults for the next new widget.
        setWidgetColor(widgetData1x1!!.color)

        setTextColor(widgetData1x1!!.textColor)

        findViewById<TextView>(R.id.date_text).text = DateFormat.format("dd.MM.yyyy", widgetData1x1!!.date)

        findViewById<Button>(R.id.button_add).text = getString(R.string.update)

        findViewById<Button>(R.id.button_add).setOnClickListener { updateWidget() }
    }

    override fun onDestroy() {
        super.onDestroy()
         mObserver.onComplete()  //  отписываемся от событий
    }

    companion object {
        /**
         * Builds the edit intent that addWidget places behind the widget's click; both TYPE and ID
         * are needed for onCreate to reach setUpdateWidget.
         */
        fun getIntent(context: Context, id: Int): Intent {
            val i = Intent(context, ConfigureActivity1x1::class.java)
            i.putExtra(TYPE, TYPE_EDIT)
            i.putExtra(ID, id)
            return i
        }

        const val TYPE = "type"
        const val TYPE_EDIT = "type_edit"
        const val ID = "id"
    }

    private fun setType() {
        val array = resources.getStringArray(R.array.types_widget_base)
        // type is a direct index into types_widget_base, so it has to stay within that array's
        // bounds.
        findViewById<TextView>(R.id.type).text = array[widgetData1x1!!.type]

        val icon = BitmapFactory.decodeResource(resources, widgetData1x1!!.resourceType)
        // Resources.getColor with a theme exists only from API 23; older devices use the
        // deprecated overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<ImageView>(R.id.type_image).setImageBitmap(
                    ImageEdit.bitmapToColor(icon, resources.getColor(R.color.colorAccent, theme)))
        }else {
            @Suppress("DEPRECATION")
            findViewById<ImageView>(R.id.type_image).setImageBitmap(
                    ImageEdit.bitmapToColor(icon, resources.getColor(R.color.colorAccent)))
        }
    }

    private fun pickWidgetColor() {
        // The ActionData carries ACTION_SET_WIDGET_COLOR, the name that onNext routes to
        // setWidgetColor.
        val data = ActionData(ActionData.ACTION_SET_WIDGET_COLOR)

        val dialog = ColorPickDialog(this, data)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE )
        dialog.show()
    }

    private fun pickTextColor() {
        // Tagged with ACTION_SET_TEXT_COLOR so that onNext applies the result through
        // setTextColor.
        val data = ActionData(ActionData.ACTION_SET_TEXT_COLOR)

        val dialog = ColorPickDialog(this, data)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE )
        dialog.show()
    }

    private fun pickDate() {
        val dialog = DatePickDialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE )
        dialog.show()

    }

    private fun pickType() {
        val dialog = AlertDialog.Builder(this)

        // v is the position tapped in the list and becomes the stored type; setType then redraws
        // the label and icon for it.
        dialog.setItems(R.array.types_widget_base) { d, v ->
            widgetData1x1!!.type = v
            setType()
            d.dismiss()
        }
        dialog.show()
    }

    fun pickMargin() {
        val dialog = AlertDialog.Builder(this)

        dialog.setItems(R.array.margins_widget1x1) { d, v ->
            widgetData1x1!!.margin = v * 2
            setMargin()
            d.dismiss()
        }
        dialog.show()
    }

    @Suppress("DEPRECATION")
    private fun fromHtml(htmlString: String): Spanned  = when {
            // The overload with a flags argument exists only from API 24; earlier versions use the
            // single-argument form.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY)
            else -> Html.fromHtml(htmlString)
        }

    private fun setWidgetColor(color: Int) {
        // Each call saves the color as the preference that setNewWidget reads for the next new
        // widget.
        QueryPreference.setColorWidget(this, color)
        widgetData1x1!!.color = color

        val icon = BitmapFactory.decodeResource(resources, R.drawable.color_white)
        findViewById<ImageButton>(R.id.color_widget).
                setImageBitmap(ImageEdit.bitmapToColor(icon, color))

        // The action bar title is black on light colors and white otherwise, so it stays readable
        // over the new background.
        if(ImageEdit.colorIsLight(widgetData1x1!!.color)) {
            supportActionBar!!.title = fromHtml("<font color=\"black\">${getString(R.string.app_name)}</font>")
                }
        else {
            supportActionBar!!.title = fromHtml("<font color=\"white\">${getString(R.string.app_name)}</font>")
                   }

        supportActionBar!!.setBackgroundDrawable(ColorDrawable(widgetData1x1!!.color))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // statusBarColor is only available from API 21; the bar gets a darker shade of the
            // widget color.
            window.statusBarColor = ImageEdit.colorToDark(widgetData1x1!!.color)
        }
    }

    private fun setTextColor(color: Int) {
        QueryPreference.setColorText(this, color)
        widgetData1x1!!.textColor = color

        val icon = BitmapFactory.decodeResource(resources, R.drawable.color_white)
        findViewById<ImageButton>(R.id.color_text).
                setImageBitmap(ImageEdit.bitmapToColor(icon, color))
    }

     private fun setDate(dt: String) {
        val parts = dt.split("/")
        // Expects day/month/year separated by slashes; fewer than three parts leave the date
        // unchanged, and a non-numeric part makes toInt throw.
        if (parts.size < 3) return

        val st = Calendar.getInstance()
        // The middle part goes straight to Calendar.set as the month, which Calendar counts from
        // 0. Hours and minutes keep their current values.
        st.set(parts[2].toInt(), parts[1].toInt(), parts[0].toInt())

        widgetData1x1!!.date = st.timeInMillis
        findViewById<TextView>(R.id.date_text).text =
                DateFormat.format("dd.MM.yyyy", widgetData1x1!!.date)
    }

    private fun setMargin() {
        val array = resources.getStringArray(R.array.margins_widget1x1)
        // For a stored margin of 4, this shows array[2], the same entry that was picked.
        findViewById<TextView>(R.id.margin).text = array[widgetData1x1!!.margin / 2]
    }

    private fun updateWidget() {
        // The title is read from the field only on save; typing alone does not change
        // widgetData1x1.
        widgetData1x1!!.title = findViewById<TextInputEditText>(R.id.text_title).text.toString()

        EnumeratorDatabase(this)
        EnumeratorDatabase.setWidgetData1x1(widgetData1x1!!)

        val  intent = Intent(applicationContext, WidgetProvider1x1::class.java )
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        // Only this widget's id is listed, so the provider redraws just that widget. No result is
        // set, because editing does not come from the placement flow.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(mAppWidgetId) )
        applicationContext.sendBroadcast(intent)
        finish()
    }

    private fun addWidget() {
        widgetData1x1!!.title = findViewById<TextInputEditText>(R.id.text_title).text.toString()

        val appWidgetManager = AppWidgetManager.getInstance(this)
        val views = RemoteViews(packageName, R.layout.widget_layout_1x1 )

        EnumeratorDatabase(this)
        EnumeratorDatabase.setWidgetData1x1(widgetData1x1!!)

        // The sign of delta chooses the arrow below and its absolute value is the shown number: -5
        // shows "5" with the forward arrow.
        val delta = widgetData1x1!!.getDelta(Date(System.currentTimeMillis()))
        // setCharSequence with "setText" makes the widget host call TextView.setText on the named
        // view.
        views.setCharSequence(R.id.top_text, "setText", widgetData1x1!!.title)
        views.setCharSequence(R.id.number_text, "setText", "${ abs(delta) }")
        val array = resources.getStringArray(R.array.types_widget_base)
        views.setCharSequence(R.id.bottom_text, "setText", array[widgetData1x1!!.type])

       val icon = ImageEdit.getBackground1x1(this, widgetData1x1!!)
       views.setBitmap(R.id.image_background, "setImageBitmap",icon)

        views.setTextColor(R.id.top_text, widgetData1x1!!.textColor)
        views.setTextColor(R.id.number_text, widgetData1x1!!.textColor)
        views.setTextColor(R.id.bottom_text, widgetData1x1!!.textColor)

        /* скрываем стрелки */
        views.setViewVisibility(R.id.arrow_back,View.GONE)
        views.setViewVisibility(R.id.arrow_forward, View.GONE)

        /* стрелка вперед или назад */
        if (delta > 0) {
            val icon = BitmapFactory.decodeResource(resources, R.drawable.arrow_back)
            views.setBitmap(R.id.arrow_back, "setImageBitmap",
                    ImageEdit.bitmapToColor(icon, widgetData1x1!!.textColor))
             views.setViewVisibility(R.id.arrow_back,View.VISIBLE)
        }  else
            if (delta < 0) {
               val icon = BitmapFactory.decodeResource(resources, R.drawable.arrow_forward)
               views.setBitmap(R.id.arrow_forward, "setImageBitmap",
                      ImageEdit.bitmapToColor(icon, widgetData1x1!!.textColor))
               views.setViewVisibility(R.id.arrow_forward, View.VISIBLE)
           }

        /* margin */
        var margin = 0
        // Margin values other than 2 and 4, including 0, leave the padding at 0.
        when(widgetData1x1!!.margin) {
            2 ->  margin = resources.getDimensionPixelSize(R.dimen.margin2)
            4 ->  margin = resources.getDimensionPixelSize(R.dimen.margin4)
        }
        views.setViewPadding(R.id.main_layout, margin, margin, margin, margin)

        // The widget id is the request code, so each widget gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code.
        val pIntent = PendingIntent.getActivity(this, widgetData1x1!!.id,
                  getIntent(this, widgetData1x1!!.id), PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.main_layout, pIntent)

        // The widget is drawn here with the first view state; the later saved changes go through
        // updateWidget's broadcast instead.
        appWidgetManager.updateAppWidget(mAppWidgetId, views)

        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
        // AppWidgetManager keeps a newly placed widget only if the configure activity returns
        // RESULT_OK with its id.
        setResult(Activity.RESULT_OK, resultValue)
        finish()
    }
}
