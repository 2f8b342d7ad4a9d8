/*
 * Turns the cursor's current row into one of three widget data objects, looking up each column by
 * name. Each method reads only the row the cursor is on and never moves it, so the caller
 * positions the cursor first and calls one method per row. The 1x1 and 2x2 readers fill the shared
 * WidgetDataBase fields and differ only in their margin columns, while the 2x1 reader fills its
 * own class from a separate set of columns.
 */
package mendel.vasilii.enumeratorwidget.database

import android.database.Cursor
import android.database.CursorWrapper
import mendel.vasilii.enumeratorwidget.data.WidgetData1x1
import mendel.vasilii.enumeratorwidget.data.WidgetData2x1
import mendel.vasilii.enumeratorwidget.data.WidgetData2x2

/**
 * Class for wrapping a database cursor and convert it to a data class
 */
class EnumeratorCursorWrapper(cursor: Cursor) : CursorWrapper(cursor) {

    /**
     * Convert database cursor to WidgetData1x1
     */
    fun getWidgetData1x1(): WidgetData1x1 {

        // getColumnIndex gives -1 for a name the cursor lacks, so these names must match the
        // query's columns.
        val widgetId = getInt(getColumnIndex("widget_id"))
        val title = getString(getColumnIndex("title"))
        val color = getInt(getColumnIndex("color"))
        val textColor = getInt(getColumnIndex("text_color"))
        val border = getInt(getColumnIndex("border"))
        // date is epoch milliseconds, since getDelta in WidgetDataBase compares it with the
        // current time.
        val date = getLong(getColumnIndex("date"))
        val type = getInt(getColumnIndex("type"))
        val margin = getInt(getColumnIndex("margin"))

        val widgetData = WidgetData1x1()

        widgetData.id = widgetId
        widgetData.title = title
        widgetData.color = color
        widgetData.textColor = textColor
        widgetData.border = border
        widgetData.date = date
        widgetData.type = type
        widgetData.margin = margin

        return widgetData
    }

    /**
     * Convert database cursor to WidgetData2x2
     */
    fun getWidgetData2x2(): WidgetData2x2 {

        val widgetId = getInt(getColumnIndex("widget_id"))
        val title = getString(getColumnIndex("title"))
        val color = getInt(getColumnIndex("color"))
        val textColor = getInt(getColumnIndex("text_color"))
        val border = getInt(getColumnIndex("border"))
        val date = getLong(getColumnIndex("date"))
        val type = getInt(getColumnIndex("type"))
        // The 2x2 row stores horizontal and vertical margins in two columns instead of one.
        val marginW = getInt(getColumnIndex("margin_w"))
        val marginH = getInt(getColumnIndex("margin_h"))

        val widgetData = WidgetData2x2()

        widgetData.id = widgetId
        widgetData.title = title
        widgetData.color = color
        widgetData.textColor = textColor
        widgetData.border = border
        widgetData.date = date
        widgetData.type = type
        widgetData.marginW = marginW
        widgetData.marginH = marginH

        return widgetData
    }

    /**
     * Convert database cursor to WidgetData2x1
     */
    fun getWidgetData2x1(): WidgetData2x1 {

        // The 2x1 row has no date, type or border; it holds a stored value and two background
        // colors instead.
        val widgetId = getInt(getColumnIndex("widget_id"))
        val title = getString(getColumnIndex("title"))
        val value = getInt(getColumnIndex("value"))
        val firstColor = getInt(getColumnIndex("first_color"))
        val secondColor = getInt(getColumnIndex("second_color"))
        val textColor = getInt(getColumnIndex("text_color"))
        val margin = getInt(getColumnIndex("margin"))

        val widgetData = WidgetData2x1()

        widgetData.id = widgetId
        widgetData.title = title
        widgetData.value = value
        widgetData.firstColor = firstColor
        widgetData.secondColor = secondColor
        widgetData.textColor = textColor
        widgetData.margin = margin

        return widgetData
    }

}
