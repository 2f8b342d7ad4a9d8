package mendel.vasilii.enumeratorwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import mendel.vasilii.enumeratorwidget.fragments.InfoFragment
import mendel.vasilii.enumeratorwidget.fragments.PagerFragment
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider1x1
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider2x1
import mendel.vasilii.enumeratorwidget.providers.WidgetProvider2x2

class MainActivity: AppCompatActivity() {
    private lateinit var mFragment: Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The widget count is read once per onCreate: with none of any size placed, InfoFragment
        // is shown, otherwise PagerFragment. Placing a widget while this screen is open doesn't
        // switch it; after a rotation the fragment manager restores the fragment already shown.
        mFragment = if (widgetsCount == 0) InfoFragment() else PagerFragment()
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(R.id.frame_layout, mFragment).commit()
    }

    // Number of widgets of all sizes currently placed on the home screen
    private val widgetsCount: Int
        get() {
            // Sizes are summed across the three providers, so one 1x1 and two 2x2 widgets give 3.
            return AppWidgetManager.getInstance(application).getAppWidgetIds(ComponentName(application, WidgetProvider1x1::class.java)).size +
                   AppWidgetManager.getInstance(application).getAppWidgetIds(ComponentName(application, WidgetProvider2x2::class.java)).size +
                   AppWidgetManager.getInstance(application).getAppWidgetIds(ComponentName(application, WidgetProvider2x1::class.java)).size
        }
}
