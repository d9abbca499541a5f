/*
 * The launcher screen: the gateway's settings, the box that turns it on and its status. Saving
 * stores the settings and starts or stops SmsGatewayService; the status is redrawn whenever
 * GatewayState.notifyChanged is called while the screen is shown.
 */
package ch.midano.callandsms

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity() {

    companion object {
        /**
         * Trims each field and stores it as typed, so an empty dbname is saved as "" and only
         * becomes "001" when Gateway queues a job. A bulk delay of " 30 " stores 30, and "-5"
         * stores -5.
         */
        fun saveSettings(
            server: EditText, dbname: EditText, token: EditText, bulkDelay: EditText, activity: MainActivity,
            preferences: SharedPreferences, enabled: CheckBox, view: View
        ) {
            preferences.edit()
                .putString("server", server.text.toString().trim())
                .putString("dbname", dbname.text.toString().trim())
                .putString("token", token.text.toString().trim())
                // Text that is not a number keeps the default of 15 seconds.
                .putInt("bulkDelaySec", bulkDelay.text.toString().trim().toIntOrNull() ?: 15)
                .apply()
            val service = Intent(activity, SmsGatewayService::class.java)
            // Runs on every save, whether or not the service is already running; Android expects a
            // service started this way to call startForeground soon after.
            if (enabled.isChecked) activity.startForegroundService(service) else activity.stopService(service)
            Toast.makeText(view.context, "Cilësimet u ruajtën", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Set in onCreate, which runs before onResume first draws it.
     */
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val prefs = gatewaySettings(this)
        val server = findViewById<EditText>(R.id.server)
        val dbname = findViewById<EditText>(R.id.dbname)
        val token = findViewById<EditText>(R.id.token)
        val bulkDelay = findViewById<EditText>(R.id.bulk_delay)
        val enabled = findViewById<CheckBox>(R.id.enabled)
        status = findViewById(R.id.status)

        // The defaults match the fallbacks elsewhere: dbname "001" as in Gateway, and a bulk delay
        // of 15 as in saveSettings.
        server.setText(prefs.getString("server", ""))
        dbname.setText(prefs.getString("dbname", "001"))
        token.setText(prefs.getString("token", ""))
        bulkDelay.setText(prefs.getInt("bulkDelaySec", 15).toString())
        // The box shows whether the gateway is running now, not a stored choice.
        enabled.isChecked = GatewayState.running
        findViewById<Button>(R.id.save).setOnClickListener(
            SaveClickListener(server, dbname, token, bulkDelay, this, prefs, enabled)
        )

        requestPermissions(
            arrayOf(
                Manifest.permission.SEND_SMS,
                Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.POST_NOTIFICATIONS,
            ), 1
        )
    }

    override fun onResume() {
        super.onResume()
        // Writers call notifyChanged from their own threads, so the redraw is posted to the UI
        // thread. Setting the listener before the first draw means no change is missed in between.
        GatewayState.listener = { runOnUiThread { showStatus() } }
        showStatus()
    }

    override fun onPause() {
        // GatewayState holds a single listener, so clearing it stops a hidden screen from being
        // redrawn or kept referenced.
        GatewayState.listener = null
        super.onPause()
    }

    /**
     * Reads the volatile fields one by one, so a single draw may mix values from before and after
     * a change. Of the up to 30 log lines it shows the newest 10.
     */
    private fun showStatus() {
        val state = GatewayState
        val company = state.companyName.ifBlank { "-" }
        status.text = buildString {
            appendLine(if (state.running) "Gateway: AKTIV" else "Gateway: JOAKTIV")
            appendLine(if (state.online) "Online ($company)" else "Offline")
            appendLine("Kontrolli i fundit: ${state.lastPollTime.ifBlank { "-" }}")
            appendLine("Dërguar: ${state.sentCount} · Dështuar: ${state.failedCount}")
            if (state.lastError.isNotBlank()) appendLine("Gabim: ${state.lastError}")
            state.logLines().take(10).forEach { appendLine(it) }
        }
    }
}
