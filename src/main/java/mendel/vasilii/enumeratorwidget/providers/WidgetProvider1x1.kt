/*
 * Renders every 1x1 widget the system asks it to update from the data stored for that widget id.
 * For each id it reads the stored record, writes the title, the size of the count and a label for
 * its type, and picks a square or long tinted background from the widget's current size. The sign
 * of the count decides which tinted arrow appears. A tap on the widget opens the configuration
 * screen. When the size options change, the widget is redrawn through onUpdate, and when widgets
 * are removed their stored data is deleted.
 */
package mendel.vasilii.enumeratorwidget.providers

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import java.util.Date

import kotlin.math.abs

import mendel.vasilii.enumeratorwidget.R
import mendel.vasilii.enumeratorwidget.activities.ConfigureActivity1x1
import mendel.vasilii.enumeratorwidget.database.EnumeratorDatabase
import mendel.vasilii.enumeratorwidget.images.ImageEdit

class WidgetProvider1x1 : AppWidgetProvider() {
    override fun onUpdate(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetIds: IntArray?
    ) {
        // The database object is created before the static lookups below, which are called on the
        // class itself.
        EnumeratorDatabase(context!!)
        for (i in appWidgetIds!!) {
            val views = RemoteViews(context.packageName, R.layout.widget_layout_1x1)
            val widgetData1x1 = EnumeratorDatabase.getWidgetData1x1(i)
            // Ids with no stored record are skipped and their widget is not updated.
            if (widgetData1x1 != null) {
                // The size options are looked up with the stored id, while the finished views are
                // pushed to the id from the loop.
                val bundle = appWidgetManager!!.getAppWidgetOptions(widgetData1x1.id)
                val date = Date(System.currentTimeMillis())
                Log.d(
                    "MyTag",
                    "delta=" + widgetData1x1.getDelta(date) + " type=" + widgetData1x1.type
                )
                Log.d(
                    "MyTag",
                    "colorW=" + widgetData1x1.color + " color=" + widgetData1x1.type
                )
                // The count is computed once here and that value drives both the number and the
                // arrow choice below.
                val delta: Long = widgetData1x1.getDelta(date)
                views.setCharSequence(R.id.top_text, "setText", widgetData1x1.title)
                views.setCharSequence(
                    R.id.number_text,
                    "setText",
                    "" + abs(delta)
                )
                views.setCharSequence(
                    R.id.bottom_text,
                    "setText",
                    context.resources.getStringArray(R.array.types_widget_base)[widgetData1x1.type]
                )
                // A widget taller than half its width gets the square background, a wider one the long background
                if (bundle!!.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1) * 2 > bundle.getInt(
                        AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1
                    )
                ) {
                    views.setBitmap(
                        R.id.image_background,
                        "setImageBitmap",
                        ImageEdit.getBackground1x1(context, widgetData1x1)
                    )
                } else {
                    views.setBitmap(
                        R.id.image_background,
                        "setImageBitmap",
                        ImageEdit.getBackground1x1Long(context, widgetData1x1)
                    )
                }
                views.setTextColor(R.id.top_text, widgetData1x1.textColor)
                views.setTextColor(R.id.number_text, widgetData1x1.textColor)
                views.setTextColor(R.id.bottom_text, widgetData1x1.textColor)
                // Both arrows are hidden first so an arrow from an earlier update does not linger,
                // and a count of zero shows neither.
                views.setViewVisibility(R.id.arrow_back, View.GONE)
                views.setViewVisibility(R.id.arrow_forward, View.GONE)
                if (delta > 0) {
                    views.setViewVisibility(R.id.arrow_back, View.VISIBLE)
                    // The arrow drawable is recolored to the text color, so it matches the text on
                    // any background.
                    val bitmapBack =
                        BitmapFactory.decodeResource(context.resources, R.drawable.arrow_back)
                    views.setBitmap(
                        R.id.arrow_back, "setImageBitmap", ImageEdit.bitmapToColor(
                            bitmapBack,
                            widgetData1x1.textColor
                        )
                    )
                } else if (delta < 0) {
                    views.setViewVisibility(R.id.arrow_forward, View.VISIBLE)
                    val bitmapForward =
                        BitmapFactory.decodeResource(context.resources, R.drawable.arrow_forward)
                    views.setBitmap(
                        R.id.arrow_forward, "setImageBitmap", ImageEdit.bitmapToColor(
                            bitmapForward,
                            widgetData1x1.textColor
                        )
                    )
                }
                // Only margins of 2 and 4 map to a padding dimension, and any other value gives no
                // padding.
                val padding = when (widgetData1x1.margin) {
                    2 -> context.resources.getDimensionPixelSize(R.dimen.margin2)
                    4 -> context.resources.getDimensionPixelSize(R.dimen.margin4)
                    else -> 0
                }
                views.setViewPadding(R.id.main_layout, padding, padding, padding, padding)
                val configureAppWidget =
                    ConfigureActivity1x1.getIntent(context, widgetData1x1.id)
                // Using the widget id as the request code gives each widget its own PendingIntent,
                // and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
                val configurePendingIntent = PendingIntent.getActivity(
                    context,
                    widgetData1x1.id,
                    configureAppWidget,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                views.setOnClickPendingIntent(R.id.main_layout, configurePendingIntent)
                appWidgetManager.updateAppWidget(i, views)
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Redrawing on a size change lets the square-or-long background check run against the new
        // size.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        EnumeratorDatabase(context!!)
        for (i in appWidgetIds!!) {
            // Removes the stored record for each removed widget so its data does not outlive it.
            EnumeratorDatabase.deleteWidgetData1x1(i)
        }
    }
}
