/*
 * Shows a three-choice radio dialog for one preference key and stores the chosen option's
 * StringWrapper name under that key. apply later reads the stored name and passes the paired Int
 * of the matching option to the setter. Both methods need the key to hold a valid name beforehand,
 * and each one throws otherwise. Pressing Apply saves the choice, recreates the activity and
 * closes the dialog.
 */
package com.dordetra.kana_utils

import android.app.Activity
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import com.dordetra.animated_kanji_viewer.R
import com.dordetra.animated_kanji_viewer.StringWrapper

/**
 * Default read for a missing preference key, treated as "not set".
 */
const val NA = "N/A"

class SelectOptionsDialog(
    private val optionName: String,
    @StringRes private val titleResId: Int,
    private val buttonTitleIds: Array<Pair<StringWrapper, Int>>,
    val setter: (Int, Activity)->Unit
) {
    /**
     * Returns true whenever the dialog is shown; every failure path throws instead.
     */
    fun optionsDialog(
        activity: Activity, userPrefs: SharedPreferences ) : Boolean {
        //returns whether success

        val currentOptionKey =
        userPrefs.getString(optionName,NA)!!

        // A missing key reads as NA, and a null result from valueOf raises the exception below.
        val currentOptionValue = StringWrapper.valueOf(currentOptionKey)
        if (currentOptionValue == null) {
            throw RuntimeException(
                "DialogSetOptions:getOptions:Called before preferences was set."
            )
        }

        val view = activity.layoutInflater.inflate(R.layout.select_options, null)
        //change the options title in the view:
        val titleTV = view.findViewById<TextView>(R.id.title_TV)
        titleTV.setText(titleResId)
        val buttonResourceIds = arrayListOf(R.id.first_RB, R.id.second_RB, R.id.third_RB)
        //Set button titles for the view:
        if (buttonTitleIds.size != buttonResourceIds.size)
            throw RuntimeException(
                "DialogSetOptions:getOptions:title vs button count differs:" +
                        "\n\t${buttonTitleIds.size} vs ${buttonResourceIds.size}"
            )

        for (nn in buttonResourceIds.indices) {
            view.findViewById<RadioButton>(buttonResourceIds[nn])
                .apply {
                    val firstElement = buttonTitleIds[nn].first

                    text = firstElement.getString(activity)
                    // The tag carries the option name, which the Apply handler reads back and
                    // stores.
                    tag = firstElement.name
                    // The button whose resId matches the stored option starts checked.
                    isChecked = firstElement.resId == currentOptionValue.resId
                }
        }
        val alert: AlertDialog.Builder = AlertDialog.Builder(activity)
        alert.setView(view)
        val alertDialog = alert.create()
        alertDialog.show()


        val applyBTN = view.findViewById<Button>(R.id.apply_BTN)
        applyBTN.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The cast requires the Apply button to sit directly inside the RadioGroup of
                    // R.layout.select_options.
                    val rg = v!!.parent as RadioGroup
                    var selectedRB: RadioButton? = null
                    for (id in buttonResourceIds) {
                        val radioButton = rg.findViewById<RadioButton>(id)!!
                        if (radioButton.isChecked) {
                            selectedRB = radioButton
                            break
                        }
                    }
                    // If no button is checked, the !! throws, for example when the stored option
                    // matched none of the three.
                    val selectedTag = selectedRB!!.tag as String
                    userPrefs.apply {
                        edit().putString(optionName, selectedTag)
                            .apply()
                    }
                    // Recreating the activity rebuilds it after the new value has been written.
                    activity.recreate()

                    alertDialog.cancel()
                    Log.d( "DialogSetOptions", "Ok selected:$selectedTag")
                }
            }
        )
        return true
    }

    fun apply(userPrefs: SharedPreferences, activity: Activity) {
        // Pass the value stored for this option to the setter.
        val valueNameForApply = userPrefs.getString(
            optionName, NA
        )
        // first() picks the earliest pair with the stored name and throws NoSuchElementException
        // if none matches. For example, stored "Y" with pairs [(X,1),(Y,2),(Z,3)] passes 2 to the
        // setter.
        val selectedOption = when (valueNameForApply) {
            NA -> throw RuntimeException(
                "${this::class.java.simpleName}:apply \"$optionName\":" +
                        " Failed to find value for apply"
            )
            else -> buttonTitleIds.filter { it.first.name == valueNameForApply }
        }.first()
        setter(selectedOption.second, activity)

    }
}
