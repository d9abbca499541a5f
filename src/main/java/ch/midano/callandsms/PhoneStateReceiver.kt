/*
 * Turns phone-state broadcasts into gateway events. Ringing with a known number starts detection
 * in Gateway. Off-hook and idle each set the status of the latest call-history entry, unless that
 * call has already ended, and queue that status for upload under the entry's id.
 */
package ch.midano.callandsms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

class PhoneStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with other actions, or without a state extra, are ignored.
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        // An outgoing call goes off-hook and idle without ringing; it must not touch an ended call.
        if (state != TelephonyManager.EXTRA_STATE_RINGING && CallHistoryStore.list(context).firstOrNull()?.status == "ENDED") return

        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                // The incoming number can be absent or blank, and then nothing is reported.
                val phone = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)?.trim().orEmpty()
                if (phone.isNotEmpty()) {
                    Gateway.onIncomingCallDetected(
                        context = context,
                        phone = phone,
                        detectedBy = "PHONE_STATE"
                    )
                }
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                // A null result means there is no entry to update, so nothing is queued or logged.
                val latest = CallHistoryStore.updateLatestStatus(context, "ANSWERED")
                if (latest != null) {
                    // The timestamp is taken when the broadcast arrives, not from the stored
                    // entry.
                    Gateway.enqueueIncomingCall(
                        context = context,
                        callId = latest.id,
                        phone = latest.phoneNumber,
                        ts = System.currentTimeMillis(),
                        status = "ANSWERED"
                    )
                    GatewayState.addLog("THIRRJA U PËRGJIGJ -> ${latest.phoneNumber}")
                }
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                // The end of a call follows the same steps as an answered call, using the status
                // "ENDED".
                val latest = CallHistoryStore.updateLatestStatus(context, "ENDED")
                if (latest != null) {
                    Gateway.enqueueIncomingCall(
                        context = context,
                        callId = latest.id,
                        phone = latest.phoneNumber,
                        ts = System.currentTimeMillis(),
                        status = "ENDED"
                    )
                    GatewayState.addLog("THIRRJA U MBYLL -> ${latest.phoneNumber}")
                }
            }
        }
    }
}
