// Stand-in for the device's calendar provider (CalendarContract.AUTHORITY), which Robolectric
// lacks: an SQLite table of events that answers queries of CalendarContract.Events, and of
// CalendarContract.Instances between two times, with the caller's projection, selection,
// arguments and sort order. Instances repeat an event by its RRULE's FREQ=DAILY or WEEKLY (with
// INTERVAL); any other rule gives the single start.
package tech.velvilix.uho.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import org.robolectric.Robolectric

class Calendar : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE events (${Events._ID} INTEGER PRIMARY KEY, ${Events.TITLE} TEXT, ${Events.DTSTART} INTEGER, " +
            "${Events.DESCRIPTION} TEXT, ${Events.EVENT_LOCATION} TEXT, ${Events.ALL_DAY} INTEGER NOT NULL DEFAULT 0, ${Events.RRULE} TEXT)")
        db.execSQL("CREATE TABLE instances (${Instances.EVENT_ID} INTEGER, ${Instances.TITLE} TEXT, ${Instances.BEGIN} INTEGER, " +
            "${Instances.DESCRIPTION} TEXT, ${Instances.EVENT_LOCATION} TEXT, ${Instances.ALL_DAY} INTEGER)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        if (uri.pathSegments.first() != "instances") return db.query("events", projection, selection, args, null, null, sort)
        val (begin, end) = uri.pathSegments.takeLast(2).map(String::toLong)
        db.delete("instances", null, null)
        db.query("events", arrayOf(Events._ID, Events.DTSTART, Events.RRULE), null, null, null, null, null).use { e ->
            while (e.moveToNext()) {
                val period = period(e.getString(2))
                var start = e.getLong(1)
                while (start <= end) {
                    if (start >= begin) db.execSQL("INSERT INTO instances SELECT ${Events._ID}, ${Events.TITLE}, ?, ${Events.DESCRIPTION}, " +
                        "${Events.EVENT_LOCATION}, ${Events.ALL_DAY} FROM events WHERE ${Events._ID} = ?", arrayOf(start, e.getLong(0)))
                    if (period == 0L) break
                    start += period
                }
            }
        }
        return db.query("instances", projection, selection, args, null, null, sort)
    }

    /** The time between occurrences that [rule] sets, or 0 for a single one. */
    private fun period(rule: String?): Long {
        val parts = rule.orEmpty().split(';').associate { it.substringBefore('=') to it.substringAfter('=') }
        val days = parts["INTERVAL"]?.toLong() ?: 1
        return 86_400_000L * days * when (parts["FREQ"]) { "DAILY" -> 1; "WEEKLY" -> 7; else -> 0 }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(Events.CONTENT_URI, db.insertOrThrow("events", null, values).toString())

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete("events", selection, args)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("events", values, selection, args)

    companion object {
        /** Registers the provider as the device's calendar. */
        fun install(): Calendar = Robolectric.setupContentProvider(Calendar::class.java, Events.CONTENT_URI.authority)
    }
}
