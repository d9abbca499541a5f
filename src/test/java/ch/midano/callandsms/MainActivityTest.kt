/*
 * Drives MainActivity under Robolectric. Filling the form and pressing save must store the
 * settings and start or stop SmsGatewayService. Text that is not a number must store a bulk delay
 * of 15, and a notifyChanged call must redraw the status.
 */
package ch.midano.callandsms

import android.content.ComponentName
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : GatewayTestBase() {

    /**
     * Sets every field, then clicks save as a user would.
     */
    private fun fill(activity: MainActivity, bulkDelay: String, enabled: Boolean) {
        activity.findViewById<EditText>(R.id.server).setText("http://127.0.0.1:${server.port()}/")
        activity.findViewById<EditText>(R.id.dbname).setText("002")
        activity.findViewById<EditText>(R.id.token).setText("neu")
        activity.findViewById<EditText>(R.id.bulk_delay).setText(bulkDelay)
        activity.findViewById<CheckBox>(R.id.enabled).isChecked = enabled
        activity.findViewById<android.view.View>(R.id.save).performClick()
    }

    @Test
    fun savingStoresSettingsAndStartsOrStopsTheService() {
        // setup runs onCreate through onResume, so the listener on GatewayState is already set.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The server URL comes from the settings the base class saved; the bulk delay shows 15
        // because none is stored yet.
        assertEquals("http://127.0.0.1:${server.port()}/", activity.findViewById<EditText>(R.id.server).text.toString())
        assertEquals("15", activity.findViewById<EditText>(R.id.bulk_delay).text.toString())

        fill(activity, "30", enabled = true)
        val prefs = gatewaySettings(app)
        assertEquals("002", prefs.getString("dbname", null))
        assertEquals("neu", prefs.getString("token", null))
        assertEquals(30, prefs.getInt("bulkDelaySec", 0))
        val service = ComponentName(app, SmsGatewayService::class.java)
        // Robolectric records the started service instead of running it.
        assertEquals(service, shadowOf(app).nextStartedService.component)

        fill(activity, "30", enabled = false)
        // With the box cleared, the same click stops the service.
        assertEquals(service, shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun bulkDelayThatIsNotANumberKeepsFifteen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fill(activity, "abc", enabled = false)
        assertEquals(15, gatewaySettings(app).getInt("bulkDelaySec", 0))
    }

    @Test
    fun statusIsRedrawnOnNotifyChanged() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        GatewayState.online = true
        GatewayState.companyName = COMPANY
        GatewayState.sentCount = 3
        GatewayState.failedCount = 1
        GatewayState.addLog("SENT [OTP] -> +41791112233")
        // The test runs on the main thread, where runOnUiThread runs at once, so the text is
        // redrawn before the next line.
        GatewayState.notifyChanged()

        val status = activity.findViewById<TextView>(R.id.status).text.toString()
        assertTrue(status, status.contains("Online ($COMPANY)"))
        assertTrue(status, status.contains("Dërguar: 3 · Dështuar: 1"))
        assertTrue(status, status.contains("SENT [OTP] -> +41791112233"))
    }
}
