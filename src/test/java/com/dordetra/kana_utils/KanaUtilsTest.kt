/*
 * Exercises the kana_utils helpers under Robolectric, against a plain Activity built lazily in
 * each test. The tests cover KanaConnect's hand-off to the viewer and its intent reading, the
 * error for an option never saved, yesNoDialog's button wiring and limits, the double-press exit,
 * replaceWith and the Japanese script regexes.
 */
package com.dordetra.kana_utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.Gravity
import com.dordetra.animated_kanji_viewer.MainActivity
import com.dordetra.animated_kanji_viewer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KanaUtilsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Test
    fun getInstanceToastsWithoutViewerAndSendStringStartsTheViewer() {
        // getInstance keeps a static instance, so the field is cleared by reflection to make it
        // construct a new one.
        KanaConnect::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Removing this app's own package leaves no viewer installed, and that is what triggers
        // the install toast.
        shadowOf(app.packageManager).removePackage(app.packageName)
        val connect = KanaConnect.getInstance(app, "Tester")
        assertEquals("Please install AnimatedKanjiViewer.", ShadowToast.getTextOfLatestToast())
        connect.sendString(activity, "日本")
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("application/kanatutor.jpengkanjiview", sent.type)
        assertEquals("日本", sent.getStringExtra("toView"))
        assertEquals("Tester", sent.getStringExtra("appName"))
    }

    @Test
    fun intentCheckAnswersAnIntentOnce() {
        val connect = KanaConnect.getInstance(app, "Tester")
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "日本")
        assertEquals("日本", connect.intentCheck(activity, intent))
        // Checking the same Intent object again yields null, so its text is taken only once.
        assertNull(connect.intentCheck(activity, intent))
    }

    @Test
    fun applyThrowsForAnOptionNeverSaved() {
        val prefs = app.getSharedPreferences("empty", Context.MODE_PRIVATE)
        // themeSelect reads from preferences where nothing was ever stored, and it must throw.
        assertThrows(RuntimeException::class.java) { MainActivity.themeSelect.apply(prefs, activity) }
    }

    @Test
    fun yesNoDialogCallsEachButtonsOwnCallback() {
        val clicked = mutableListOf<Int>()
        yesNoDialog(activity, true, "<b>Sure?</b>", intArrayOf(R.string.apply, R.string.cancel),
            arrayOf({ clicked += 1 }, { clicked += 2 }))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The negative button is clicked first. The order 2 then 1 shows that each button ran its
        // own callback, not the first one.
        assertEquals(listOf(2, 1), clicked)
    }

    @Test
    fun yesNoDialogRefusesButtonCountsItCannotShow() {
        val none = arrayOf<() -> Unit>()
        val three = arrayOf<() -> Unit>({}, {}, {})
        assertThrows(RuntimeException::class.java) { yesNoDialog(activity, false, "q", intArrayOf(), none) }
        assertThrows(RuntimeException::class.java) {
            yesNoDialog(activity, false, "q", intArrayOf(R.string.apply, R.string.apply, R.string.apply), three)
        }
        assertThrows(RuntimeException::class.java) {
            // One id against three callbacks fails the equal-size check before the count check is
            // reached.
            yesNoDialog(activity, false, "q", intArrayOf(R.string.apply), three)
        }
    }

    @Test
    fun doubleClickToExitFinishesOnlyWithinTheTimeout() {
        // Set just past the window, so the first press only records the time and shows the hint.
        clickTimer = System.currentTimeMillis() - DOUBLE_CLICK_TIMEOUT - 1
        doubleClickToExit(activity)
        assertFalse(activity.isFinishing)
        assertEquals(app.getString(R.string.click_again), ShadowToast.getTextOfLatestToast())
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().gravity)
        // The second press follows within milliseconds, well inside 2500, so the activity
        // finishes.
        doubleClickToExit(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun replaceWithReplacesTheFirstGroupOnlyOnAMatch() {
        assertEquals(true to "size=20 size=10", "size=10 size=10".replaceWith(Regex("size=(\\d+)"), "20"))
        assertEquals(false to null, "none".replaceWith(Regex("size=(\\d+)"), "20"))
    }

    @Test
    fun regexesSplitJapaneseTextAndListsDestructureToNine() {
        // The sample mixes kanji, hiragana, full-width and half-width katakana, punctuation and
        // full-width Latin. Each regex picks out only its own script.
        val text = "日本のカナとｶﾅ、ＡＢ"
        assertEquals(listOf("日", "本"), kanjiRegex.extractToList(text))
        assertEquals(listOf("の", "と"), fullWidthHiraganaRegex.extractToList(text))
        assertEquals(listOf("ｶ", "ﾅ"), halfWidthKatakanaRegex.extractToList(text))
        // Destructuring nine elements relies on the component5 to component9 extensions in Utils.
        val (_, _, _, _, fifth, _, _, _, ninth) = (1..9).toList()
        assertEquals(5 to 9, fifth to ninth)
    }
}
