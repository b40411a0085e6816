/*
 * Tests `Reminders` without any UI. `schedule` enqueues the unique works "nudge_morning" and
 * "nudge_evening" only when POST_NOTIFICATIONS is granted. `saveSnapshot` stores entries,
 * receivables and the user, and `composeMorning` / `composeEvening` later build a title and a body
 * from that snapshot. `setUp` installs the test WorkManager so that `WorkManager.getInstance`
 * works and its test driver can release delays. Posted notifications are read back through
 * Robolectric's shadow NotificationManager.
 */
package com.altarel.tracker

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.altarel.tracker.data.Entry
import com.altarel.tracker.data.Receivable
import com.altarel.tracker.data.UserDoc
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RemindersTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Getters, so each use fetches the current service and instance.
     */
    private val nm get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val wm get() = WorkManager.getInstance(app)

    /**
     * Negative days give a future date; for example, `daysAgo(-1.5)` is a day and a half ahead.
     */
    private fun daysAgo(d: Double) = Date(System.currentTimeMillis() - (d * 86_400_000).toLong())
    private fun e(sales: Double, costs: Double = 0.0, wd: Double = 0.0, type: String = "CashFlow", date: Date = Date()) =
        Entry("e", "b", date, type, sales, costs, wd, emptyList(), emptyList())
    /**
     * An unpaid receivable of this amount; the date may be null.
     */
    private fun r(amount: Double, date: Date?) = Receivable("r", "b", "Ann", "", "", amount, false, date, emptyList())
    /**
     * `single()` asserts that exactly one work exists under each unique name.
     */
    private fun work(kind: String) = wm.getWorkInfosForUniqueWork("nudge_$kind").get().single()
    /**
     * The title and text extras of the notification posted with this id.
     */
    private fun posted(id: Int): Pair<String?, String?> = nm.getNotification(id).extras.let {
        it.getCharSequence(Notification.EXTRA_TITLE)?.toString() to it.getCharSequence(Notification.EXTRA_TEXT)?.toString() }

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @Test fun scheduledNudgesPostFromSnapshotAndTurningOffCancelsThem() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Reminders.schedule(app)
        for ((kind, hour) in listOf("morning" to 8, "evening" to 20)) {
            val w = work(kind)
            assertEquals(WorkInfo.State.ENQUEUED, w.state)
            val at = Calendar.getInstance().apply { timeInMillis = w.nextScheduleTimeMillis }
            assertEquals(listOf(hour, 0), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
            // The first run is due later but within one day.
            assert(w.initialDelayMillis in 1..86_400_000L)
        }
        // today: a sale, a paid-debt entry (not a sale), production (ignored), a credit sale; plus older rows
        Reminders.saveSnapshot(app,
            listOf(e(1000.0, 200.0, 100.0), e(300.0, type = "PaymentReceived"), e(0.0, 50.0, type = "Production"), e(77.0, date = daysAgo(1.0))),
            listOf(r(500.0, Date()), r(99.0, null)),
            UserDoc(subscriptionStatus = "ACTIVE", subscriptionExpiresAt = daysAgo(-1.5)))
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Marking the delays as met runs both workers now, and they post ids 1001 and 1002.
        for (kind in listOf("morning", "evening")) driver.setInitialDelayMet(work(kind).id)
        assertEquals("Subscription ending soon" to "Your Premium ends in 2 days. Renew in Settings to keep recording.", posted(1001))
        // Sales 1500 are the 1000 cash sale plus the 500 credit sale dated today; the payment, the
        // production entry, yesterday's 77 and the undated receivable are left out. The net 1200
        // is 1500 - 200, with the 100 withdrawal not subtracted.
        assertEquals("Today's summary" to "Sales Ksh 1,500  |  Expenses Ksh 200  |  Net Ksh 1,200. Well done, rest well!", posted(1002))

        Reminders.setEnabled(app, false)
        assertEquals(listOf(WorkInfo.State.CANCELLED, WorkInfo.State.CANCELLED), listOf(work("morning").state, work("evening").state))
    }

    /**
     * No permission is granted here, so nothing is enqueued and `show` posts nothing.
     */
    @Test fun withoutPermissionNothingIsScheduledOrPosted() {
        Reminders.schedule(app)
        assert(wm.getWorkInfosForUniqueWork("nudge_morning").get().isEmpty())
        Reminders.show(app, 1001, "t", "x")
        assert(nm.allNotifications.isEmpty())
    }

    @Test fun morningBranches() {
        // Each call replaces the snapshot and then composes from it.
        val morning = { entries: List<Entry>, user: UserDoc? ->
            Reminders.saveSnapshot(app, entries, emptyList(), user); Reminders.composeMorning(app) }
        // Half a day left is shown as "1 day".
        assertEquals("Your Premium ends in 1 day. Renew in Settings to keep recording.",
            morning(emptyList(), UserDoc(subscriptionStatus = "ACTIVE", subscriptionExpiresAt = daysAgo(-0.5))).second)
        // premium with a week left gets no subscription reminder; the quiet-days one follows
        assertEquals("Excuse me boss", morning(listOf(e(1.0, date = daysAgo(3.0)), e(0.0, type = "Production")),
            UserDoc(subscriptionStatus = "ACTIVE", subscriptionExpiresAt = daysAgo(-7.0))).first)
        // A user who joined 11.5 days ago gets "2 days left"; one who joined 13.5 days ago gets
        // the last-day text.
        assertEquals("2 days left on your trial. Subscribe in Settings to keep your records going.",
            morning(emptyList(), UserDoc(joinedAt = daysAgo(11.5))).second)
        assertEquals("Today is the last day of your trial. Subscribe in Settings to keep going.",
            morning(emptyList(), UserDoc(joinedAt = daysAgo(13.5))).second)
        // quiet under two days: the financial note from yesterday (on even days of the year) or the daily message
        val yesterdayNoon = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1); set(Calendar.HOUR_OF_DAY, 12) }.time
        val (title, body) = morning(listOf(e(1234.6, date = yesterdayNoon)), UserDoc(joinedAt = daysAgo(30.0)))
        if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 2 == 0)
            // 1234.6 is shown rounded as 1,235.
            assertEquals("Yesterday's net profit was Ksh 1,235. Let's beat it today!", body)
        else assert(title != "Excuse me boss" && title != "Yesterday we made progress") { title }
    }

    @Test fun eveningFallsBackWithoutSalesToday() {
        // Nothing today is a cash sale: one is a payment, one is production, and the sale is a day
        // old; the receivable has no date.
        Reminders.saveSnapshot(app, listOf(e(300.0, type = "PaymentReceived"), e(0.0, type = "Production"), e(50.0, date = daysAgo(1.0))),
            listOf(r(40.0, null)), null)
        assertEquals("Before you close", Reminders.composeEvening(app).first)
    }
}
