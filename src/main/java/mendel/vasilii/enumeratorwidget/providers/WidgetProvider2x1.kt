/*
 * Renders each 2x1 widget from its stored record as a value with a title, a tinted long background
 * and two tinted arrow buttons. The value area opens the configuration screen. The arrows send
 * minus and plus intents to Edit2x1Service for the same widget id, each wrapped in its own service
 * PendingIntent. Changes to the size options trigger a redraw through onUpdate, and removing
 * widgets deletes their stored records.
 */
package mendel.vasilii.enumeratorwidget.providers

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.RemoteViews

import mendel.vasilii.enumeratorwidget.R
import mendel.vasilii.enumeratorwidget.activities.ConfigureActivity2x1
import mendel.vasilii.enumeratorwidget.database.EnumeratorDatabase
import mendel.vasilii.enumeratorwidget.images.ImageEdit
import mendel.vasilii.enumeratorwidget.services.Edit2x1Service

class WidgetProvider2x1 : AppWidgetProvider() {
    override fun onUpdate(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetIds: IntArray?
    ) {
        // The database object is created before the static lookups on the class in the loop.
        EnumeratorDatabase(context!!)
        for (i in appWidgetIds!!) {
            val views = RemoteViews(context.packageName, R.layout.widget_layout_2x1)
            val widgetData2x1 = EnumeratorDatabase.getWidgetData2x1(i)
            // Ids without a stored record are skipped and left as they are.
            if (widgetData2x1 != null) {
                views.setCharSequence(
                    R.id.number_text,
                    "setText",
                    widgetData2x1.value.toString()
                )
                views.setCharSequence(R.id.bottom_text, "setText", widgetData2x1.title)
                views.setBitmap(
                    R.id.image_background,
                    "setImageBitmap",
                    ImageEdit.getFirstBackground2x1(context, widgetData2x1.firstColor)
                )
                val color: Int = widgetData2x1.textColor
                val bitmapPrev =
                    BitmapFactory.decodeResource(context.resources, R.drawable.arrow_prev)
                views.setBitmap(
                    R.id.img_prev,
                    "setImageBitmap",
                    ImageEdit.bitmapToColor(bitmapPrev, color)
                )
                val bitmapNext =
                    BitmapFactory.decodeResource(context.resources, R.drawable.arrow_next)
                views.setBitmap(
                    R.id.img_next,
                    "setImageBitmap",
                    ImageEdit.bitmapToColor(bitmapNext, color)
                )
                views.setTextColor(R.id.number_text, widgetData2x1.textColor)
                views.setTextColor(R.id.bottom_text, widgetData2x1.textColor)
                // Margins of 2 and 4 select a padding dimension, and any other value leaves no
                // padding.
                val padding = when (widgetData2x1.margin) {
                    2 -> context.resources.getDimensionPixelSize(R.dimen.margin2)
                    4 -> context.resources.getDimensionPixelSize(R.dimen.margin4)
                    else -> 0
                }
                views.setViewPadding(R.id.main_layout, padding, padding, padding, padding)
                val configureAppWidget =
                    ConfigureActivity2x1.getIntent(context, widgetData2x1.id)
                val configurePendingIntent = PendingIntent.getActivity(
                    context,
                    widgetData2x1.id,
                    configureAppWidget,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                // Only the value area opens configuration, so taps on the arrows reach the service
                // instead.
                views.setOnClickPendingIntent(R.id.value_layout, configurePendingIntent)
                // Negative request code keeps the minus intent apart from the plus intent
                val decIntent: Intent = Edit2x1Service.getMinusIntent(context.applicationContext, i)
                val decPendingIntent = PendingIntent.getService(
                    context,
                    -widgetData2x1.id,
                    decIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                views.setOnClickPendingIntent(R.id.img_prev, decPendingIntent)
                val incIntent: Intent = Edit2x1Service.getPlusIntent(context.applicationContext, i)
                // The positive widget id is the request code for the plus intent, so each widget's
                // plus button has its own PendingIntent.
                val incPendingIntent = PendingIntent.getService(
                    context,
                    widgetData2x1.id,
                    incIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                views.setOnClickPendingIntent(R.id.img_next, incPendingIntent)
                appWidgetManager!!.updateAppWidget(i, views)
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
        // Options changes re-run the full rendering for just this widget.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        EnumeratorDatabase(context!!)
        for (i in appWidgetIds!!) {
            // Deletes the stored record of each removed widget.
            EnumeratorDatabase.deleteWidgetData2x1(i)
        }
    }
}
