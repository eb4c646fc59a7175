/*
 * Sends a string to a viewer app through an ACTION_VIEW intent with a custom MIME type, and reads
 * incoming strings from either that intent or a plain-text share. The companion object keeps one
 * shared instance and the app name that sendString attaches. getInstance must run before
 * sendString, because appName is lateinit. intentCheck sets "notDone" to false on the intent it
 * reads, so a second check of the same Intent object returns null.
 */
package com.dordetra.kana_utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast

import com.dordetra.animated_kanji_viewer.R

private val defaultIntentType = "application/kanatutor.jpengkanjiview"

private val defaultViewerPackages = arrayOf(
    "com.dordetra.animated_kanji_viewer",
    "com.dordetra.animated_kanji_viewer.debug"
)

open class KanaConnect(){
    // Throws if getInstance has not yet set appName; startActivity throws
    // ActivityNotFoundException when no installed app handles the custom type.
    fun sendString(activity: Activity, sendString: String): Unit {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.putExtra("toView", sendString)
        intent.putExtra("appName", appName)
        intent.setType(defaultIntentType)
        activity.startActivity(intent)
    }

    // "notDone" defaults to true, so a fresh intent is read once and later calls on the same
    // Intent return null.
    fun intentCheck(activity: Activity, intent: Intent?): String? {
        return if ( intent != null && intent.getBooleanExtra("notDone", true) ) {
            val extras: Bundle? = intent.extras

            // Refuse intents that were sent back to this app by itself.
            val callingPackage = extras?.getString("androidx.core.app.EXTRA_CALLING_PACKAGE")
            // Only a non-null calling package equal to this app's own package counts as a
            // self-send.
            val returnSelfError = if (callingPackage != null) {
                (callingPackage == activity.packageName)
            } else false
            // The activity is finished, but execution continues and the method returns null.
            if (returnSelfError) {
                activity.kToast(R.string.choose_other_app)
                activity.finish()
            }

            val received = if ( ! returnSelfError) {
                if (intent.action == Intent.ACTION_VIEW && intent.type == defaultIntentType) {
                    val toView = intent.getStringExtra("toView") ?: ""
                    intent.putExtra("notDone", false)
                    toView
                } else if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
                    // For a share, the text comes from EXTRA_TEXT and is null if that extra is
                    // absent.
                    if (extras != null) extras.getString(Intent.EXTRA_TEXT)
                    else null
                } else null
            } else null
            // Set even when neither intent kind matched, so any checked intent is treated as
            // consumed.
            intent.putExtra("notDone", false)
            received
        } else null
    }

    companion object {
        private lateinit var appName: String
        @Volatile
        private var instance: KanaConnect? = null
        var installedViewer: String? = null

        /**
         * Packages are tried in array order, and the first installed one is stored in
         * installedViewer. If none is found, installedViewer keeps its previous value.
         */
        fun checkViewerExists(context: Context) : Boolean {
            defaultViewerPackages.forEach { viewerPackage ->
                try {
                    context.packageManager.getPackageInfo(viewerPackage,
                        PackageManager.GET_ACTIVITIES)
                    installedViewer = viewerPackage
                    return true
                } catch (nameNotFoundError: PackageManager.NameNotFoundException) { }
            }
            return false
        }

        /**
         * Once an instance exists it is returned as is, and the appName passed to later calls is
         * ignored. A missing viewer only triggers a toast; the instance is still created.
         */
        fun getInstance(appContext: Context, appName: String): KanaConnect {
            return instance
                ?: synchronized(this){
                    if (!checkViewerExists(appContext)){
                        Toast.makeText(appContext,
                                "Please install AnimatedKanjiViewer.",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                    KanaConnect().also {
                        instance = it
                        // Inside also, this is the companion object, so the companion's appName
                        // field receives the parameter.
                        this.appName = appName
                    }
                }
        }

    }
}
