/*
 * Records an incoming call and queues each of its statuses for the server: every status becomes a
 * WorkManager job that IncomingCallWorker posts to the calls endpoint.
 */
package ch.midano.callandsms

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONObject

object Gateway {

    fun onIncomingCallDetected(context: Context, phone: String, detectedBy: String) {
        // The record is stored first so that the queued report carries the same id and timestamp
        // as the local record; detectedBy only goes into the log line.
        val record = CallHistoryStore.addRinging(context, phone, System.currentTimeMillis())
        GatewayState.addLog("THIRRJE HYRËSE ($detectedBy) -> $phone")
        enqueueIncomingCall(context, record.id, phone, record.ts, "RINGING")
    }

    fun enqueueIncomingCall(context: Context, callId: String, phone: String, ts: Long, status: String) {
        val prefs = gatewaySettings(context)
        val payload = JSONObject()
            .put("callId", callId)
            .put("phone", phone)
            .put("status", status)
            .put("ts", ts)
        // Settings are copied into the job's input when it is queued, so later edits do not change
        // it. A missing or blank dbname becomes "001", and the token is not copied.
        val input = Data.Builder()
            .putString("server", prefs.getString("server", "")?.trim())
            .putString("dbname", prefs.getString("dbname", "001")?.trim()?.ifBlank { "001" })
            .putString("payload", payload.toString())
            .putString("callId", callId)
            .build()
        // Each status becomes its own unnamed job; nothing here chains them.
        val request = OneTimeWorkRequest.Builder(IncomingCallWorker::class.java).setInputData(input).build()
        WorkManager.getInstance(context).enqueue(request)
    }
}
