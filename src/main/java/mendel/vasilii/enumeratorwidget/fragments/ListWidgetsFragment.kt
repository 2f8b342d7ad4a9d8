/*
 * Lists the home-screen widgets of one size that are both placed on the launcher and stored in the
 * app database, and opens that size's configure screen when a row is tapped. newInstance stores
 * the size code in the arguments. onCreate reads it, asks AppWidgetManager for that provider's
 * ids, filters them through the database and creates the adapter, so mIds is ready before
 * onCreateView attaches the adapter to the RecyclerView. Each holder loads its record from
 * EnumeratorDatabase on bind and keeps it for the click handler. The 2x1 size uses its own data
 * type, which shows a stored value instead of a date count.
 */
package mendel.vasilii.enumeratorwidget.fragments

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mendel.vasilii.enumeratorwidget.R
import mendel.vasilii.enumeratorwidget.activities.ConfigureActivity1x1
import mendel.vasilii.enumeratorwidget.activities.ConfigureActivity2x1
import mendel.vasilii.enumeratorwidget.activities.ConfigureActivity2x2
import mendel.vasilii.enumeratorwidget.data.WidgetData2x1
import mendel.vasilii.enumeratorwidget.data.WidgetDataBase
import mendel.vasilii.enumeratorwidget.database.EnumeratorDatabase
import mendel.vasilii.enumeratorwidget.images.ImageEdit
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider1x1
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider2x1
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider2x2
import java.util.Date

class ListWidgetsFragment : Fragment() {
    /**
     * One of the TYPE_ codes from the arguments; it picks the provider, the database loader, the
     * branch in bind and the configure activity.
     */
    private var mType = 0

    /**
     * Set only by verify, so a type code outside the three known ones leaves it uninitialized and
     * getItemCount throws once the list is shown.
     */
    lateinit var mIds: IntArray
    private lateinit var mAdapter: WidgetAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance is discarded; it is created with the activity before any of the
        // companion-level EnumeratorDatabase queries below run.
        EnumeratorDatabase(activity!!)

        // Throws if the fragment was created without arguments, which is why newInstance is the
        // way to build it.
        val arguments = arguments!!
        mType = arguments.getInt(TYPE)
        when (mType) {
            TYPE_1x1 -> {
                val ids = AppWidgetManager.getInstance(activity!!.application)
                        .getAppWidgetIds(ComponentName(activity!!.application, WidgetProvider1x1::class.java))
                verify(ids, TYPE_1x1)
            }
            TYPE_2x2 -> {
                val ids = AppWidgetManager.getInstance(activity!!.application)
                        .getAppWidgetIds(ComponentName(
                                activity!!.application,
                                WidgetProvider2x2::class.java))
                verify(ids, TYPE_2x2)
            }
            TYPE_2x1 -> {
                val ids = AppWidgetManager.getInstance(activity!!.application)
                        .getAppWidgetIds(ComponentName(
                                activity!!.application,
                                WidgetProvider2x1::class.java))
                verify(ids, TYPE_2x1)
            }
        }

        mAdapter = WidgetAdapter()

