/*
 * Checks EnumeratorDatabase against real SQLite files under Robolectric. The upgrade test writes a
 * database by hand for each older version and lets the constructor open it, expecting version 4
 * with the old rows kept and the newer tables usable. The other tests check that set inserts a
 * widget id once and then updates it, and that getIds and the delete calls work per widget size.
 * EnumeratorDatabase keeps its state statically, so isInit is reset before a constructor call
 * opens the file again.
 */
package mendel.vasilii.enumeratorwidget.database

import android.database.sqlite.SQLiteDatabase

import mendel.vasilii.enumeratorwidget.data.WidgetData1x1
import mendel.vasilii.enumeratorwidget.data.WidgetData2x1
import mendel.vasilii.enumeratorwidget.data.WidgetData2x2

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EnumeratorDatabaseTest {
    private val app = RuntimeEnvironment.getApplication()

    // Each test is a fresh install, so the database that the last one opened is not the app's.
    @Before
    fun freshInstall() {
        // Only the flag is reset here, with no open: the upgrade test must create its old file
        // before the database is opened.
        EnumeratorDatabase.isInit = false
    }

    private fun widget1x1(id: Int, title: String): WidgetData1x1 {
        val data = WidgetData1x1()
        data.id = id
        data.title = title
        return data
    }

    @Test
    fun olderDatabasesUpgradeToVersion4AndKeepTheirRows() {
        // The 1x1 columns shared by every old version, left unclosed so the margin column can be
        // added or not.
        val widget1x1 = "create table widget1x1(_id integer primary key autoincrement, widget_id, title, color, " +
                "text_color, border, date, type"
        // Each pass builds an old file from scratch; the end of the pass closes and deletes it for
        // the next version.
        for (version in 1..3) {
            val old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("enumerator.db"), null)
            // Version 1 has no margin column; versions 2 and 3 do.
            old.execSQL(if (version == 1) "$widget1x1)" else "$widget1x1, margin)")
            old.execSQL("insert into widget1x1(widget_id, title, date, type) values (7, 'Old', 1000, 3)")
            // Only version 3 already has a widget2x2 table.
            if (version == 3) {
                old.execSQL("create table widget2x2(_id integer primary key autoincrement, widget_id, title, color, " +
                        "text_color, border, date, type, margin_w, margin_h)")
            }
            // Sets the file's user version, which the open compares with 4 to decide to upgrade.
            old.version = version
            old.close()

            // Without this reset the constructor would not open the file again on the later
            // passes.
            EnumeratorDatabase.isInit = false
            EnumeratorDatabase(app)

            assertEquals(4, EnumeratorDatabase.mDatabase.version)
            val kept = EnumeratorDatabase.getWidgetData1x1(7)!!
            assertEquals(listOf("Old", 1000L, 3), listOf(kept.title, kept.date, kept.type))
            // The row inserted with no margin is expected to read 2 after an upgrade from version
            // 1 and 0 from versions 2 and 3.
            assertEquals("version $version", if (version == 1) 2 else 0, kept.margin)
            val data2x2 = WidgetData2x2()
            data2x2.id = 8
            EnumeratorDatabase.setWidgetData2x2(data2x2)
            val data2x1 = WidgetData2x1()
            data2x1.id = 9
            data2x1.value = 5
            EnumeratorDatabase.setWidgetData2x1(data2x1)
            // A default WidgetData2x2 is expected to come back with marginW 4 after upgrade from
            // every old version.
            assertEquals(4, EnumeratorDatabase.getWidgetData2x2(8)!!.marginW)
            assertEquals(5, EnumeratorDatabase.getWidgetData2x1(9)!!.value)

            // The file must be closed before it is deleted, so the next pass starts with no
            // database.
            EnumeratorDatabase.mDatabase.close()
            app.deleteDatabase("enumerator.db")
        }
    }

    @Test
    fun setInsertsAWidgetOnceThenUpdatesIt() {
        EnumeratorDatabase(app)
        EnumeratorDatabase.setWidgetData1x1(widget1x1(3, "First"))
        // The second set for id 3 replaces the title rather than adding a second row.
        EnumeratorDatabase.setWidgetData1x1(widget1x1(3, "Second"))
        val data2x1 = WidgetData2x1()
        data2x1.id = 3
        // Id 3 is also used for a 2x1 row; each size has its own table, so it doesn't clash with
        // the 1x1.
        EnumeratorDatabase.setWidgetData2x1(data2x1)
        data2x1.value = 1
        EnumeratorDatabase.setWidgetData2x1(data2x1)

        assertEquals(listOf("Second"), EnumeratorDatabase.getAllWidgetData1x1().map { it.title })
        assertEquals(listOf(1), EnumeratorDatabase.getAllWidgetData2x1().map { it.value })
    }

    @Test
    fun idsComeBySizeInAscendingOrderAndDeleteRemovesOnlyItsId() {
        EnumeratorDatabase(app)
        for (id in listOf(9, 2, 5)) EnumeratorDatabase.setWidgetData1x1(widget1x1(id, "W$id"))
        val data2x2 = WidgetData2x2()
        data2x2.id = 4
        EnumeratorDatabase.setWidgetData2x2(data2x2)

        // Size 0 gives 1x1 ids, 1 gives 2x2 and 2 gives 2x1, each sorted ascending regardless of
        // insert order.
        assertArrayEquals(intArrayOf(2, 5, 9), EnumeratorDatabase.getIds(0))
        assertArrayEquals(intArrayOf(4), EnumeratorDatabase.getIds(1))
        assertArrayEquals(intArrayOf(), EnumeratorDatabase.getIds(2))

        EnumeratorDatabase.deleteWidgetData1x1(5)
        // Deleting a 2x2 id that has no row changes nothing, and leaves 2x2 id 4 in place.
        EnumeratorDatabase.deleteWidgetData2x2(5)
        assertArrayEquals(intArrayOf(2, 9), EnumeratorDatabase.getIds(0))
        assertArrayEquals(intArrayOf(4), EnumeratorDatabase.getIds(1))
    }
}
