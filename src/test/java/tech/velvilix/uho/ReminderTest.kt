/*
 * Checks meeting reminders built from a stubbed calendar. The reminder worker is run by hand, and
 * the test shows which events get a notification, that the calendar permission must be requested
 * first and that a reminder's action records under the event's title. A second case checks that
 * nothing is posted without the calendar permission or while a recording runs.
 */
package tech.velvilix.uho

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.provider.CalendarContract.Events
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tech.velvilix.uho.calendar.MeetingReminderWorker
import tech.velvilix.uho.record.RecordingService
import tech.velvilix.uho.stubs.Calendar
import tech.velvilix.uho.stubs.Host
import tech.velvilix.uho.ui.MainActivity

class ReminderTest : AppTest() {
    /**
     * Read fresh on each access, so it reflects notifications posted since the last check.
     */
    private val notices get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    private fun calendar() {
        val now = System.currentTimeMillis()
        val events = Calendar.install()
        // Adds an event that starts [minutes] from now; a null title, description or location is
        // stored as null.
        fun add(title: String?, minutes: Long, description: String? = null, location: String? = null, allDay: Int = 0, rrule: String? = null) =
            events.insert(Events.CONTENT_URI, ContentValues().apply {
                put(Events.TITLE, title); put(Events.DTSTART, now + minutes * 60_000); put(Events.DESCRIPTION, description)
                put(Events.EVENT_LOCATION, location); put(Events.ALL_DAY, allDay); put(Events.RRULE, rrule)
            })
        // Only in-person events starting soon should get a reminder: the one 40 minutes away, the
        // one with a video-call link and the all-day one must not.
        add("Планёрка", 10, location = "Переговорная 3")
        add("Поздняя", 40)
        add("Созвон", 10, description = "https://Meet.Google.com/abc-defg")
        add("Отпуск", 5, allDay = 1)
        // An event with no title is reminded as "Встреча".
        add(null, 15)
        add("Еженедельная", 10 - 7 * 24 * 60, rrule = "FREQ=WEEKLY") // its second week starts in 10 min
    }

    @Test
    fun remindsOfOfflineMeetingsAndItsActionRecordsUnderTheMeetingsTitle() {
        signIn()
        calendar()
        val app = context as Application
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.click(screen, "Напоминать о встречах из календаря")
        val req = shadowOf(screen).lastRequestedPermission
        // The switch asks for the calendar permission alone.
        assertEquals(listOf(Manifest.permission.READ_CALENDAR), req.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // 0 is PERMISSION_GRANTED; once it is granted the switch disappears from the screen.
        screen.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(0))
        assertTrue("Напоминать о встречах из календаря" !in Ui.texts(screen))

        MeetingReminderWorker.schedule(context)
        run("uho-meeting-reminders")
        // Sorted, so the order in which the worker posts does not matter.
        assertEquals(listOf("Встреча", "Еженедельная", "Планёрка"), notices.map { it.extras.getString(Notification.EXTRA_TITLE) }.sorted())
        val planning = notices.single { it.extras.getString(Notification.EXTRA_TITLE) == "Планёрка" }
        planning.actions.single { it.title == "Начать запись" }.actionIntent.send()
        Ui.settle()
        Host.runStartedServices()
        assertEquals("Планёрка", RecordingService.state.value!!.title)
        // After its action, Планёрка's notice no longer carries the reminder text, while the other
        // two reminders remain.
        val reminders = notices.filter { it.extras.getString(Notification.EXTRA_TEXT) == "Скоро начнётся. Записать?" }
        assertEquals(listOf("Встреча", "Еженедельная"), reminders.map { it.extras.getString(Notification.EXTRA_TITLE) }.sorted())
    }

    @Test
    fun nothingIsPostedWithoutThePermissionOrWhileRecording() {
        calendar()
        MeetingReminderWorker.schedule(context)
        run("uho-meeting-reminders")
        // Without READ_CALENDAR the worker posts nothing.
        assertTrue(notices.isEmpty())

        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.RECORD_AUDIO)
        RecordingService.start(context, "Уже идёт")
        Host.runStartedServices()
        run("uho-meeting-reminders")
        // While recording, the only notification is the recording's own, so no reminder appears
        // next to it.
        assertEquals(listOf("Идёт запись · 0:00"), notices.map { it.extras.getString(Notification.EXTRA_TEXT) })
    }
}
