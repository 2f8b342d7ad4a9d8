/*
 * Renders each 2x2 widget that has a stored record, and drops the stored records of deleted
 * widgets. For each id, onUpdate reads the record from EnumeratorDatabase and fills a fresh
 * RemoteViews with the title, the absolute delta, the type label, the background bitmap, the text
 * color, a direction arrow and the padding. It then attaches a click that launches the intent from
 * ConfigureActivity2x2.getIntent for that record and pushes the views to AppWidgetManager. Both
 * callbacks construct EnumeratorDatabase before any of its class-level calls.
 */
package mendel.vasilii.enumeratorwidget.providers

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.widget.RemoteViews

import java.util.Date

import kotlin.math.abs

import mendel.vasilii.enumeratorwidget.R
import mendel.vasilii.enumeratorwidget.activities.ConfigureActivity2x2
import mendel.vasilii.enumeratorwidget.database.EnumeratorDatabase
import mendel.vasilii.enumeratorwidget.images.ImageEdit

class WidgetProvider2x2 : AppWidgetProvider() {

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        // The instance is created only for its side effect and then discarded; the lookups below
        // go through the class.
        EnumeratorDatabase(context!!)
        for (widgetId in appWidgetIds!!) {
            val widgetView = RemoteViews(context.packageName, R.layout.widget_layout_2x2)

            val data = EnumeratorDatabase.getWidgetData2x2(widgetId)

            // Ids without a stored record are skipped and receive no update.
            if (data == null) continue

            val time = System.currentTimeMillis()
            val deltaTime = data.getDelta(Date(time))

            widgetView.setCharSequence(R.id.top_text, "setText", data.title)
            // Only the magnitude is shown and the sign picks the arrow below; for example, a delta
            // of -3 shows 3 with the forward arrow.
            widgetView.setCharSequence(R.id.number_text, "setText", "${abs(deltaTime)}")
            // data.type indexes the types_widget_base string array, so it must lie within that
            // array's range.
            widgetView.setCharSequence(R.id.bottom_text, "setText", context.resources.getStringArray(R.array.types_widget_base)[data.type])
            widgetView.setBitmap(R.id.image_background, "setImageBitmap", ImageEdit.getBackground2x2(context, data))
            widgetView.setTextColor(R.id.top_text, data.textColor)
            widgetView.setTextColor(R.id.number_text, data.textColor)
            widgetView.setTextColor(R.id.bottom_text, data.textColor)

            // Both arrows start hidden so that at most one is shown, and none when the delta is
            // zero.
            widgetView.setViewVisibility(R.id.arrow_back, View.GONE)
            widgetView.setViewVisibility(R.id.arrow_forward, View.GONE)

            if (deltaTime > 0L) {
                widgetView.setViewVisibility(R.id.arrow_back, View.VISIBLE)
                val bitmapArrowBack = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_back)
                widgetView.setBitmap(R.id.arrow_back, "setImageBitmap", ImageEdit.bitmapToColor(bitmapArrowBack, data.textColor))
            } else if (deltaTime < 0L) {
                widgetView.setViewVisibility(R.id.arrow_forward, View.VISIBLE)
                val bitmapArrowForward = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_forward)
                widgetView.setBitmap(R.id.arrow_forward, "setImageBitmap", ImageEdit.bitmapToColor(bitmapArrowForward, data.textColor))
            }

            var paddingWidth = 0
            // Only 4, 8 and 12 map to dimension resources, and any other margin value leaves zero
            // padding. For example, marginW 8 pads left and right by margin8 pixels.
            when (data.marginW) {
                4 -> paddingWidth = context.resources.getDimensionPixelSize(R.dimen.margin4)
                8 -> paddingWidth = context.resources.getDimensionPixelSize(R.dimen.margin8)
                12 -> paddingWidth = context.resources.getDimensionPixelSize(R.dimen.margin12)
            }
            var paddingHeight = 0
            when (data.marginH) {
                4 -> paddingHeight = context.resources.getDimensionPixelSize(R.dimen.margin4)
                8 -> paddingHeight = context.resources.getDimensionPixelSize(R.dimen.margin8)
                12 -> paddingHeight = context.resources.getDimensionPixelSize(R.dimen.margin12)
            }
            widgetView.setViewPadding(R.id.main_layout, paddingWidth, paddingHeight, paddingWidth, paddingHeight)

            val clickIntent = ConfigureActivity2x2.getIntent(context, data.id)
            // Using data.id as the request code keeps each widget's PendingIntent distinct, since
            // intents that differ only in extras would otherwise match. FLAG_UPDATE_CURRENT
            // refreshes the extras of an existing one.
            widgetView.setOnClickPendingIntent(R.id.main_layout, PendingIntent.getActivity(context, data.id, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT))

            appWidgetManager!!.updateAppWidget(widgetId, widgetView)
        }
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        EnumeratorDatabase(context!!)
        for (widgetId in appWidgetIds!!) {
            EnumeratorDatabase.deleteWidgetData2x2(widgetId)
        }
    }

}
