/*
 * The gateway's settings and the small helpers that the service and the worker share: the settings
 * store (keys server, dbname, token and bulkDelaySec), the server URL check and the device name
 * sent in X-Device-Name.
 */
package ch.midano.callandsms

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.net.URI

fun gatewaySettings(context: Context): SharedPreferences =
    context.getSharedPreferences("gateway_settings", Context.MODE_PRIVATE)

/** An http or https URL with a host. */
fun isValidServerUrl(server: String): Boolean {
    val uri = runCatching { URI(server) }.getOrNull() ?: return false
    return (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrBlank()
}

fun deviceDisplayName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
