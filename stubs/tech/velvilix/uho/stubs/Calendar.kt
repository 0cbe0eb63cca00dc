// Stand-in for the device's calendar provider (CalendarContract.AUTHORITY), which Robolectric
// lacks: an SQLite table of events that answers queries of CalendarContract.Events with the
// caller's projection, selection, arguments and sort order.
package tech.velvilix.uho.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract.Events
import org.robolectric.Robolectric

class Calendar : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE events (${Events._ID} INTEGER PRIMARY KEY, ${Events.TITLE} TEXT, ${Events.DTSTART} INTEGER, " +
            "${Events.DESCRIPTION} TEXT, ${Events.EVENT_LOCATION} TEXT, ${Events.ALL_DAY} INTEGER NOT NULL DEFAULT 0)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query("events", projection, selection, args, null, null, sort)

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
