/*
 * The main screen: it looks up kanji typed into a search window, or taken from an incoming intent,
 * and shows the HTML that KanjiDbSearch builds for them in a WebView. Settings live in the
 * userPrefs SharedPreferences: theme, orientation, and a separate WebView font size for landscape
 * and for portrait. onCreate reads them into companion-object fields, and menu actions write them
 * back. Changing the font size stores the value and calls recreate(), so onCreate runs again and
 * applies it. Companion fields outlive that recreation, so currentChars and the chosen search
 * window carry the last search into the new instance.
 */
package com.dordetra.animated_kanji_viewer

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat

import com.dordetra.kana_utils.KanaConnect
import com.dordetra.kana_utils.SearchOnClick
import com.dordetra.kana_utils.SearchWindow
import com.dordetra.kana_utils.SelectOptionsDialog
import com.dordetra.kana_utils.displayBuildInfo
import com.dordetra.kana_utils.displayReleaseInfo
import com.dordetra.kana_utils.extractToList
import com.dordetra.kana_utils.kanjiRegex
import com.dordetra.kana_utils.getWebviewScale
import com.dordetra.kana_utils.kToast
import com.dordetra.kana_utils.showAboutDialog
import com.dordetra.notes.kanautils.FontSizeChangedListener
import com.dordetra.notes.kanautils.selectFontSize

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Placeholder for theme and orientation names until onCreate reads the stored ones.
 */
private const val NA = "N/A"

class MainActivity : AppCompatActivity(), FontSizeChangedListener, SearchOnClick {

    // default web view font sizes
    private val LANDSCAPE_FS = 18
    /**
     * These defaults are written on first run and are also the fallbacks in getInt, so a missing
     * key behaves like a fresh install.
     */
    private val PORTRAIT_FS = 12

