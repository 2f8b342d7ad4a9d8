/*
 * Stores per-widget settings for three widget layouts, one SQLite table each (widget1x1,
 * widget2x2, widget2x1), through a single database handle shared in the companion object.
 * Constructing an EnumeratorDatabase once opens that handle, and every companion function uses it
 * afterwards, so calling them before any instance exists throws from the lateinit property. Writes
 * usually go through the set functions, which look up the widget id and then insert or update. The
 * get and getAll readers turn rows into data objects through EnumeratorCursorWrapper. Every table
 * query is sorted by widget_id ascending, so ids and lists come back in that order.
 */
package mendel.vasilii.enumeratorwidget.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import mendel.vasilii.enumeratorwidget.data.WidgetData1x1
import mendel.vasilii.enumeratorwidget.data.WidgetData2x1
import mendel.vasilii.enumeratorwidget.data.WidgetData2x2

class EnumeratorDatabase(context: Context) {

    companion object {

        /**
         * Opened once by the first constructor call, then shared by all instances and companion
         * calls.
         */
        lateinit var mDatabase: SQLiteDatabase
        /**
         * Guards init so that later instances reuse the first handle instead of opening another.
         */
        var isInit = false

        /**
         * Returns the widget ids stored in one table, in ascending order: type 0 reads widget1x1,
         * 1 reads widget2x2 and 2 reads widget2x1. Any other type matches no branch and yields an
         * empty array. For example, rows with widget_id 7 and 3 in widget2x2 give getIds(1) = [3,
         * 7].
         */
        fun getIds(type: Int): IntArray {

            val list = mutableListOf<Int>()

            when (type) {

                0 -> {
                    val cursorWrapper = queryWidgetData1x1(null, null)
                    // On an empty table moveToFirst leaves the cursor after the last row, so the
                    // loop below is skipped.
                    cursorWrapper.moveToFirst()

                    while (!cursorWrapper.isAfterLast) {
                        list.add(cursorWrapper.getInt(cursorWrapper.getColumnIndex("widget_id")))
                        cursorWrapper.moveToNext()
                    }

                    cursorWrapper.close()
                }

                1 -> {
                    val cursorWrapper = queryWidgetData2x2(null, null)
                    cursorWrapper.moveToFirst()

                    while (!cursorWrapper.isAfterLast) {
                        list.add(cursorWrapper.getInt(cursorWrapper.getColumnIndex("widget_id")))
                        cursorWrapper.moveToNext()
                    }

                    cursorWrapper.close()
                }

                2 -> {
                    val cursorWrapper = queryWidgetData2x1(null, null)
                    cursorWrapper.moveToFirst()

                    while (!cursorWrapper.isAfterLast) {
                        list.add(cursorWrapper.getInt(cursorWrapper.getColumnIndex("widget_id")))
                        cursorWrapper.moveToNext()
                    }

                    cursorWrapper.close()
                }
            }

            return list.toIntArray()
        }

        /**
         * Upsert keyed on widgetData.id: a lookup decides between insert and update, so a second
         * call with the same id rewrites the existing row instead of adding one.
         */
        fun setWidgetData1x1(widgetData: WidgetData1x1) {

            val data = getWidgetData1x1(widgetData.id)

            if (data == null) {
                addWidgetData1x1(widgetData)
            } else {
                updateWidgetData1x1(widgetData)
            }
        }

        /**
         * Same lookup-then-write for the widget2x2 table.
         */
        fun setWidgetData2x2(widgetData: WidgetData2x2) {

            val data = getWidgetData2x2(widgetData.id)

            if (data == null) {
                addWidgetData2x2(widgetData)
            } else {
                updateWidgetData2x2(widgetData)
            }
        }

        fun setWidgetData2x1(widgetData: WidgetData2x1) {

            val data = getWidgetData2x1(widgetData.id)

            if (data == null) {
                addWidgetData2x1(widgetData)
            } else {
                updateWidgetData2x1(widgetData)
            }
        }

        //Add

        fun addWidgetData1x1(widgetData: WidgetData1x1) {
            // Inserts without checking for an existing row with this widget_id; setWidgetData1x1
            // is the path that avoids duplicates.
            val values = getContentValues(widgetData)
            mDatabase.insert("widget1x1", null, values)
        }

        fun addWidgetData2x2(widgetData: WidgetData2x2) {
            val values = getContentValues(widgetData)
            mDatabase.insert("widget2x2", null, values)
        }

        fun addWidgetData2x1(widgetData: WidgetData2x1) {
            val values = getContentValues(widgetData)
            mDatabase.insert("widget2x1", null, values)
        }

        //Update

        fun updateWidgetData1x1(widgetData: WidgetData1x1) {
            // Matches every row with this widget_id; the values also carry widget_id, which
            // rewrites it with the same number.
            val whereClause = "widget_id=${widgetData.id}"
            val values = getContentValues(widgetData)
            mDatabase.update("widget1x1", values, whereClause, null)
        }

        fun updateWidgetData2x2(widgetData: WidgetData2x2) {
            val whereClause = "widget_id=${widgetData.id}"
            val values = getContentValues(widgetData)
            mDatabase.update("widget2x2", values, whereClause, null)
        }

        fun updateWidgetData2x1(widgetData: WidgetData2x1) {
            val whereClause = "widget_id=${widgetData.id}"
            val values = getContentValues(widgetData)
            mDatabase.update("widget2x1", values, whereClause, null)
        }

        //Delete

        fun deleteWidgetData1x1(id: Int) {
            // Removes all rows for this widget id; an id with no rows changes nothing.
            val whereClause = "widget_id=$id"
            mDatabase.delete("widget1x1", whereClause, null)
        }

        fun deleteWidgetData2x2(id: Int) {
            val whereClause = "widget_id=$id"
            mDatabase.delete("widget2x2", whereClause, null)
        }

        fun deleteWidgetData2x1(id: Int) {
            val whereClause = "widget_id=$id"
            mDatabase.delete("widget2x1", whereClause, null)
        }

        //Get

        fun getWidgetData1x1(id: Int): WidgetData1x1?{
            // Returns only the first matching row, or null when none exists; setWidgetData1x1
            // relies on that null to choose insert.
            val whereClause = "widget_id=$id"
            val cursorWrapper = queryWidgetData1x1(whereClause, null)

            cursorWrapper.moveToFirst()

            // isAfterLast stays true when moveToFirst found no row, which is how a missing id
            // becomes null.
            val widgetData = if (!cursorWrapper.isAfterLast){
                cursorWrapper.getWidgetData1x1()
            }else{
                null
            }
            cursorWrapper.close()
            return widgetData
        }

        fun getWidgetData2x2(id: Int): WidgetData2x2?{
            val whereClause = "widget_id=$id"
            val cursorWrapper = queryWidgetData2x2(whereClause, null)

            cursorWrapper.moveToFirst()

            val widgetData = if (!cursorWrapper.isAfterLast){
                cursorWrapper.getWidgetData2x2()
            }else{
                null
            }
            cursorWrapper.close()
            return widgetData
        }

        fun getWidgetData2x1(id: Int): WidgetData2x1?{
            val whereClause = "widget_id=$id"
            val cursorWrapper = queryWidgetData2x1(whereClause, null)

            cursorWrapper.moveToFirst()

            val widgetData = if (!cursorWrapper.isAfterLast){
                cursorWrapper.getWidgetData2x1()
            }else{
                null
            }
            cursorWrapper.close()
            return widgetData
        }

        /**
         * Reads every row of widget1x1 into objects in widget_id order; an empty table gives an
         * empty list.
         */
        fun getAllWidgetData1x1(): List<WidgetData1x1>{

            val list = mutableListOf<WidgetData1x1>()

            val cursorWrapper = queryWidgetData1x1(null, null)
            cursorWrapper.moveToFirst()

            while (!cursorWrapper.isAfterLast) {
                list.add(cursorWrapper.getWidgetData1x1())
                cursorWrapper.moveToNext()
            }

            cursorWrapper.close()

            return list
        }

        fun getAllWidgetData2x2(): List<WidgetData2x2>{

            val list = mutableListOf<WidgetData2x2>()

            val cursorWrapper = queryWidgetData2x2(null, null)
            cursorWrapper.moveToFirst()

            while (!cursorWrapper.isAfterLast) {
                list.add(cursorWrapper.getWidgetData2x2())
                cursorWrapper.moveToNext()
            }

            cursorWrapper.close()

            return list
        }

        fun getAllWidgetData2x1(): List<WidgetData2x1>{

            val list = mutableListOf<WidgetData2x1>()

            val cursorWrapper = queryWidgetData2x1(null, null)
            cursorWrapper.moveToFirst()

            while (!cursorWrapper.isAfterLast) {
                list.add(cursorWrapper.getWidgetData2x1())
                cursorWrapper.moveToNext()
            }

            cursorWrapper.close()

            return list
        }

        //Cursor

        private fun queryWidgetData1x1(whereClause: String?, whereArgs: Array<String>?): EnumeratorCursorWrapper{
            // The null column list selects every column, and rows are sorted by widget_id
            // ascending, which gives getIds and the getAll functions their order.
            val cursor = mDatabase.query("widget1x1", null, whereClause, whereArgs, null, null, "widget_id ASC")
            return EnumeratorCursorWrapper(cursor)
        }

        private fun queryWidgetData2x2(whereClause: String?, whereArgs: Array<String>?): EnumeratorCursorWrapper{
            val cursor = mDatabase.query("widget2x2", null, whereClause, whereArgs, null, null, "widget_id ASC")
            return EnumeratorCursorWrapper(cursor)
        }

        private fun queryWidgetData2x1(whereClause: String?, whereArgs: Array<String>?): EnumeratorCursorWrapper{
            val cursor = mDatabase.query("widget2x1", null, whereClause, whereArgs, null, null, "widget_id ASC")
            return EnumeratorCursorWrapper(cursor)
        }

        //element

        private fun getContentValues(widgetData: WidgetData1x1): ContentValues {
            // Keys must equal the column names that EnumeratorDbHelper creates for widget1x1; a
            // key with no matching column makes the insert or update statement fail.
            val values = ContentValues()
            values.put("widget_id", widgetData.id)
            values.put("title", widgetData.title)
            values.put("color", widgetData.color)
            values.put("text_color", widgetData.textColor)
            values.put("border", widgetData.border)
            values.put("date", widgetData.date)
            values.put("type", widgetData.type)
            values.put("margin", widgetData.margin)
            return values
        }

        private fun getContentValues(widgetData: WidgetData2x2): ContentValues {
            // Same as the 1x1 mapping, but with margin_w and margin_h in place of margin, matching
            // the widget2x2 columns.
            val values = ContentValues()
            values.put("widget_id", widgetData.id)
            values.put("title", widgetData.title)
            values.put("color", widgetData.color)
            values.put("text_color", widgetData.textColor)
            values.put("border", widgetData.border)
            values.put("date", widgetData.date)
            values.put("type", widgetData.type)
            values.put("margin_w", widgetData.marginW)
            values.put("margin_h", widgetData.marginH)
            return values
        }

        private fun getContentValues(widgetData: WidgetData2x1): ContentValues {
            // The 2x1 layout has no color, border, date or type columns; it stores value, two
            // colors and margin instead.
            val values = ContentValues()
            values.put("widget_id", widgetData.id)
            values.put("title", widgetData.title)
            values.put("value", widgetData.value)
            values.put("first_color", widgetData.firstColor)
            values.put("second_color", widgetData.secondColor)
            values.put("text_color", widgetData.textColor)
            values.put("margin", widgetData.margin)
            return values
        }
    }

    init {
        // Only the first instance opens the database; the context passed to later instances is not
        // used.
        if (!isInit) {
            mDatabase =
                EnumeratorDbHelper(context).writableDatabase
            isInit = true
        }
    }
}
