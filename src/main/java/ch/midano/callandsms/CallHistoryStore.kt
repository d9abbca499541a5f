/*
 * Keeps the call records in SharedPreferences as a JSON array, newest first. The receiver adds and
 * updates them, the service reads the newest one, and the worker stores the customer's name.
 */
package ch.midano.callandsms

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * id is a random UUID string; name stays null until updateNameAndSynced sets one, and synced
 * starts false.
 */
data class CallRecord(
    val id: String,
    val phoneNumber: String,
    val ts: Long,
    val status: String,
    val name: String? = null,
    val synced: Boolean = false,
)

object CallHistoryStore {
    private const val KEY = "calls"

    private fun prefs(context: Context) = context.getSharedPreferences("call_history", Context.MODE_PRIVATE)

    /**
     * The new record goes in front, so index 0 holds the most recently added call; the read and
     * the write share the object's lock.
     */
    @Synchronized
    fun addRinging(context: Context, phone: String, ts: Long): CallRecord {
        val record = CallRecord(UUID.randomUUID().toString(), phone, ts, "RINGING")
        save(context, listOf(record) + list(context))
        return record
    }

    @Synchronized
    fun list(context: Context): List<CallRecord> {
        // A missing key reads as "[]", which gives an empty list.
        val array = JSONArray(prefs(context).getString(KEY, "[]"))
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            // A null name is never written, since org.json's put removes the key for a null value;
            // isNull is true for a missing key, so the name reads back as null.
            CallRecord(
                id = o.getString("id"),
                phoneNumber = o.getString("phoneNumber"),
                ts = o.getLong("ts"),
                status = o.getString("status"),
                name = if (o.isNull("name")) null else o.getString("name"),
                synced = o.optBoolean("synced"),
            )
        }
    }

    /** Sets the newest record's status and returns it, or null when there is no record. */
    @Synchronized
    fun updateLatestStatus(context: Context, status: String): CallRecord? {
        // Changes only index 0, whatever its status: for [B RINGING, A ENDED] and "ANSWERED" the
        // list becomes [B ANSWERED, A ENDED]. An empty list returns null and saves nothing.
        val records = list(context)
        val latest = records.firstOrNull()?.copy(status = status) ?: return null
        save(context, listOf(latest) + records.drop(1))
        return latest
    }

    @Synchronized
    fun updateNameAndSynced(context: Context, id: String, name: String?, synced: Boolean) {
        save(context, list(context).map { if (it.id == id) it.copy(name = name, synced = synced) else it })
    }

    private fun save(context: Context, records: List<CallRecord>) {
        val array = JSONArray()
        records.forEach {
            array.put(
                JSONObject()
                    .put("id", it.id)
                    .put("phoneNumber", it.phoneNumber)
                    .put("ts", it.ts)
                    .put("status", it.status)
                    .put("name", it.name)
                    .put("synced", it.synced)
            )
        }
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // list call already sees the change.
        prefs(context).edit().putString(KEY, array.toString()).apply()
    }
}
