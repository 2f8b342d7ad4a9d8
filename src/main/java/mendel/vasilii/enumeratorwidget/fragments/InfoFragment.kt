/*
 * Shows an info page by loading an HTML asset into a WebView. The asset's file name comes from a
 * string resource.
 */
package mendel.vasilii.enumeratorwidget.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.Fragment

import mendel.vasilii.enumeratorwidget.R

class InfoFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.about_layout, container, false)
        val info = getString(R.string.info)

        view.findViewById<WebView>(R.id.web_view).loadUrl("file:///android_asset/$info")

        return view
    }
}
