/*
 * Schedules two daily reminder notifications and composes their text from a snapshot stored in a
 * private SharedPreferences file. saveSnapshot reduces live entries, receivables and user data to
 * a few keyed numbers and strings. The compose methods read only those keys, so until a snapshot
 * exists they fall back to the prompt or rotating messages. enqueue registers one 24-hour periodic
 * WorkManager job per kind, each under a unique name, with the kind passed as input data. show
 * posts a notification that opens MainActivity.
 */
package com.altarel.tracker

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.altarel.tracker.data.Entry
import com.altarel.tracker.data.Receivable
import com.altarel.tracker.data.Subscription
import com.altarel.tracker.data.UserDoc
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Daily morning/evening nudges.
 *
 * A snapshot of the live data is stored in SharedPreferences, so messages are
 * composed from local data only.
 */
object Reminders {

    /**
     * Channel id used both to create the channel and to build every notification in show.
     */
    private const val CHANNEL = "daily_nudges"
    /**
     * Hours are on the 24-hour clock, so the evening job targets 20:00.
     */
    private const val MORNING_HOUR = 8
    private const val EVENING_HOUR = 20

    /**
     * Title-to-body pairs, picked by day-of-year modulo the list size; for example, day 45 gives
     * 45 % 6 = 3, which selects "Fresh start".
     */
    private val MORNING = listOf(
        "Rise and shine" to "Business awaits. Let's get ready to make sales today!",
        "Good morning boss" to "Time to get ready for business. Check your stock and prices before the first customer arrives.",
        "Let's get ready to post" to "Share today's offers on WhatsApp and social media, then log your sales as they come.",
        "Fresh start" to "A new day, a new chance to grow. Open the tracker and plan today's targets.",
        "Opening time" to "Customers are waking up too. Make sure your catalog is up to date and open for business.",
        "Make today count" to "Small sales add up. Record every sale today and watch your profit grow."
    )

    /**
     * Every key lives in this one "reminders" file: the enabled and asked flags and all snapshot
     * fields.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("reminders", Context.MODE_PRIVATE)

    /**
     * An unset flag defaults to true, but without notification permission the result is still
     * false.
     */
    fun enabled(c: Context): Boolean = prefs(c).getBoolean("enabled", true) && hasPermission(c)

    /** True once the user has been asked for the notification permission. */
    fun askedPermission(c: Context): Boolean = prefs(c).getBoolean("asked", false)

    /** Remember that we've already asked, whatever the answer was. */
    fun markAsked(c: Context) = prefs(c).edit().putBoolean("asked", true).apply()

