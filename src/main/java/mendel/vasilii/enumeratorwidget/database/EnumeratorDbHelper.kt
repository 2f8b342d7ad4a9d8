/*
 * Creates and migrates the SQLite file behind EnumeratorDatabase, which is currently at schema
 * version 4. A fresh install builds all three widget tables at once in onCreate. An existing file
 * instead runs the onUpgrade step for each version it is behind.
 */
package mendel.vasilii.enumeratorwidget.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class EnumeratorDbHelper(context: Context) :
    SQLiteOpenHelper(context, sNAME, null, sVERSION) {

    companion object {
        private const val sNAME = "enumerator.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, so onCreate
         * and onUpgrade must then produce the same tables.
         */
        private const val sVERSION = 4
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db ?: return
        // Columns other than _id have no declared type, so SQLite stores each value with the type
        // it is given.
        db.execSQL("create table widget1x1(" +
                "_id integer primary key autoincrement, " +
                "widget_id, " +
                "title, " +
                "color, " +
                "text_color, " +
                "border, " +
                "date, " +
                "type, " +
                "margin)")

        db.execSQL("create table widget2x2(" +
                "_id integer primary key autoincrement, " +
                "widget_id, " +
                "title, " +
                "color, " +
                "text_color, " +
                "border, " +
                "date, " +
                "type, " +
                "margin_w, " +
                "margin_h)")

        db.execSQL("create table widget2x1(" +
                "_id integer primary key autoincrement, " +
                "widget_id, " +
                "title, " +
                "value, " +
                "first_color, " +
                "second_color, " +
                "text_color, " +
                "margin)")
    }

    /**
     * The steps are cumulative, not exclusive: a file at version 1 runs all three blocks in order,
     * and one at version 3 runs only the last.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVer: Int, newVer: Int) {
        db ?: return

        if (oldVer < 2) {
            // Existing 1x1 rows are given margin 2, because the new column would otherwise be null
            // for them.
            db.execSQL("ALTER TABLE widget1x1 ADD margin")

            val values = ContentValues()
            values.put("margin", 2)
            db.update("widget1x1", values, null, null)
        }
        if (oldVer < 3) {
            // Must stay identical to the widget2x2 statement in onCreate, or upgraded and fresh
            // installs end up with different tables.
            db.execSQL("create table widget2x2(" +
                    "_id integer primary key autoincrement, " +
                    "widget_id, " +
                    "title, " +
                    "color, " +
                    "text_color, " +
                    "border, " +
                    "date, " +
                    "type, " +
                    "margin_w, " +
                    "margin_h)")
        }
        if (oldVer < 4) {
            db.execSQL("create table widget2x1(" +
                    "_id integer primary key autoincrement, " +
                    "widget_id, " +
                    "title, " +
                    "value, " +
                    "first_color, " +
                    "second_color, " +
                    "text_color, " +
                    "margin)")
        }
    }

}
