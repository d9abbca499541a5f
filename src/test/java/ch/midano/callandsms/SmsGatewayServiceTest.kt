/*
 * Runs SmsGatewayService against GatewayServer and checks what it sends and reports. SMS lines
 * from the outbox are sent and acknowledged as SENT, and an answerCall line answers the stored
 * ringing call. Missing permissions turn into a FAILED ack and a log line. An invalid URL, a blank
 * token or a rejected token leave the gateway offline.
 */
package ch.midano.callandsms

import android.Manifest
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsGatewayServiceTest : GatewayTestBase() {

    /**
     * Creates the service and sends one start command; destroy runs in finally, so the service
     * stops even when a wait times out.
     */
    private fun <T> withService(block: () -> T): T {
        val controller = Robolectric.buildService(SmsGatewayService::class.java).create().startCommand(0, 1)
        try {
            return block()
        } finally {
            controller.destroy()
        }
    }

    @Test
    fun sendsEachSmsAndAcknowledgesItSent() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // 300 characters are more than one SMS holds, so this message is expected to go out as two
        // parts.
        val long = "x".repeat(300)
        // GatewayServer hands out one line per poll and numbers the SMS ids 1 and 2 in that order.
        writeOutbox(
            """{"to":"+41791112233","message":"Kodi 1234","category":"OTP","priority":1}""",
            """{"to":"+41794445566","message":"$long","category":"INFO","priority":2}""",
        )
        withService {
            waitUntil("two acks") { server.acks.size == 2 }
            assertTrue(GatewayState.online)
        }

        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        assertEquals("Kodi 1234", sms.lastSentTextMessageParams.text)
        assertEquals("+41794445566", sms.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals(2, sms.lastSentMultipartTextMessageParams.parts.size)
        assertTrue(server.acks[0], server.acks[0].contains("\"id\":1") && server.acks[0].contains("\"status\":\"SENT\""))
        assertTrue(server.acks[1], server.acks[1].contains("\"id\":2") && server.acks[1].contains("\"status\":\"SENT\""))
        assertEquals(2, GatewayState.sentCount)
        assertEquals(COMPANY, GatewayState.companyName)
    }

    @Test
    fun answersTheRingingCallOnCommand() {
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS)
        val call = CallHistoryStore.addRinging(app, "+41790000001", 1L)
        // This line has no "to", so the poll answer says hasMessage false and carries answerCall.
        writeOutbox("""{"answerCall":true}""")
        withService { waitUntil("the ANSWERED report") { server.calls.isNotEmpty() } }

        assertEquals("ANSWERED", CallHistoryStore.list(app).first().status)
        assertTrue(server.calls[0], server.calls[0].contains("\"callId\":\"${call.id}\"") && server.calls[0].contains("\"status\":\"ANSWERED\""))
    }

    @Test
    fun withoutPermissionsTheSmsFailsAndTheCallIsNotAnswered() {
        // No permission is granted here, unlike the two tests above.
        CallHistoryStore.addRinging(app, "+41790000001", 1L)
        writeOutbox("""{"to":"+41791112233","message":"Kodi 1234"}""", """{"answerCall":true}""")
        withService {
            waitUntil("the missing-permission log") { GatewayState.logLines().any { it.contains("Mungon leja ANSWER_PHONE_CALLS") } }
        }

        assertTrue(server.acks[0], server.acks[0].contains("\"status\":\"FAILED\"") && server.acks[0].contains("Mungon leja SEND_SMS ne telefon."))
        assertEquals(1, GatewayState.failedCount)
        assertEquals("RINGING", CallHistoryStore.list(app).first().status)
        assertTrue(server.calls.isEmpty())
    }

    @Test
    fun invalidConfigurationPollsNothing() {
        val invalid = app.getString(R.string.fx_invalid_config)
        saveSettings("127.0.0.1:${server.port()}", TOKEN)
        withService { waitUntil("the error for a server without http") { GatewayState.lastError == invalid } }
        // Cleared so that the second wait cannot pass on the first error.
        GatewayState.lastError = ""
        saveSettings("http://127.0.0.1:${server.port()}", " ")
        withService { waitUntil("the error for a blank token") { GatewayState.lastError == invalid } }

        // Neither run may reach the server at all.
        assertTrue(server.requests.toString(), server.requests.isEmpty())
        assertFalse(GatewayState.online)
    }

    @Test
    fun serverErrorAnswerIsShown() {
        saveSettings("http://127.0.0.1:${server.port()}", "falsch")
        // The wrong token gets a 401 whose message field is expected to show up as lastError.
        withService { waitUntil("the server's message") { GatewayState.lastError == "Invalid token" } }
        assertFalse(GatewayState.online)
    }
}
