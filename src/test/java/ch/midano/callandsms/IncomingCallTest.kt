/*
 * Drives incoming calls by broadcasting phone-state changes, then checks both CallHistoryStore and
 * the reports GatewayServer recorded. One ringing call must yield RINGING, ANSWERED and ENDED
 * reports under a single callId and a stored customer name. Ringing without a number, and going
 * off-hook without a fitting call, must report nothing. IncomingCallWorker is also run directly to
 * check its success, retry and failure results.
 */
package ch.midano.callandsms

import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.workDataOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest : GatewayTestBase() {

    /**
     * The number extra is added only when one is given; idling the main looper lets the broadcast
     * be handled before the method returns.
     */
    private fun phoneState(state: String, number: String? = null) {
        val intent = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun ringingCallIsReportedNamedThenAnsweredAndEnded() {
        folder.root.resolve("customers").writeText("+41790000001\tAnna Muster\n")
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+41790000001")
        waitUntil("the RINGING report") { server.calls.size == 1 }
        val record = CallHistoryStore.list(app).single()
        assertTrue(server.calls[0], server.calls[0].contains("\"phone\":\"+41790000001\"") && server.calls[0].contains("\"status\":\"RINGING\""))
        waitUntil("the stored name") { CallHistoryStore.list(app).single().name == "Anna Muster" }
        assertTrue(CallHistoryStore.list(app).single().synced)

        // Off-hook then idle on the same call are expected as ANSWERED and ENDED reports carrying
        // the RINGING record's id, in that order.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        waitUntil("the ANSWERED and ENDED reports") { server.calls.size == 3 }
        assertTrue(server.calls[1], server.calls[1].contains("\"callId\":\"${record.id}\"") && server.calls[1].contains("\"status\":\"ANSWERED\""))
        assertTrue(server.calls[2], server.calls[2].contains("\"callId\":\"${record.id}\"") && server.calls[2].contains("\"status\":\"ENDED\""))
        assertEquals("ENDED", CallHistoryStore.list(app).single().status)

        // An outgoing call goes off-hook and idle without ringing: the ended call stays as it is.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertEquals(3, server.calls.size)
        assertEquals("ENDED", CallHistoryStore.list(app).single().status)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(3, server.calls.size)
    }

    @Test
    fun receiverIgnoresRingingWithoutNumberAndOffhookWithoutRecord() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertTrue(CallHistoryStore.list(app).isEmpty())
        assertTrue(server.requests.isEmpty())
    }

    /**
     * Runs the worker directly, bypassing Gateway. attempt sets the run-attempt count, and the
     * default callId "" matches no stored record.
     */
    private fun runWorker(serverUrl: String, callId: String = "", attempt: Int = 0): ListenableWorker.Result {
        val worker = TestWorkerBuilder.from(app, IncomingCallWorker::class.java, SynchronousExecutor())
            .setInputData(workDataOf("server" to serverUrl, "dbname" to "001", "callId" to callId,
                "payload" to """{"callId":"$callId","phone":"+41799999999","status":"RINGING"}"""))
            .setRunAttemptCount(attempt)
            .build()
        return worker.doWork()
    }

    @Test
    fun workerStoresUnknownCallersWithoutNameAndFailsOrRetriesOnErrors() {
        val url = "http://127.0.0.1:${server.port()}"
        val call = CallHistoryStore.addRinging(app, "+41799999999", 1L)
        // The customers file is empty, so the server answers with a null customer; the record is
        // expected to keep a null name while synced becomes true.
        assertEquals(ListenableWorker.Result.success(), runWorker(url, call.id))
        val stored = CallHistoryStore.list(app).single()
        assertNull(stored.name)
        assertTrue(stored.synced)

        // Binding port 0 and closing it yields a port with nothing listening, so the connection
        // fails. The expected result is a retry at attempt 0 and a failure at attempt 5.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(ListenableWorker.Result.retry(), runWorker("http://127.0.0.1:$closedPort"))
        assertEquals(ListenableWorker.Result.failure(), runWorker("http://127.0.0.1:$closedPort", attempt = 5))

        saveSettings(url, "falsch")
        assertEquals(ListenableWorker.Result.failure(), runWorker(url))
        // Two requests reached the server: the successful report and the one rejected with 401.
        // The closed port received none.
        assertEquals(2, server.requests.size)

        saveSettings(url, " ")
        assertEquals(ListenableWorker.Result.failure(), runWorker(url))
        // A blank token fails before any request is made, so the count stays at 2.
        assertEquals(2, server.requests.size)
    }
}
