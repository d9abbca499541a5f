/*
 * Sends one incoming-call payload to the gateway server as a WorkManager job and records which
 * customer the server identifies. The server, database name, payload and call id come from the
 * job's input data, and the token comes from the gateway settings. A 2xx reply stores the returned
 * customer name on the call's history entry and marks it synced. Timeouts, rate limits, server
 * errors and I/O errors are retried a limited number of times, and every other outcome fails the
 * job.
 */
package ch.midano.callandsms

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

class IncomingCallWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        val prefs = gatewaySettings(applicationContext)

        // A missing server fails the job at once, with no retry; the trailing slash is trimmed so
        // the endpoint gets a single "/" before "API".
        val server = inputData.getString("server")?.trimEnd('/') ?: return Result.failure()
        val dbName = inputData.getString("dbname") ?: "001"
        val payload = inputData.getString("payload") ?: ""
        // A blank token or an invalid server URL fails the job before any connection is opened.
        val token = prefs.getString("token", "")?.trim().orEmpty()

        if (!isValidServerUrl(server) || token.isBlank()) {
            return Result.failure()
        }

        // The database name is URL-encoded and is "001" when the input leaves it out.
        val endpoint = "$server/API/public/order/calls/incoming?dbname=${URLEncoder.encode(dbName, "UTF-8")}"
        val connection = runCatching {
            URI(endpoint).toURL().openConnection() as HttpURLConnection
        }.getOrNull() ?: return Result.failure()

        try {
            connection.apply {
                requestMethod = "POST"
                // Redirects are not followed, so a 3xx reply reaches the final else branch and
                // fails the job.
                instanceFollowRedirects = false
                connectTimeout = 8_000
                readTimeout = 8_000
                doOutput = true
            }

            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("X-Sms-Token", token)
            connection.setRequestProperty("X-Device-Name", deviceDisplayName())
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            // With no payload in the input, the request is sent with an empty body.
            connection.outputStream.use { output ->
                output.write(payload.toByteArray(Charsets.UTF_8))
            }

            val responseCode = connection.responseCode
            return if (responseCode in 200..299) {
                // An unreadable body, one that is not JSON, or one without customer.name gives an
                // empty name, and the job still succeeds.
                val responseBody = runCatching {
                    connection.inputStream.bufferedReader().use { it.readText() }
                }.getOrDefault("")
                val identified = runCatching { JSONObject(responseBody) }
                    .getOrNull()
                    ?.optJSONObject("customer")
                    ?.optString("name", "")
                    ?: ""
                // A blank name is stored as null, and the entry is marked synced either way.
                val callId = inputData.getString("callId").orEmpty()
                if (callId.isNotBlank()) {
                    CallHistoryStore.updateNameAndSynced(applicationContext, callId, identified.ifBlank { null }, true)
                }
                if (identified.isNotBlank()) {
                    GatewayState.addLog("Klienti u identifikua: $identified")
                }
                Result.success()
            } else if (responseCode == 408 || responseCode == 429 || responseCode in 500..599) {
                // runAttemptCount starts at 0, so runs 0–4 retry and the sixth run (count 5)
                // fails.
                if (runAttemptCount < 5) Result.retry() else Result.failure()
            } else {
                Result.failure()
            }
        } catch (e: IOException) {
            // I/O errors follow the same retry limit as the 408, 429 and 5xx replies.
            return if (runAttemptCount < 5) Result.retry() else Result.failure()
        } finally {
            // This runs on every return path, including the success, retry and failure results.
            connection.disconnect()
        }
    }
}