    /**
     * Assigned at the start of onCreate; onAttachedToWindow and fontSizeChanged assume it is
     * already set.
     */
    lateinit var userPrefs:SharedPreferences

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)

        // initialize database of kanji
        GlobalScope.launch(Dispatchers.IO) { KanjiDbSearch.getInstance(applicationContext) }

        // This first-run block runs once, because it clears the firstRun flag. It stores enum
        // constant names, which onPrepareOptionsMenu later feeds to StringWrapper.valueOf.
        userPrefs = getSharedPreferences("userPrefs.xml", Context.MODE_PRIVATE)
        if(userPrefs.getBoolean("firstRun", true)) {
            userPrefs.edit()
                .putBoolean("firstRun", false)
                .putString(::currentDisplayTheme.name, StringWrapper.dark_theme.name)
                .putString(::currentscreenOrientation.name, StringWrapper.user_orientation.name)
                .putInt("landscapeWebViewFontSize", LANDSCAPE_FS)
                .putInt("portraitWebViewFontSize", PORTRAIT_FS)
                .apply()
        }

        // ::currentDisplayTheme.name is the string "currentDisplayTheme", the same preference key
        // that themeSelect was built with, so this reads the value the dialog writes.
        currentDisplayTheme = userPrefs.getString(::currentDisplayTheme.name, StringWrapper.dark_theme.name)!!

        // determine orientation of device
        var metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        // Uses the real display size. For example, 1080x2340 gives portrait, and a square screen
        // also counts as portrait.
        landscape = metrics.widthPixels > metrics.heightPixels

        if(landscape)
            webViewFontSize = userPrefs.getInt("landscapeWebViewFontSize", LANDSCAPE_FS)
        else
            webViewFontSize = userPrefs.getInt("portraitWebViewFontSize", PORTRAIT_FS)

        currentscreenOrientation =
                userPrefs.getString(::currentscreenOrientation.name, StringWrapper.user_orientation.name)!!

        // Both apply calls come after the stored names are loaded into the companion fields, and
        // before setContentView.
        themeSelect.apply(userPrefs, this)
        orientationSelect.apply(userPrefs, this)

        Log.d("onCreate", "atStart:currentChars:\"$currentChars\"")

        KanaConnect.getInstance(applicationContext, "AnimatedKanjiViewer")
            .intentCheck(this, intent)?.let {
                // Keeps only the kanji, without repeats, joined by ", ". For example, "日本の日"
                // becomes "日, 本". A result with no kanji leaves currentChars unchanged.
                val ls = kanjiRegex.extractToList(it).distinct().joinToString(", ")
                if(ls.isNotEmpty()) currentChars = ls
            }
        // The synthetic view properties used below, such as view_search_window, webview and
        // toolbar, resolve only after this layout is inflated.
        setContentView(R.layout.activity_main)
        // create using set listener interface
        view_search_window.setSearchOnClick(this)
        tb_search_window.setSearchOnClick(this)

        // find the amount to scale width so it displays properly
        val webviewScale = getWebviewScale(resources.getDimensionPixelSize(R.dimen.webview_width))
        // setInitialScale takes a percentage, computed here from the webview_width dimension in
        // pixels.
        webview.setInitialScale(webviewScale)
        webview.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorPrimaryDark))

        webview.settings.apply {
            defaultFontSize = webViewFontSize
        }
        // The base URL makes relative resource paths in the generated HTML resolve under the app's
        // asset folder.
        webview.loadDataWithBaseURL(
            "file:///android_asset/www/images",
            KanjiDbSearch.getInstance(applicationContext).kanjiToHtml(this, currentChars),
            "text/html",
            "UTF-8",
            null)

        setSupportActionBar(toolbar)
    }

    // required to use appropriate visibleSearchWindow
    override fun onResume() {
        super.onResume()
        // Landscape uses the search window in the toolbar, and portrait uses the one in the
        // layout. The copy and share menu items read from whichever one is stored here.
        if(landscape) {
            tb_search_window.visibility = View.VISIBLE
            view_search_window.visibility = View.GONE
            visibleSearchWindow = tb_search_window
        } else {
            view_search_window.visibility = View.VISIBLE
            tb_search_window.visibility = View.GONE
            visibleSearchWindow = view_search_window
        }
        // Restores the last search text, which survives recreate() because currentChars is a
        // companion field.
        visibleSearchWindow.setText(currentChars)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // put up release notes if a stored version exists and differs from the current one
        var ignoredVersion = userPrefs.getInt("currentVersion", 0)
        // Writing 3 after the notes are shown means later attachments skip them. A stored 0, which
        // the first-run block never changes, also skips them.
        if(ignoredVersion > 0 && ignoredVersion != 3) {
            displayReleaseInfo(true)
            userPrefs.edit().putInt("currentVersion", 3).apply()
        }
    }

    /**
     * FontSizeChangedListener callback
     */
    override fun fontSizeChanged(newSize: Int) {
        Log.d("fontSizeChanged", "$newSize")
        // store font size in field prefs
        var fontSizeField =
            if(landscape) "landscapeWebViewFontSize" else "portraitWebViewFontSize"
        userPrefs.edit().putInt(fontSizeField, newSize).apply()
        // recreate() reruns onCreate, which reads the new size for the current orientation and
        // applies it to the WebView and to the menu title.
        recreate()
    }

    private fun kanjiListToString(
        ls:List<Pair<String, Kanji?>>
    ): String {
        return buildString {
            // Drops the pairs whose Kanji is null and writes one toString per remaining entry,
            // plus a trailing newline. For example, [("日", k), ("x", null)] gives "k\n", and an
            // all-null list gives "\n".
            append(ls.filter { it.second != null }.map{it.second.toString()}.joinToString("\n"))
            append("\n")
        }
    }

    private fun copyKanjiToClipboard(stringIn: String): Boolean {

        var kanjiStr = kanjiListToString(KanjiDbSearch.getInstance(applicationContext).getKanjiIn(stringIn))

        // copy structured kanji data to clipboard
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).apply {
            setPrimaryClip(ClipData.newPlainText("text/plain", kanjiStr))
        }
        // The count includes the trailing newline that kanjiListToString adds.
        kToast("copied ${kanjiStr.length} characters to clipboard", Toast.LENGTH_SHORT)
        // Returning true tells onOptionsItemSelected that the item was handled.
        return true
    }

    private fun shareKanji(stringIn: String): Boolean{
        kanjiRegex.extractToList(stringIn).distinct().let {
            // With no kanji, sharing only logs and still returns true.
            if(it.isEmpty()) {
                Log.d("shareKanji", "no kanji present")
            } else {
                var chars = it.joinToString(", ")
                // The shared text starts with the deduplicated kanji in angle brackets, for
                // example "<日, 本>", followed by their details.
                var text = "<$chars>\n" + kanjiListToString(
                    KanjiDbSearch.getInstance(applicationContext).getKanjiIn(chars)
                )

                try {
                    val shareIntent = ShareCompat.IntentBuilder.from(this)
                        .setType(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .setSubject(getString(R.string.sharing_kanji_data, getString(R.string.app_name), chars))
                        .setText(text)
                        .createChooserIntent()

                    // exclude this component from the share dialog
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // EXTRA_EXCLUDE_COMPONENTS is read by the chooser only from API 24 (N), so
                        // older devices list this activity as well.
                        shareIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                            arrayOf<Parcelable>(ComponentName(applicationContext, MainActivity::class.java)))
                    }

                    // Launch share menu
                    shareIntent.putExtra("appName", getString(R.string.app_name))
                    startActivity(shareIntent)
                } catch (x: Exception ){
                    // Any exception while building or starting the chooser is reported in a toast
                    // instead of being thrown.
                    var msg = getString(R.string.sharing_failed, x.message)
                    kToast(msg)
                }
            }
        }
        return true
    }

    /**
     * This is an expression body, so each branch's value is the Boolean result.
     */
    override fun onOptionsItemSelected(item: MenuItem)
    = when (item.itemId) {
        R.id.copy_selected_kanji -> copyKanjiToClipboard(visibleSearchWindow.getText())
        R.id.share_menu_item -> shareKanji(visibleSearchWindow.getText())
        // The allowed font sizes run from 5 to 25 inclusive.
        R.id.select_font_size -> selectFontSize(this, webViewFontSize, IntRange(5,25))
        R.id.release_info_item -> displayReleaseInfo(false)
        R.id.build_info_item -> displayBuildInfo(this)
        R.id.menu_about -> showAboutDialog()
        R.id.select_display_theme -> themeSelect.optionsDialog(this, userPrefs)
        R.id.screen_orientation_item -> orientationSelect.optionsDialog(this, userPrefs)
        else -> super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu:Menu?): Boolean {
        super.onPrepareOptionsMenu(menu)
        // Assumes the menu is non-null. Titles are rebuilt every time the menu is prepared, so
        // they show the current settings.
        menu!!.findItem(R.id.select_font_size).title =
            getString(R.string.font_size, webViewFontSize)

        menu.findItem(R.id.select_display_theme).title =
            getString(R.string.display_theme, getString(StringWrapper.valueOf(currentDisplayTheme).resId))

        menu.findItem(R.id.screen_orientation_item).title =
            getString(R.string.screen_orientation, getString(StringWrapper.valueOf(currentscreenOrientation).resId))
        return true
    }

    override fun searchOnClick(view:View, textIn:String) {
        // Storing the text lets onResume and a later recreate() restore this search.
        currentChars = textIn
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(root_view.windowToken, 0)
        webview.loadDataWithBaseURL(
            "file:///android_asset/www/images",
            KanjiDbSearch.getInstance(applicationContext).kanjiToHtml(this, textIn),
            "text/html",
            "UTF-8",
            null)
    }

    private inner class TextWatcher(val editText:EditText) : android.text.TextWatcher {
        override fun beforeTextChanged(s:CharSequence?, st:Int, c:Int, a:Int) {}
        override fun onTextChanged(s:CharSequence?, st:Int, b:Int, c:Int) {}
        /**
         * For non-empty text, this focuses the field and forces the soft keyboard to show.
         */
        override fun afterTextChanged(s:Editable?){
            if (s != null && s.isNotEmpty()){
                editText.requestFocus()
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(editText,InputMethodManager.SHOW_FORCED)
            }
        }
    }

    companion object {
        /**
         * These companion fields live as long as the process, not the activity instance, so their
         * values survive recreate().
         */
        var landscape = false
        var webViewFontSize = 0
        var currentChars = "初めの時"
        var currentDisplayTheme:String = NA
        /**
         * Set in onResume. The menu handlers read it, so they need onResume to have run first.
         */
        lateinit var visibleSearchWindow:SearchWindow
        var currentscreenOrientation:String = NA
        /**
         * Pairs each theme name with an AppCompatDelegate night mode. The lambda receives the mode
         * that goes with the chosen entry and applies it to the whole app.
         */
        val themeSelect: SelectOptionsDialog = SelectOptionsDialog(
            ::currentDisplayTheme.name,
            R.string.theme_select_title,
            arrayOf(
                StringWrapper.dark_theme to AppCompatDelegate.MODE_NIGHT_YES,
                StringWrapper.light_theme to AppCompatDelegate.MODE_NIGHT_NO,
                StringWrapper.user_select_theme to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            )
        ) { i:Int, _: Activity -> AppCompatDelegate.setDefaultNightMode(i) }

        /**
         * Pairs each orientation name with a requested orientation. The lambda sets that
         * orientation on the activity passed in.
         */
        val orientationSelect: SelectOptionsDialog = SelectOptionsDialog(
            ::currentscreenOrientation.name,
            R.string.orientation_select_title,
            arrayOf(
                StringWrapper.portrait_orientation to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                StringWrapper.landscape_orientation to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                StringWrapper.user_orientation to ActivityInfo.SCREEN_ORIENTATION_USER
            )
        ) { i:Int, a: Activity -> a.requestedOrientation = i }
    }
}
