/*
 * Forwards a click to MainActivity.saveSettings, passing the four text fields, checkbox, activity
 * and preferences captured at construction, plus the clicked view.
 */
package ch.midano.callandsms

import android.content.SharedPreferences
import android.view.View
import android.widget.CheckBox
import android.widget.EditText

class SaveClickListener(
        val text: EditText, val text1: EditText, val text2: EditText, val text3: EditText, val activity: MainActivity,
        val preferences: SharedPreferences, val box: CheckBox
) : View.OnClickListener {
    /**
     * Reads no field values itself; all work happens in saveSettings on each click.
     */
    override fun onClick(view: View) {
        MainActivity.saveSettings(
                text, text1, text2, text3, activity, preferences, box, view)
    }
}
