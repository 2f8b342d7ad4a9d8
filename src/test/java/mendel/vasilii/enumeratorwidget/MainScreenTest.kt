/*
 * Checks the main screen against what is in the database and on the home screen. With nothing
 * placed it expects a lone InfoFragment whose WebView loads a bundled page; otherwise a
 * PagerFragment with one list page per widget size. rows switches the pager, picks that page's
 * list fragment and forces its RecyclerView to lay out, so the rows can be read as text. A tapped
 * row is expected to start the matching configure screen, filled from the stored row.
 */
package mendel.vasilii.enumeratorwidget

import android.text.format.DateFormat
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.textfield.TextInputEditText

import mendel.vasilii.enumeratorwidget.activities.ConfigureActivity1x1
import mendel.vasilii.enumeratorwidget.data.WidgetData1x1
import mendel.vasilii.enumeratorwidget.data.WidgetData2x1
import mendel.vasilii.enumeratorwidget.data.WidgetData2x2
import mendel.vasilii.enumeratorwidget.data.WidgetDataBase
import mendel.vasilii.enumeratorwidget.database.EnumeratorDatabase
import mendel.vasilii.enumeratorwidget.fragments.InfoFragment
import mendel.vasilii.enumeratorwidget.fragments.ListWidgetsFragment
import mendel.vasilii.enumeratorwidget.fragments.PagerFragment
import mendel.vasilii.enumeratorwidget.images.ImageEdit
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider1x1
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider2x1
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider2x2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainScreenTest : HostTest() {

    @Test
    fun withNoWidgetPlacedTheInfoPageShows() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // single fails if a second fragment was added, so this also checks that only one page is
        // shown.
        assertTrue(activity.supportFragmentManager.fragments.single() is InfoFragment)
        val url = shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        assertEquals("file:///android_asset/info.html", url)
        // Robolectric's WebView renders nothing, so the page is read from the assets by the loaded
        // URL instead.
        val page = app.assets.open(url.removePrefix("file:///android_asset/")).bufferedReader().readText()
        assertTrue(page.contains("home screen"))
    }

    private fun rows(activity: MainActivity, page: Int): List<List<String>> {
        // Selecting a page and idling lets the pager attach that page's fragment before it is
        // looked up.
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = page
        idle()
        // The pager keeps neighbouring pages alive, so several list fragments can exist; the one
        // whose TYPE argument equals the page index is taken.
        val fragment = activity.supportFragmentManager.fragments.single().childFragmentManager.fragments
            .filterIsInstance<ListWidgetsFragment>().single { it.arguments!!.getInt(ListWidgetsFragment.TYPE) == page }
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        // Without a measure and layout the RecyclerView has no child views, so childCount would be
        // 0.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { row ->
            listOf(R.id.text_title, R.id.type_text, R.id.text_days)
                .map { list.getChildAt(row).findViewById<TextView>(it).text.toString() }
        }
    }

    /**
     * Stores a 1x1 row with fixed colours and margin 4; the id is used as given, placed or not.
     */
    private fun store1x1(id: Int, title: String, date: Long): WidgetData1x1 {
        val data = WidgetData1x1()
        data.id = id
        data.title = title
        data.color = 0xFF336699.toInt()
        data.textColor = 0xFFFFFFFF.toInt()
        data.date = date
        data.margin = 4
        EnumeratorDatabase.setWidgetData1x1(data)
        return data
    }

    @Test
    fun thePlacedAndStoredWidgetsAreListedBySize() {
        store1x1(place(WidgetProvider1x1::class.java), "Holiday", daysFromNow(-3))
        store1x1(place(WidgetProvider1x1::class.java), "Today", daysFromNow(0))
        // Stored but not bound to the manager, so the test expects it to be left out of the list.
        store1x1(1000, "Removed", daysFromNow(-1))
        // Placed but never stored, so it has no row to list either.
        place(WidgetProvider1x1::class.java)
        val weeks = WidgetData2x2()
        weeks.id = place(WidgetProvider2x2::class.java)
        weeks.title = "Exam"
        weeks.type = WidgetDataBase.TYPE_WEEKS
        weeks.date = daysFromNow(15)
        EnumeratorDatabase.setWidgetData2x2(weeks)
        val value = WidgetData2x1()
        value.id = place(WidgetProvider2x1::class.java)
        value.title = "Cups"
        value.value = 7
        value.firstColor = 0xFF00AA00.toInt()
        EnumeratorDatabase.setWidgetData2x1(value)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        val adapter = activity.findViewById<ViewPager>(R.id.view_pager).adapter!!
        // Page titles follow the order 1x1, 2x2, 2x1, the same order as the indexes rows takes.
        assertEquals(listOf("1x1", "2x2", "2x1"), (0..2).map { adapter.getPageTitle(it).toString() })
        assertEquals(listOf(listOf("Holiday", "Counting in days", "3 days ago"),
            listOf("Today", "Counting in days", "today")), rows(activity, 0))
        // 15 days ahead counted in weeks: 15 / 7 gives "in 2 weeks".
        assertEquals(listOf(listOf("Exam", "Counting in weeks", "in 2 weeks")), rows(activity, 1))
        // A value widget shows its value in the type column and leaves the days column empty.
        assertEquals(listOf(listOf("Cups", "Value 7", "")), rows(activity, 2))
    }

    @Test
    fun aRotatedMainScreenShowsItsPageOnceAndListsTheWidgetsAgain() {
        val info = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Recreating the screen, as on rotation, must not add a second InfoFragment.
        info.recreate()
        assertTrue(info.get().supportFragmentManager.fragments.single() is InfoFragment)

        store1x1(place(WidgetProvider1x1::class.java), "Holiday", daysFromNow(-3))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // After recreation the page must be a single PagerFragment whose list is built again from
        // the database.
        controller.recreate()
        idle()

        assertTrue(controller.get().supportFragmentManager.fragments.single() is PagerFragment)
        assertEquals(listOf(listOf("Holiday", "Counting in days", "3 days ago")), rows(controller.get(), 0))
    }

    @Test
    fun aTappedRowOpensItsWidgetForEditing() {
        val stored = store1x1(place(WidgetProvider1x1::class.java), "Holiday", daysFromNow(-3))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // findViewById takes the first RecyclerView in the hierarchy; the test relies on that
        // being the 1x1 page.
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        // The row's swatch is drawn in the widget's text colour.
        val swatch = list.getChildAt(0).findViewById<TextView>(R.id.text_color)
        assertEquals(stored.textColor, swatch.currentTextColor)

        list.getChildAt(0).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ConfigureActivity1x1::class.java.name, intent.component!!.className)
        val edit = Robolectric.buildActivity(ConfigureActivity1x1::class.java, intent).setup().get()
        assertEquals("Holiday", edit.findViewById<TextInputEditText>(R.id.text_title).text.toString())
        // A screen opened for an existing widget labels its button Update.
        assertEquals("Update", edit.findViewById<Button>(R.id.button_add).text.toString())
        assertEquals(DateFormat.format("dd.MM.yyyy", stored.date).toString(),
            edit.findViewById<TextView>(R.id.date_text).text.toString())
        assertEquals("days", edit.findViewById<TextView>(R.id.type).text.toString())
        // The stored margin 4 is expected to be named "large" on the edit screen.
        assertEquals("large", edit.findViewById<TextView>(R.id.margin).text.toString())
        assertEquals(ImageEdit.colorToDark(stored.color), edit.window.statusBarColor)
    }
}
