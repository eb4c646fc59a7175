/*
 * Drives MainActivity under Robolectric through intents, the search button and the options menu.
 * Each test checks the page, shared preferences, toasts, dialogs and started activities that
 * result. MainActivity keeps currentChars and visibleSearchWindow as statics, so resetText
 * restores the starting text before every test. Menu actions go through a fresh RoboMenu filled by
 * the activity's own create and prepare callbacks. Dialogs are read from the latest one
 * Robolectric recorded, and preferences come from userPrefs.xml of the test application.
 */
package com.dordetra.animated_kanji_viewer

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.dordetra.kana_utils.SearchWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun resetText() {
        // currentChars is static on MainActivity, so a value left by one test would otherwise
        // reach the next one.
        MainActivity.currentChars = "初めの時"
    }

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        // setup runs create, start, post-create, resume and visible, so the first page is already
        // loaded when this returns.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    private fun page(webView: WebView = activity.findViewById(R.id.webview)) =
        shadowOf(webView).lastLoadDataWithBaseURL?.data ?: shadowOf(webView).lastLoadData.data

    private fun menu() = RoboMenu(activity).also {
        // Both callbacks run, so titles set while the menu is prepared, such as the current font
        // size, are present.
        activity.onCreateOptionsMenu(it)
        activity.onPrepareOptionsMenu(it)
    }

    /**
     * onOptionsItemSelected must return true, so an id the activity does not handle fails the
     * test.
     */
    private fun select(id: Int) = assertTrue(activity.onOptionsItemSelected(menu().findItem(id)))

    private fun prefs() = app.getSharedPreferences("userPrefs.xml", Context.MODE_PRIVATE)

    private fun <T : View> Dialog.find(id: Int): T = findViewById(id)

    /**
     * Depth-first search for the first WebView, for dialogs whose WebView is set directly as their
     * view and has no id.
     */
    private fun webViewIn(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

    /** Opens the options dialog of menuId and clicks Apply with radioId checked. */
    private fun chooseOption(menuId: Int, radioId: Int) {
        select(menuId)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.find<RadioButton>(radioId).isChecked = true
        dialog.find<Button>(R.id.apply_BTN).performClick()
        // Idling the main looper runs the work the click posted, such as saving the choice and
        // recreating the activity.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun startShowsDefaultTextAndItsKanji() {
        start()
        assertEquals("初めの時", MainActivity.visibleSearchWindow.getText())
        // The default text 初めの時 gives entries for 初 and 時. め and の are kana and get none.
        assertTrue(page().contains("<h1>初</h1>") && page().contains("<h1>時</h1>"))
        assertNotNull(activity.supportActionBar)
    }

    @Test
    fun searchShowsTheTypedKanji() {
        start()
        val window = activity.findViewById<SearchWindow>(R.id.view_search_window)
        // In portrait, the in-page window is the one MainActivity publishes as
        // visibleSearchWindow.
        assertSame(window, MainActivity.visibleSearchWindow)
        window.setText("日本語")
        window.findViewById<Button>(R.id.search_window_BTN).performClick()
        assertEquals("日本語", MainActivity.currentChars)
        assertTrue(page().contains("<h1>日</h1>") && page().contains("<h1>本</h1>"))
        assertTrue(page().contains("<b>語</b>: not found"))
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeUsesTheToolbarSearchWindow() {
        start()
        val toolbarWindow = activity.findViewById<SearchWindow>(R.id.tb_search_window)
        assertSame(toolbarWindow, MainActivity.visibleSearchWindow)
        assertEquals(View.VISIBLE, toolbarWindow.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.view_search_window).visibility)
        // Landscape starts the WebView at font size 18, against 12 in portrait as the font-size
        // test shows.
        assertEquals(18, activity.findViewById<WebView>(R.id.webview).settings.defaultFontSize)
    }

    @Test
    fun sharedTextReplacesTheTextWithItsDistinctKanji() {
        start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "日本の日"))
        // Shared text is reduced to its distinct kanji, joined by a comma and a space: 日本の日
        // becomes "日, 本".
        assertEquals("日, 本", MainActivity.visibleSearchWindow.getText())
        assertTrue(page().contains("<h1>本</h1>"))
    }

    @Test
    fun viewIntentReplacesTheTextAndTextWithoutKanjiKeepsIt() {
        start(Intent(Intent.ACTION_VIEW).setType("application/kanatutor.jpengkanjiview")
            .putExtra("toView", "山と水"))
        assertEquals("山, 水", MainActivity.currentChars)
        // The second start gets text without kanji, which leaves the earlier "山, 水" in both
        // currentChars and the window.
        start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "abc"))
        assertEquals("山, 水", MainActivity.visibleSearchWindow.getText())
    }

    @Test
    fun textSentByThisAppIsRefused() {
        start(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "日本")
            .putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", app.packageName))
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.choose_other_app), ShadowToast.getTextOfLatestToast())
        // The refused text never replaces currentChars.
        assertEquals("初めの時", MainActivity.currentChars)
    }

    @Test
    fun copyPutsTheEntriesOnTheClipboard() {
        start()
        select(R.id.copy_selected_kanji)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip!!.getItemAt(0).text.toString()
        val lines = clip.lines()
        // Each line is the toString of one Kanji, in the order of the text.
        assertTrue(lines[0].startsWith("Kanji(kanji=初,") && lines[1].startsWith("Kanji(kanji=時,"))
        // The toast counts every character of the clipboard text, newlines included.
        assertEquals("copied ${clip.length} characters to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareSendsTheKanjiAndTheirEntries() {
        start()
        MainActivity.visibleSearchWindow.setText("日本の日")
        select(R.id.share_menu_item)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        // The body starts with the kanji in angle brackets on a line of their own, followed by
        // each entry.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("<日, 本>\nKanji(kanji=日,"))
        assertEquals(app.getString(R.string.sharing_kanji_data, app.getString(R.string.app_name), "日, 本"),
            send.getStringExtra(Intent.EXTRA_SUBJECT))
        // Only the presence of the exclusion list is checked, not its contents.
        assertNotNull(chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS))

        MainActivity.visibleSearchWindow.setText("abc")
        select(R.id.share_menu_item)
        // Text without kanji starts no activity at all.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun fontSizeAppliesAfterRecreateAndCancelKeepsIt() {
        start()
        assertEquals("Font size: 12", menu().findItem(R.id.select_font_size).title)
        select(R.id.select_font_size)
        var dialog = ShadowDialog.getLatestDialog()
        dialog.find<SeekBar>(R.id.font_size_SB).progress = 50
        // Moving the seek bar updates the label at once: progress 50 shows 15, and progress 100
        // below stores 25.
        assertEquals("15", dialog.find<TextView>(R.id.font_select_size_TXT).text)
        dialog.find<Button>(R.id.font_size_cancel_BTN).performClick()
        // Cancel leaves the stored size at the default 12.
        assertEquals(12, prefs().getInt("portraitWebViewFontSize", 0))

        select(R.id.select_font_size)
        dialog = ShadowDialog.getLatestDialog()
        dialog.find<SeekBar>(R.id.font_size_SB).progress = 100
        dialog.find<Button>(R.id.font_size_select_BTN).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(25, prefs().getInt("portraitWebViewFontSize", 0))
        // After idling, both the stored preference and the WebView of the recreated activity carry
        // 25.
        assertEquals(25, activity.findViewById<WebView>(R.id.webview).settings.defaultFontSize)
    }

    @Test
    fun themeChoiceIsSavedAndSetsNightMode() {
        start()
        assertEquals("Theme: Dark", menu().findItem(R.id.select_display_theme).title)
        // Dark is the starting theme and maps to MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        chooseOption(R.id.select_display_theme, R.id.second_RB)
        assertEquals("light_theme", prefs().getString("currentDisplayTheme", null))
        // Applying light stores light_theme and switches to MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun orientationChoiceIsSavedAndRequested() {
        start()
        assertEquals("Orientation: User", menu().findItem(R.id.screen_orientation_item).title)
        chooseOption(R.id.screen_orientation_item, R.id.second_RB)
        assertEquals("landscape_orientation", prefs().getString("currentscreenOrientation", null))
        // The choice is both saved and applied to the running activity's requested orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun releaseNotesShowNewestFirstAndClose() {
        start()
        select(R.id.release_info_item)
        val dialog = ShadowDialog.getLatestDialog()
        val notes = page(dialog.find(R.id.release_info_WV))
        // This needs both versions present and 2.0 first. A missing text gives indexOf -1, and -1
        // lies outside any range starting at 0.
        assertTrue(notes.indexOf("Version 2.0") in 0 until notes.indexOf("Version 1.0"))
        dialog.find<Button>(R.id.release_info_BTN).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun olderStoredVersionShowsOnlyTheNewestNotes() {
        // A stored version 2, below the version code 3, makes startup show only the newest notes
        // and then store 3.
        prefs().edit().putInt("currentVersion", 2).apply()
        start()
        val notes = page(ShadowDialog.getLatestDialog().find(R.id.release_info_WV))
        assertTrue(notes.contains("Version 2.0") && !notes.contains("Version 1.0"))
        assertEquals(3, prefs().getInt("currentVersion", 0))
    }

    @Test
    fun buildInfoShowsVersionAndBranch() {
        start()
        select(R.id.build_info_item)
        val info = page(webViewIn(ShadowDialog.getLatestDialog().window!!.decorView)!!)
        // These come from app_name and the literals passed in displayBuildInfo.
        listOf("Animated Kanji Viewer", "Version: 2.0", "Version code: 3", "release:master")
            .forEach { assertTrue(it, info.contains(it)) }
    }

    @Test
    fun aboutOpensWebLinksOutsideAndOtherLinksInside() {
        start()
        select(R.id.menu_about)
        val webView = webViewIn(ShadowDialog.getLatestDialog().window!!.decorView)!!
        assertEquals("file:///android_asset/www/about.html", shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        // An https link starts an outside VIEW activity carrying that URL.
        client.shouldOverrideUrlLoading(webView, "https://example.org/")
        assertEquals("https://example.org/", shadowOf(app).nextStartedActivity.dataString)
        // A file URL is loaded in the same WebView instead.
        client.shouldOverrideUrlLoading(webView, "file:///android_asset/www/other.html")
        assertEquals("file:///android_asset/www/other.html", shadowOf(webView).lastLoadedUrl)
    }
}
