/*
 * Helpers shared by the app's activities: HTML parsing across API levels, one- or two-button
 * dialogs, centred toasts, WebView dialogs for build, release and about information, a
 * first-capture-group replace, a WebView scale and a back-press exit check. The top-level vars
 * clickTimer, kToast and kanaToast are process-wide and shared by every caller. Release notes are
 * read as text from assets/release_info and placed in the html_body string resource before a
 * WebView loads them.
 */
package com.dordetra.kana_utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.dordetra.animated_kanji_viewer.R
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The window, in milliseconds, in which a second back press still counts as a double press.
 */
const val DOUBLE_CLICK_TIMEOUT = 2500L
/**
 * Epoch milliseconds of the last recorded press. The starting 0 puts the first press far outside
 * the window, so it never exits.
 */
var clickTimer = 0L

var kToast : Toast? = null
/**
 * doubleClickToExit cancels whatever toast is held here before it handles the press.
 */
var kanaToast : Toast? = null

//---------------------- htmlString -------------

@Suppress("DEPRECATION")
fun htmlString(htmlString: String): Spanned =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        /**
         * LEGACY mode keeps the older parsing behaviour that the pre-N overload uses.
         */
        Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY)
    else
        Html.fromHtml(htmlString)

//---------------------- yesNoDialog -------------

fun yesNoDialog(
    context: Context,
    isHtmlQuery: Boolean,
    queryString: String,
    buttonStringResId: IntArray,
    onClick: Array<() -> Unit>
) {
    // Each button needs its own callback. A mismatch would index past the end of onClick.
    if (buttonStringResId.size != onClick.size)
        // This check runs before any view is built, so a mismatched call fails without showing
        // anything.
        throw RuntimeException(
            String.format(
                "%s:yesNoDialog: button id and callback counts differ:%d vs %d",
                "yesNoDialog",
                buttonStringResId.size,
                onClick.size
            )
        )

    Log.d("promptForShortcut", "Start")
    Log.d("promptForShortcut", "entered")

    // A custom view is used instead of a message, so the query can be HTML with tappable links, in
    // white at 20 sp.
    val textView = TextView(context)
    if (isHtmlQuery) {
        textView.text = htmlString(queryString)
        // LinkMovementMethod makes the link spans in the parsed HTML respond to taps.
        textView.movementMethod =
            LinkMovementMethod.getInstance()
    } else
        textView.text = queryString
    textView.setTextColor(Color.WHITE)
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)

    val builder = AlertDialog.Builder(context, R.style.rounded_corner_dialog)
        .setIcon(R.mipmap.kanjidic_launcher)
        .setView(textView)

    // If we have 1 or 2 buttons, just set up to dismiss
    // When that button clicked, call the corresponding lambda fn
    when {
        // The sizes are already equal at this point, so this is the only check on the count. Zero
        // buttons, or three or more, throw here.
        buttonStringResId.isEmpty()
                || buttonStringResId.size > 2 ->
            throw RuntimeException(
                String.format(
                    "yesNoDialog: " +
                            "expected 1 or 2 buttons.  Received %d", buttonStringResId.size
                )
            )

        else ->
            builder.setPositiveButton(buttonStringResId[0]) { _: DialogInterface, _: Int ->
                onClick[0]()
            }
                .apply { if (buttonStringResId.size == 2)
                            // The first button is always the positive one, and the second, if any,
                            // is the negative one.
                            setNegativeButton(buttonStringResId[1]) { _: DialogInterface, _: Int ->
                                onClick[1]()
                            }
                }
    }
    builder.create()
    builder.show()
}

//---------------------- toast extensions -------------
// Extensions for toast

// Extra destructuring components for lists.

operator fun <T> List<T>.component5() = get(4)
/**
 * These allow destructuring up to nine elements. get throws if the list is shorter than the
 * position destructured.
 */