        activity!!.setTitle(R.string.your_widgets)
    }

    // Keeps only the widget ids that also exist in the database.
    private fun verify(ids: IntArray, type: Int) {
        // Launcher order is kept. For example, launcher ids [5, 7, 9] and database ids [7, 9, 12]
        // give mIds [7, 9]: database rows with no placed widget are dropped, and so are placed
        // widgets with no row.
        val dbIds = EnumeratorDatabase.getIds(type)
        val verifyIds = mutableListOf<Int>()
        ids.forEach {
            if (dbIds.contains(it)) {
                verifyIds.add(it)
            }
        }
        mIds = verifyIds.toIntArray()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.widgets_list_fragment, container, false)
        v.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            adapter = mAdapter
        }
        return v
    }

    /**
     * Both branches turn the formatted string resources into styled text; API 24 and later need
     * the mode flag, and older versions only have the one-argument form.
     */
    private fun fromHtml(html: String): Spanned =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(html)
            }


    /**
     * Reads mIds on every call rather than keeping its own copy.
     */
    inner class WidgetAdapter : RecyclerView.Adapter<WidgetHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetHolder =
                WidgetHolder(LayoutInflater.from(activity!!).inflate(R.layout.widget_list_item, parent, false))

        override fun getItemCount(): Int = mIds.size

        override fun onBindViewHolder(holder: WidgetHolder, position: Int) {
            holder.bind(mIds[position])
        }
    }

    inner class WidgetHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * bind sets the field for the current type and clears the other, so a recycled holder
         * never keeps a record of the wrong kind for tap.
         */
        var widgetData: WidgetDataBase? = null
        var widgetData2x1: WidgetData2x1? = null

        init {
            // Registered once per holder; tap uses whatever record the latest bind loaded.
            itemView.setOnClickListener { tap() }
        }

        fun bind(id: Int) {
            when (mType) {
                TYPE_1x1 -> {
                    widgetData = EnumeratorDatabase.getWidgetData1x1(id)
                    widgetData2x1 = null
                }
                TYPE_2x1 -> {
                    widgetData2x1 = EnumeratorDatabase.getWidgetData2x1(id)
                    widgetData = null
                }
                TYPE_2x2 -> {
                    widgetData = EnumeratorDatabase.getWidgetData2x2(id)
                    widgetData2x1 = null
                }
            }

            // The branch follows which record was loaded rather than mType; 1x1 and 2x2 share the
            // base type and layout.
            if (widgetData != null) {
                val typesEvent = resources.getStringArray(R.array.types_widget_base)

                itemView.findViewById<TextView>(R.id.text_title).apply {
                    text = fromHtml(getString(R.string.event_html, widgetData!!.title))
                }

                itemView.findViewById<TextView>(R.id.type_text).apply {
                    // The record's type is used as an index into the types_widget_base array, so
                    // it must lie within that array's bounds.
                    text = fromHtml(getString(R.string.counting_html, typesEvent[widgetData!!.type]))
                }

                val date = Date(System.currentTimeMillis())
                // Signed difference from now. A delta of 4 shows the record's "ago" string with 4,
                // -3 shows its "in" string with 3, and 0 shows the today string.
                val delta = widgetData!!.getDelta(date).toInt()
                if (delta > 0) {
                    itemView.findViewById<TextView>(R.id.text_days).text = getString(widgetData!!.stringResourceAgo, delta)
                } else if (delta < 0) {
                    itemView.findViewById<TextView>(R.id.text_days).text = getString(widgetData!!.stringResourceIn, -delta)
                } else {
                    itemView.findViewById<TextView>(R.id.text_days).text = getString(R.string.today)
                }

                // The white drawable is tinted to the record's color by ImageEdit.bitmapToColor
                // and becomes the swatch behind text_color; it is decoded again on every bind.
                val bitmap = BitmapFactory.decodeResource(resources, R.drawable.color_white)
                val background = BitmapDrawable(resources, ImageEdit.bitmapToColor(bitmap, widgetData!!.color))
                itemView.findViewById<TextView>(R.id.text_color).background = background

                itemView.findViewById<TextView>(R.id.text_color).setTextColor(widgetData!!.textColor)

                val bitmapResource = BitmapFactory.decodeResource(resources, widgetData!!.resourceType)
                // The themed getColor exists from API 23; older devices use the deprecated
                // overload without a theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    itemView.findViewById<ImageView>(R.id.type_image)
                            .setImageBitmap(ImageEdit.bitmapToColor(bitmapResource,
                                    resources.getColor(R.color.colorPrimary, activity!!.theme)))
                } else {
                    @Suppress("DEPRECATION")
                    itemView.findViewById<ImageView>(R.id.type_image)
                            .setImageBitmap(ImageEdit.bitmapToColor(bitmapResource,
                                    resources.getColor(R.color.colorPrimary)))
                }

            } else {
                // 2x1 rows show the stored value in place of the count type and set no date text
                // or type icon.
                itemView.findViewById<TextView>(R.id.text_title).apply {
                    text = fromHtml(getString(R.string.event_html, widgetData2x1!!.title))
                }

                itemView.findViewById<TextView>(R.id.type_text).apply {
                    text = fromHtml(getString(R.string.value_html, widgetData2x1!!.value.toString()))
                }

                val bitmap = BitmapFactory.decodeResource(resources, R.drawable.color_white)
                val background = BitmapDrawable(resources, ImageEdit.bitmapToColor(bitmap, widgetData2x1!!.firstColor))
                itemView.findViewById<TextView>(R.id.text_color).background = background

                itemView.findViewById<TextView>(R.id.text_color).setTextColor(widgetData2x1!!.textColor)
            }
        }

        /**
         * Passes the id of the bound record rather than the adapter position, so the configure
         * screen edits that exact widget.
         */
        internal fun tap() {
            when (mType) {
                TYPE_1x1 ->
                    startActivity(ConfigureActivity1x1.getIntent(activity!!,
                            widgetData!!.id))
                TYPE_2x2 ->
                    startActivity(ConfigureActivity2x2.getIntent(activity!!,
                            widgetData!!.id))
                TYPE_2x1 ->
                    startActivity(ConfigureActivity2x1.getIntent(activity!!,
                            widgetData2x1!!.id))
            }
        }
    }

    companion object {
        /**
         * Argument key and size codes; the numbers follow no size order, since 2x2 is 1 and 2x1 is
         * 2.
         */
        const val TYPE = "type"
        const val TYPE_1x1 = 0
        const val TYPE_2x2 = 1
        const val TYPE_2x1 = 2

        /**
         * The only place the arguments are set, and onCreate depends on them; the type is stored
         * under TYPE.
         */
        fun newInstance(context: Context, type: Int): ListWidgetsFragment = ListWidgetsFragment().apply {
            arguments = Bundle().apply {
                putInt(TYPE, type)
            }
        }
    }
}
