// Stand-in for the kotlin-android-extensions synthetic properties of layout activity_main, whose
// compiler plugin does not load in the Maven build: each is a findViewById of the same id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar

import com.dordetra.animated_kanji_viewer.R
import com.dordetra.kana_utils.SearchWindow

/**
 * Looks the view up on every access, unlike the plugin, which caches found views.
 */
val Activity.root_view: LinearLayout get() = findViewById(R.id.root_view)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.view_search_window: SearchWindow get() = findViewById(R.id.view_search_window)
val Activity.tb_search_window: SearchWindow get() = findViewById(R.id.tb_search_window)
val Activity.webview: WebView get() = findViewById(R.id.webview)
