/*
 * Runs a foreground service whose single worker thread keeps polling a server for an outgoing SMS
 * or an answer-call command. It sends each SMS through SmsSender and reports the outcome back with
 * an acknowledgement request. onStartCommand starts the worker at most once, guarded by an atomic
 * flag, and onDestroy clears that flag and interrupts the thread so the loop ends. Each pass
 * rereads the settings, so configuration changes apply on the next poll without a restart.
 * Counters, logs and errors go into the shared GatewayState and are mirrored in the ongoing
 * notification.
 */
package ch.midano.callandsms

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.telecom.TelecomManager
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Foreground service qe merr SMS-te nga serveri dhe i dergon nga telefoni.
 */
class SmsGatewayService : Service() {

    /**
     * startForeground and updateNotification reuse this notification id, so every update replaces
     * the same ongoing notification.
     */
    companion object {
        private const val CHANNEL_ID = "midano_sms_gateway"
        private const val NOTIF_ID = 1001
    }

    /**
     * Stops a second worker from starting when the system delivers onStartCommand again, and is
     * also the loop's stop condition.
     */
    private val active = AtomicBoolean(false)
    private var workerThread: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureNotificationChannel()
        // This runs on every start command, before the guard, so each delivery promotes the
        // service to the foreground even when the worker is already running.
        startForeground(NOTIF_ID, buildNotification(getString(R.string.fx_connecting)), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)

        // Only the call that flips the flag from false to true starts a thread; repeated starts
        // just refresh the notification.
        if (active.compareAndSet(false, true)) {
            GatewayState.running = true
            GatewayState.lastError = ""
            GatewayState.addLog(getString(R.string.fx_service_started))
            workerThread = Thread({ pollLoop() }, "MidaNo-SmsPoll").also { it.start() }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and polling
        // then restarts through this method.
        return START_STICKY
    }

    override fun onDestroy() {
        active.set(false)
        // The interrupt wakes the thread from sleep, and the loop treats InterruptedException as
        // the signal to break.
        workerThread?.interrupt()
        workerThread = null
        GatewayState.running = false
        GatewayState.online = false
        GatewayState.addLog(getString(R.string.fx_service_stopped))
        super.onDestroy()
    }

    /**
     * Holds a parsed poll response; the defaults match those doPoll uses for missing fields, and a
     * result with ok false carries only error.
     */
    private data class PollResult(
        val ok: Boolean,
        val company: String = "",
        val hasMessage: Boolean = false,
        val answerCall: Boolean = false,
        val id: Long = 0L,
        val to: String = "",
        val message: String = "",
        val category: String = "OTP",
        val priority: Int = 1,
        val error: String = "",
    )

    /**
     * Each iteration picks its own sleep: 1 s by default, 5 s after errors or an invalid
     * configuration, the bulk delay after a high-priority send, and 1 or 3 s when idle depending
     * on whether the newest call record is ringing.
     */
    private fun pollLoop() {
        while (active.get()) {
            var delay = 1000L
            try {
                val prefs = gatewaySettings(this)
                // Trailing slashes are removed so that appending "/API/..." never produces a
                // double slash.
                val server = prefs.getString("server", "")?.trim()?.trimEnd('/') ?: ""
                // A blank or missing dbname falls back to "001".
                val dbname = prefs.getString("dbname", "001")?.trim()?.ifBlank { "001" } ?: "001"
                val token = prefs.getString("token", "")?.trim() ?: ""
                // Clamped to 3..120 seconds, so a stored 200 becomes 120 and a stored 0 becomes 3.
                val bulkDelaySec = prefs.getInt("bulkDelaySec", 15).coerceIn(3, 120)

                if (!isValidServerUrl(server) || token.isBlank()) {
                    GatewayState.online = false
                    GatewayState.lastError = getString(R.string.fx_invalid_config)
                    updateNotification(getString(R.string.fx_invalid_config))
                    GatewayState.notifyChanged()
                    // The continue skips the sleep at the bottom of the loop, so this 5 s wait is
                    // the only pause while the configuration is invalid.
                    Thread.sleep(5000)
                    continue
                }

                val result = doPoll(server, dbname, token)
                GatewayState.lastPollTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

                if (result.ok) {
                    GatewayState.online = true
                    GatewayState.lastError = ""
                    if (result.company.isNotBlank()) GatewayState.companyName = result.company

                    // The call is answered before any SMS from the same response is sent.
                    if (result.answerCall) answerRingingCallIfPermitted()

                    // An SMS is sent only when the server flags one, gives a positive id and names
                    // a recipient; an id of 0 is the default doPoll uses when the field is
                    // missing.
                    if (result.hasMessage && result.id > 0 && result.to.isNotBlank()) {
                        var err = ""
                        try {
                            SmsSender.send(applicationContext, result.to, result.message)
                        } catch (e: Exception) {
                            // Any exception from sending becomes the error text in the FAILED
                            // acknowledgement, and the loop carries on.
                            err = e.localizedMessage ?: e.javaClass.simpleName
                        }
                        if (err.isEmpty()) {
                            GatewayState.sentCount++
                            GatewayState.addLog("SENT [${result.category}] -> ${result.to}")
                            doAck(server, dbname, token, result.id, "SENT", "")
                        } else {
                            GatewayState.failedCount++
                            GatewayState.addLog("FAILED [${result.category}] -> ${result.to}: $err")
                            doAck(server, dbname, token, result.id, "FAILED", err)
                        }
                        // A priority above 2 waits the bulk delay: with the default 15 s, priority
                        // 3 waits 15000 ms before the next poll, while priority 1 or 2 waits 1000
                        // ms.
                        delay = if (result.priority > 2) bulkDelaySec * 1000L else 1000L
                    } else {
                        val latest = CallHistoryStore.list(applicationContext).firstOrNull()
                        // Polling speeds up while the newest call record is RINGING, so an
                        // answer-call command arrives quickly.
                        delay = if (latest?.status == "RINGING") 1000L else 3000L
                    }
                    val company = GatewayState.companyName.ifBlank { dbname }
                    updateNotification("Online ($company) · Dërguar: ${GatewayState.sentCount}")
                } else {
                    GatewayState.online = false
                    GatewayState.lastError = result.error
                    updateNotification("Offline: " + result.error.take(60))
                    // HTTP errors and server-side failures back off to 5 s.
                    delay = 5000
                }
                GatewayState.notifyChanged()
            } catch (_: InterruptedException) {
                // An interrupt from onDestroy ends the loop; other exceptions are recorded and
                // retried after 5 s.
                break
            } catch (e: Exception) {
                GatewayState.online = false
                GatewayState.lastError = e.localizedMessage ?: "Gabim rrjeti"
                GatewayState.notifyChanged()
                delay = 5000
            }
            try { Thread.sleep(delay) } catch (_: InterruptedException) { break }
        }
    }