    /**
     * Below API 33 there is no runtime notification permission, so it counts as granted.
     */
    fun hasPermission(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The flag is written first because schedule rechecks enabled. Cancelling uses the same
     * "nudge_" plus kind names that enqueue builds.
     */
    fun setEnabled(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean("enabled", on).apply()
        if (on) schedule(c) else {
            WorkManager.getInstance(c).cancelUniqueWork("nudge_morning")
            WorkManager.getInstance(c).cancelUniqueWork("nudge_evening")
        }
    }

    fun schedule(c: Context) {
        // No jobs are registered while reminders are off or permission is missing.
        if (!enabled(c)) return
        enqueue(c, "morning", MORNING_HOUR)
        enqueue(c, "evening", EVENING_HOUR)
    }

    private fun enqueue(c: Context, kind: String, hour: Int) {
        val now = Calendar.getInstance()
        val fire = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            // If the target hour today has already been reached, the time rolls to tomorrow. At
            // 09:30, for example, the morning job fires at 08:00 next day, a delay of about 22.5
            // hours.
            if (!after(now)) add(Calendar.DAY_OF_YEAR, 1)
        }
        // The delay is always positive and at most one day.
        val delay = fire.timeInMillis - now.timeInMillis

        val req = PeriodicWorkRequestBuilder<NudgeWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setInputData(workDataOf("kind" to kind))
            .build()

        // UPDATE replaces any existing job with this name, so calling schedule repeatedly never
        // stacks duplicate jobs.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
            "nudge_$kind", ExistingPeriodicWorkPolicy.UPDATE, req
        )
    }

    // MARK: - Snapshot store

    private fun dayKey(d: Date): String =
        SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(d)

    /**
     * An offset of 0 gives today's key and -1 gives yesterday's, both in the device's default time
     * zone.
     */
    private fun dayKeyOffset(offset: Int): String {
        val c = Calendar.getInstance(); c.add(Calendar.DAY_OF_YEAR, offset); return dayKey(c.time)
    }

    /** Totals for the day with the given key; counts exclude payment-received entries. */
    private fun dayTotals(entries: List<Entry>, recv: List<Receivable>, key: String): Day {
        // Production entries are excluded entirely. A receivable with no date is keyed as the
        // epoch, so it never matches a recent day.
        val tx = entries.filter { it.entryType != "Production" && dayKey(it.date) == key }
        val txR = recv.filter { dayKey(it.date ?: Date(0)) == key }
        // PaymentReceived entries still add their costs and drawings, but not their sales or their
        // count.
        val nonPayment = tx.filter { it.entryType != "PaymentReceived" }
        val sales = nonPayment.sumOf { it.sales } + txR.sumOf { it.amount }
        val costs = tx.sumOf { it.totalCosts }
        val drawings = tx.sumOf { it.personalWithdrawals }
        val net = sales - costs - drawings
        // For example, sales of 5000 plus a receivable of 1000, with costs of 2500 and drawings of
        // 500, give a net of 3000 and a count of 2.
        return Day(sales, costs, net, nonPayment.size + txR.size)
    }

    /** Persist the signals the messages need, straight from the live data. */
    fun saveSnapshot(c: Context, entries: List<Entry>, recv: List<Receivable>, user: UserDoc?) {
        // lastEntry is the newest non-Production entry time, or 0 when there is none.
        // composeMorning treats 0 as having no data.
        val sales = entries.filter { it.entryType != "Production" }
        // savedDay records which calendar day the t values belong to, so readers can tell whether
        // they are today's or yesterday's figures.
        val today = dayTotals(entries, recv, dayKeyOffset(0)); val yesterday = dayTotals(entries, recv, dayKeyOffset(-1))
        prefs(c).edit()
            .putLong("lastEntry", sales.maxOfOrNull { it.date.time } ?: 0L)
            .putString("savedDay", dayKeyOffset(0))
            .putFloat("tSales", today.sales.toFloat())
            .putFloat("tCosts", today.costs.toFloat())
            .putFloat("tNet", today.net.toFloat())
            .putInt("tCount", today.count)
            .putFloat("yNet", yesterday.net.toFloat())
            .putInt("yCount", yesterday.count)
            // Subscription signals, for the subscription and trial reminders
            .putString("status", user?.subscriptionStatus ?: "FREE")
            .putLong("expires", user?.subscriptionExpiresAt?.time ?: 0L)
            .putLong("joined", user?.joinedAt?.time ?: 0L)
            .apply()
    }

    /**
     * The totals are Doubles but are stored as Floats, so saved amounts can lose precision.
     */
    private class Day(val sales: Double, val costs: Double, val net: Double, val count: Int)

    // MARK: - Messaging composer

    private fun ksh(v: Double): String {
        /**
         * Uses US grouping with no decimals, so 12345.6 formats as "Ksh 12,346".
         */
        val n = NumberFormat.getNumberInstance(Locale.US).apply { maximumFractionDigits = 0 }
        return "Ksh " + n.format(v)
    }

    /**
     * Priority order is subscription expiry, trial end, two or more quiet days, an alternate-day
     * profit note, then the rotating message.
     */
    fun composeMorning(c: Context, now: Date = Date()): Pair<String, String> {
        val p = prefs(c)

        // Subscription reminder takes priority.
        val status = p.getString("status", "FREE")
        val expiresMs = p.getLong("expires", 0L)
        val joinedMs = p.getLong("joined", 0L)
        val lastEntryMs = p.getLong("lastEntry", 0L)
        if (status == "ACTIVE" && expiresMs > 0) {
            // ceil rounds partial days up, so 2.1 days left shows as 3. An expiry already passed
            // gives 0 or less and is skipped.
            val daysLeft = ceil((expiresMs - now.time) / 86_400_000.0).toInt()
            if (daysLeft in 1..3) {
                val plural = if (daysLeft == 1) "" else "s"
                return "Subscription ending soon" to
                    "Your Premium ends in $daysLeft day$plural. Renew in Settings to keep recording."
            }
        } else if (status != "ACTIVE" && joinedMs > 0) {
            // abs counts a join time in the future the same as one in the past. ceil makes half a
            // day since joining count as 1.
            val since = ceil(abs(now.time - joinedMs) / 86_400_000.0).toInt()
            val daysLeft = Subscription.TRIAL_DAYS - since
            if (daysLeft in 0..3) {
                val body = if (daysLeft == 0)
                    "Today is the last day of your trial. Subscribe in Settings to keep going."
                else {
                    val plural = if (daysLeft == 1) "" else "s"
                    "$daysLeft day$plural left on your trial. Subscribe in Settings to keep your records going."
                }
                return "Your free trial is ending" to body
            }
        }

        // Welcome-back if quiet for 2+ days.
        if (lastEntryMs > 0) {
            // floor means 47 hours of silence (1.96 days) gives 1 and no message, while 48 hours
            // triggers it.
            val days = (now.time - lastEntryMs) / 86_400_000.0
            if (floor(days).toInt() >= 2) {
                val last = SimpleDateFormat("EEEE d MMM", Locale.ENGLISH).format(Date(lastEntryMs))
                return "Excuse me boss" to "We haven't logged any transactions since $last. Tap to catch up."
            }
        }

        // A financial note from the snapshot on alternate days.
        val savedDay = p.getString("savedDay", "") ?: ""
        // A snapshot saved yesterday has yesterday's figures in t. One saved today has yesterday's
        // figures in y. Anything older yields null.
        val note: Pair<Double, Int>? = when {
            savedDay == dayKeyOffset(-1) ->
                p.getFloat("tNet", 0f).toDouble() to p.getInt("tCount", 0)
            savedDay == dayKeyOffset(0) ->
                p.getFloat("yNet", 0f).toDouble() to p.getInt("yCount", 0)
            else -> null
        }
        // At least one counted transaction is required. A net of exactly 0 takes the "Fresh start
        // today" wording.
        if (note != null && note.second > 0) {
            // Uses the device clock rather than the now parameter, and shows the note only on even
            // days of the year.
            val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
            if (day % 2 == 0) {
                return if (note.first > 0)
                    "Yesterday we made progress" to
                        "Yesterday's net profit was ${ksh(note.first)}. Let's beat it today!"
                else
                    "Fresh start today" to
                        "Yesterday's net result was ${ksh(note.first)}. Today is a new chance, let's go!"
            }
        }

        // Default: rotate through the daily messages by day-of-year.
        val idx = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % MORNING.size
        // Reached when no earlier rule returned a message.
        return MORNING[idx]
    }

    fun composeEvening(c: Context): Pair<String, String> {
        val p = prefs(c)
        // Only a snapshot saved today with at least one counted transaction produces the summary.
        // A stale snapshot or a zero count gives the prompt.
        if (p.getString("savedDay", "") == dayKeyOffset(0) && p.getInt("tCount", 0) > 0) {
            val sales = p.getFloat("tSales", 0f).toDouble()
            val costs = p.getFloat("tCosts", 0f).toDouble()
            val net = p.getFloat("tNet", 0f).toDouble()
            return "Today's summary" to
                "Sales ${ksh(sales)}  |  Expenses ${ksh(costs)}  |  Net ${ksh(net)}. Well done, rest well!"
        }
        return "Before you close" to
            "No sales recorded today. Log today's transactions so your records stay accurate."
    }

    // MARK: - Posting

    fun show(c: Context, id: Int, title: String, text: String) {
        // Returns silently when permission is missing, so nothing is posted.
        if (!hasPermission(c)) return
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26, and creating one with an existing id keeps that
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Daily messages", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent. FLAG_IMMUTABLE is required when targeting API 31 or later.
        val intent = PendingIntent.getActivity(c, 0,
            Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notif = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
        // Posting with an id that is already showing replaces that notification instead of adding
        // another.
        NotificationManagerCompat.from(c).notify(id, notif)
    }
}