operator fun <T> List<T>.component6() = get(5)
operator fun <T> List<T>.component7() = get(6)
operator fun <T> List<T>.component8() = get(7)
operator fun <T> List<T>.component9() = get(8)

/**
 * Returns the same Toast so it can be chained after makeText.
 */
fun Toast._setGravity(gravity: Int): Toast {
    // Zero x and y offsets, so the toast sits exactly where the gravity puts it.
    setGravity(gravity, 0, 0)
    return this
}


/**
 * Each call overwrites the shared kToast reference. The toast that was there before is not
 * cancelled here.
 */
fun Context.kToast(message: String, length: Int = Toast.LENGTH_LONG) {
    // The latest toast is kept in the shared kToast so it stays reachable after this call.
    kToast = Toast
        .makeText(this, message, length)
        ._setGravity(Gravity.CENTER)
    kToast!!.show()
}

/**
 * Resolves the string resource and delegates, so both overloads update the shared kToast in the
 * same way.
 */
fun Context.kToast(messId: Int, len : Int = Toast.LENGTH_LONG) = kToast(getString(messId), len)

//---------------------- displayBuildInfo -------------

fun displayBuildInfo(activity: Activity): Boolean {
    // Looks up the app's own package by a fixed name. sourceDir is the installed APK file, and its
    // last-modified time is shown after the fixed build time.
    val appInfo = activity.packageManager.getApplicationInfo("com.dordetra.animated_kanji_viewer", 0)
    val lastModDate = File(appInfo.sourceDir).lastModified()
    val mWebView = WebView(activity)
    mWebView.setBackgroundColor(
        ContextCompat.getColor(activity, R.color.file_edit_window_bg)
    )

    // The mask drops the colour's alpha byte so only RGB reaches the format string: 0xFF102030
    // becomes 0x102030. The version name "2.0", code 3 and branch are literals, so they change
    // only by editing this call.
    mWebView.loadData(
        activity.getString(R.string.build_info_query,
            ContextCompat.getColor(activity, R.color.file_edit_window_font_color) and 0x00FFFFFF,
            activity.getString(R.string.app_name),
            "2.0",
            3,
            SimpleDateFormat.getInstance().format(Date(1595474021426L)),
            SimpleDateFormat.getInstance().format(Date(lastModDate)),
            "release:master"
        ), "text/html", "utf-8"
    )

    val alertDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(activity).setView(mWebView)
    alertDialogBuilder.show()

    return true
}

//---------------------- displayReleaseInfo -------------

private fun Activity.assetFileLines(assetsFile: String): String {
    // Every line gets a trailing newline, so a file without a final newline still ends in one.
    var buffer = StringBuffer()
    // The "use" function ensures the input stream is closed.
    InputStreamReader(assets.open(assetsFile), Charsets.UTF_8)
        .useLines { lines->
        lines.iterator().forEach {
            buffer.append(it)
            buffer.append("\n")
        }
    }
    return buffer.toString()
}

fun Activity.displayReleaseInfo(latestOnly: Boolean): Boolean {

    // Any exception while listing or reading the assets is logged and yields an empty string, so
    // the dialog still opens, with no notes.
    var displayString = try {
        // Concatenate the release info files, newest first
        assets.list("release_info")!!
            .map{"release_info/$it"}
            .reversed()
            .run {if (latestOnly) take(1) else this}
            .map {
                assetFileLines(it)
            }
            .joinToString("")
    } catch (e: Exception) {
        Log.d("displayReleaseInfo", "Exception:" + e.message)
        ""
    }

    // The notes are the fourth format argument of html_body, after the font size, the background
    // and the text colour.
    displayString = getString(
        R.string.html_body,
        getString(R.string.release_info_font_px),
        getString(R.string.html_bg),
        getString(R.string.html_text_color),
        displayString
    )

    val mBuilder: androidx.appcompat.app.AlertDialog.Builder = androidx.appcompat.app.AlertDialog.Builder(this)

    val mView: View =
        layoutInflater.inflate(R.layout.show_release_info, null)

    mBuilder.setView(mView)

    // The dialog is built before the button listener is set so the listener can cancel it.
    val dialog: androidx.appcompat.app.AlertDialog = mBuilder.create()

    mView.findViewById<WebView>(R.id.release_info_WV).loadData(
        displayString, "text/html", "utf-8"
    )
    mView.findViewById<Button>(R.id.release_info_BTN).setOnClickListener {
        dialog.cancel()
    }

    dialog.show()
    return true
}