    /**
     * Answering needs the ANSWER_PHONE_CALLS runtime permission; without it the method only writes
     * a log line.
     */
    private fun answerRingingCallIfPermitted() {
        if (checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            GatewayState.addLog("Mungon leja ANSWER_PHONE_CALLS per t'u pergjigjur nga PC.")
            return
        }
        runCatching {
            getSystemService(TelecomManager::class.java)?.acceptRingingCall()
            // Marks the newest call record as ANSWERED and, when such a record exists, queues it
            // for the server with the current time.
            val updated = CallHistoryStore.updateLatestStatus(applicationContext, "ANSWERED")
            if (updated != null) Gateway.enqueueIncomingCall(applicationContext, updated.id, updated.phoneNumber, System.currentTimeMillis(), "ANSWERED")
            GatewayState.addLog("THIRRJA U PËRGJIGJ NGA KOMPJUTERI ✓")
        }.onFailure { e ->
            GatewayState.addLog("Gabim pergjigje thirrjeje: ${e.localizedMessage ?: e.javaClass.simpleName}")
        }
    }

    private fun doPoll(server: String, dbname: String, token: String): PollResult {
        // dbname is URL-encoded as a query parameter, and server must already have passed
        // isValidServerUrl in pollLoop.
        val url = URI("$server/API/public/order/sms/poll?dbname=" + URLEncoder.encode(dbname, "UTF-8")).toURL()
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            // The token is sent both in the Authorization header and in X-Sms-Token.
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("X-Sms-Token", token)
            conn.setRequestProperty("X-Device-Name", deviceDisplayName())

            val code = conn.responseCode
            val body = runCatching {
                // Error responses are read from errorStream, which can be null; any read failure
                // leaves an empty body.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                stream?.let { s -> s.bufferedReader(Charsets.UTF_8).readText() } ?: ""
            }.getOrDefault("")

            if (code !in 200..299) {
                // Uses the "message" field of a JSON error body, or "HTTP <code>" when that field
                // is missing or the body cannot be parsed, for example "HTTP 401".
                val err = runCatching { JSONObject(body).optString("message") }.getOrDefault("").ifBlank { "HTTP $code" }
                return PollResult(ok = false, error = err)
            }
            // A successful response with a non-JSON body throws here, and pollLoop catches it as a
            // general error.
            val obj = JSONObject(body)
            return PollResult(
                ok = true,
                company = obj.optString("company", ""),
                hasMessage = obj.optBoolean("hasMessage", false),
                answerCall = obj.optBoolean("answerCall", false),
                id = obj.optLong("id", 0L),
                to = obj.optString("to", ""),
                message = obj.optString("message", ""),
                category = obj.optString("category", "OTP"),
                priority = obj.optInt("priority", 1),
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Sends the result as a JSON body; all failures are swallowed, so an acknowledgement is never
     * retried.
     */
    private fun doAck(server: String, dbname: String, token: String, id: Long, status: String, error: String) {
        val url = URI("$server/API/public/order/sms/ack").toURL()
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("X-Sms-Token", token)
            conn.setRequestProperty("X-Device-Name", deviceDisplayName())
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val payload = JSONObject()
                .put("dbname", dbname)
                .put("id", id)
                .put("status", status)
                .put("error", error)
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode makes the request complete; the code itself is not checked.
            conn.responseCode
        } catch (_: Exception) {
            // gabimi i ack-ut injorohet
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Creates the channel only if it does not exist yet; IMPORTANCE_LOW keeps the ongoing
     * notification silent.
     */
    private fun ensureNotificationChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "MidaNo SMS Gateway", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    private fun buildNotification(text: String): Notification {
        // Tapping the notification opens MainActivity; a mutability flag such as FLAG_IMMUTABLE is
        // required for PendingIntents from Android 12 onward.
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("fxPhone")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setOngoing(true)
            .setContentIntent(openIntent)
            .build()
    }

    /**
     * Rebuilds the notification under the same id, which replaces its text in place.
     */
    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(text))
    }
}
