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
        val server: EditText, val dbname: EditText, val token: EditText, val bulkDelay: EditText, val activity: MainActivity,
        val preferences: SharedPreferences, val enabled: CheckBox
) : View.OnClickListener {
    /**
     * Reads no field values itself; all work happens in saveSettings on each click.
     */
    override fun onClick(view: View) {
        MainActivity.saveSettings(
                server, dbname, token, bulkDelay, activity, preferences, enabled, view)
    }
}
