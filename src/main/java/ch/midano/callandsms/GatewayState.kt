/*
 * The gateway's status, shared by the service, the receiver, the worker and the screen. Writers
 * call notifyChanged when they are done, and the screen that listens redraws.
 */
package ch.midano.callandsms

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object GatewayState {
    private const val MAX_LOG = 30

    @Volatile var running = false
    @Volatile var online = false
    @Volatile var lastError = ""
    @Volatile var companyName = ""
    @Volatile var lastPollTime = ""
    @Volatile var sentCount = 0
    @Volatile var failedCount = 0
    @Volatile var listener: (() -> Unit)? = null

    private val log = ArrayDeque<String>()

    /** Newest line first. */
    fun logLines(): List<String> = synchronized(log) { log.toList() }

    fun addLog(text: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        synchronized(log) {
            log.addFirst("$time $text")
            if (log.size > MAX_LOG) log.removeLast()
        }
    }

    fun notifyChanged() {
        listener?.invoke()
    }
}
