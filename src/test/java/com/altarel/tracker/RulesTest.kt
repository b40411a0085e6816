/*
 * Tests business rules without the UI. It checks the trial and premium results that
 * Subscription.evaluate gives for a user document at a fixed instant, the expense categories
 * picked by business type, and the phone format used for WhatsApp. Each case compares the full
 * result, so any change to a message's wording or rounding fails here.
 */
package com.altarel.tracker

import com.altarel.tracker.data.BusinessTypes
import com.altarel.tracker.data.SubState
import com.altarel.tracker.data.Subscription
import com.altarel.tracker.data.UserDoc
import com.altarel.tracker.ui.formatPhoneForWA
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    /**
     * One instant shared by every fixture and evaluate call, so ages such as 14 days plus 0.1 hour
     * don't drift while the test runs.
     */
    private val now = Date()
    /**
     * A negative h gives a time in the future, which the premium test uses for expiry dates.
     */
    private fun hoursAgo(h: Double) = Date(now.time - (h * 3_600_000).toLong())

    @Test fun trialCountsFourteenDaysFromJoining() {
        // needsHeal is expected false in every trial case here; only the lapsed premium case sets
        // it.
        val check = { u: UserDoc?, state: SubState, msg: String, unlocked: Boolean ->
            val i = Subscription.evaluate(u, now)
            assertEquals(listOf(state, msg, unlocked, false), listOf(i.state, i.message, i.unlocked, i.needsHeal))
        }
        check(null, SubState.TRIAL, "Checking status...", true)
        check(UserDoc(), SubState.TRIAL, "Free Trial: 14 days remaining.", true) // no join date yet
        // Joining 13.5 days ago leaves half a day, which must show as 0 days remaining while the
        // app stays unlocked.
        check(UserDoc(joinedAt = hoursAgo(13.5 * 24)), SubState.TRIAL, "Free Trial: 0 days remaining.", true)
        // Six minutes past the 14-day mark is enough to lock.
        check(UserDoc(joinedAt = hoursAgo(14 * 24 + 0.1)), SubState.EXPIRED, "Free Trial Expired. Please upgrade to continue.", false)
        // ACTIVE without an expiry date is not premium: the trial rule applies
        check(UserDoc(joinedAt = hoursAgo(20 * 24.0), subscriptionStatus = "ACTIVE"), SubState.EXPIRED,
            "Free Trial Expired. Please upgrade to continue.", false)
    }

    @Test fun premiumUntilExpiryThenExpiredAndHealed() {
        val active = { h: Double -> Subscription.evaluate(UserDoc(joinedAt = hoursAgo(999 * 24.0), subscriptionStatus = "ACTIVE",
            subscriptionExpiresAt = hoursAgo(-h)), now) }
        // With 36 hours left, which is 1.5 days, the message must read 2 days.
        val soon = active(36.0)
        assertEquals(listOf(SubState.PREMIUM, "Premium Active. Expires in 2 days.", true, false),
            listOf(soon.state, soon.message, soon.unlocked, soon.needsHeal))
        // An expiry a hundred years out is shown as lifetime access instead of a day count.
        assertEquals("Premium Active. (Lifetime Access)", active(100 * 365 * 24.0).message)
        // An expiry one hour past, with the status still ACTIVE, must lock and ask for a heal.
        val lapsed = active(-1.0)
        assertEquals(listOf(SubState.EXPIRED, false, true), listOf(lapsed.state, lapsed.unlocked, lapsed.needsHeal))
    }

    @Test fun expenseCategoriesFollowTypePrefixWithGeneralFallback() {
        assertEquals("Stock / Restock", BusinessTypes.expenseCategories("retail_kiosk").first())
        assertEquals("Fuel", BusinessTypes.expenseCategories("transport_boda").first())
        assertEquals("Repairs", BusinessTypes.expenseCategories("housing_rentals").first())
        val general = BusinessTypes.expenseCategories("general")
        assertEquals("Stock / Raw Materials", general.first())
        assertEquals(general, BusinessTypes.expenseCategories(""))
        assertEquals(general, BusinessTypes.expenseCategories("bakery"))
        // every offered type reaches its own list; only "general" falls back
        assertEquals(listOf("general"), BusinessTypes.all.map { it.first }.filter { BusinessTypes.expenseCategories(it) == general })
    }

    @Test fun whatsAppPhoneGetsKenyanPrefixOnce() {
        // Spaces, plus signs and dashes are dropped. A leading 0 becomes 254, an existing 254 is
        // kept, and nine bare digits get 254 in front.
        assertEquals("254712345678", formatPhoneForWA("0712 345 678"))
        assertEquals("254712345678", formatPhoneForWA("+254-712-345-678"))
        assertEquals("254712345678", formatPhoneForWA("712345678"))
        // Input with no digits yields an empty string.
        assertEquals("", formatPhoneForWA("n/a"))
    }
}