//------------------- replaceWith ---------------------

fun String.replaceWith(regex: Regex, newString: String) : Pair<Boolean, String?> {
    var retval : Pair<Boolean, String?> = false to null
    var result: String? = null

    // Only capture group 1 of the first match is replaced. No match, or an unmatched optional
    // group, leaves result null and returns (false, null). Example: "size=10" with "size=(\\d+)"
    // and "20" gives (true, "size=20").
    regex.find(this, 0)?.groups
        ?.get(1)?.range?.let {
            // replaceRange keeps the text before and after the group, so only that span changes.
            // Later matches are untouched: "size=10 size=10" becomes "size=20 size=10".
            result = this.replaceRange(it, newString).toString()
        }

    if (result != null)
        retval = true to result
    else
        Log.d("ReplaceWith", "for $newString FAILED")

    return retval
}

//------------------- showAboutDialog ---------------------

fun Activity.showAboutDialog(): Boolean {

    val mWebView = WebView(this)

    // Open web links in an external app, load other URLs in this WebView
    mWebView.webViewClient = object: WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log.i("WebView", "Attempting to load URL: $url")

            // Both branches return true, so the WebView never navigates on its own. Web links go
            // to an external viewer and other URLs are loaded here explicitly.
            return if (url.startsWith("https://") || url.startsWith("http://")) {
                val it = Intent(Intent.ACTION_VIEW)
                it.data = Uri.parse(url)
                this@showAboutDialog.startActivity(it)
                true
            } else {
                view.loadUrl(url)
                true
            }
        }
    }

    mWebView.loadUrl("file:///android_asset/www/about.html")

    androidx.appcompat.app.AlertDialog.Builder(this).setView(mWebView).show()

    return true
}

@Suppress("DEPRECATION")
fun Activity.getWebviewScale(contentWidth: Int) : Int {
    val realMetrics = DisplayMetrics()
    windowManager.defaultDisplay.getRealMetrics(realMetrics)

    val isLandscape = realMetrics.widthPixels > realMetrics.heightPixels
    val topWidthPixels = realMetrics.widthPixels

    // Generate the float to multiply by 100 for setIntialScale
    val sf = ((topWidthPixels.toFloat() / contentWidth.toFloat()) * 100f).toInt()
    Log.d("getWebviewScale","landscape: $isLandscape, w = ${realMetrics.widthPixels}, h = ${realMetrics.heightPixels}, "
            + "display top width = $topWidthPixels, selected width = $contentWidth, sf = $sf")
    return sf
}

/**
 * clickTimer is shared across all callers, so presses from different activities count together.
 */
fun doubleClickToExit(activity: Activity) {
    val now = System.currentTimeMillis()
    // A kana toast still on screen is cancelled even when this press does not exit.
    kanaToast?.cancel()
    // A second press within DOUBLE_CLICK_TIMEOUT ms of the last recorded press exits. Otherwise
    // the time is recorded and a hint shown, so the press after that starts a new 2.5 second
    // window.
    if (now - clickTimer < DOUBLE_CLICK_TIMEOUT) {
        // finishAndRemoveTask exists only from API 21, so older versions just finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activity.finishAndRemoveTask()
        else activity.finish()
    } else {
        // Only a press outside the window updates clickTimer, and the press that exits leaves it
        // as it is. So another press within 2.5 seconds, in any activity of the same process, also
        // exits.
        clickTimer = now
        activity.kToast(R.string.click_again,Toast.LENGTH_SHORT)
    }
}
