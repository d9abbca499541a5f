package ch.midano.callandsms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager

/**
 * Dërgon SMS nga karta e pajisjes me SmsManager.
 * Porosi më e gjatë se limiti otomatikisht e copëton (divideMessage).
 */
object SmsSender {

    /** Hedhka SecurityException nëse mungon leja SEND_SMS. */
    fun send(context: Context, to: String, text: String) {
        // Checking up front gives a readable message that goes into the FAILED ack.
        if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Mungon leja SEND_SMS ne telefon.")
        }
        val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }

        // No sent or delivery intents are passed, so returning only means the message was handed
        // to the system. Carrier-side failures are never reported.
        val parts = smsManager.divideMessage(text)
        if (parts.size <= 1) {
            smsManager.sendTextMessage(to, null, text, null, null)
        } else {
            smsManager.sendMultipartTextMessage(to, null, parts, null, null)
        }
    }
}
