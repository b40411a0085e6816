/*
 * Drives the whole app through sign-up, an ended trial and a paid plan, checking screen text at
 * each stage. The trial is ended by writing an older join date straight into the in-memory store,
 * whose listeners run on the writing thread. The payment is made by invoking the checkout dialog's
 * JavaScript callback directly, so no network or browser is involved.
 */
package com.altarel.tracker

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.performClick
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J10: the trial shows its days; an ended trial locks the app until a paid plan unlocks it. */
class SubscriptionTest : AppUiTest() {
    @Test fun trialThenLockThenPaidUnlock() {
        signUp()
        waitText("Free Trial: ", substring = true)
        assertTrue(has("days remaining.", substring = true) && has("TRIAL") && has("Portfolio"))

        val uid = vm.state.value.uid!!
        rule.runOnUiThread {
            // Twenty days in milliseconds, past the 14-day trial. The write runs on the UI thread
            // so the store's synchronous listeners update app state there.
            FirebaseFirestore.getInstance().collection("users").document(uid)
                .update("joinedAt", Timestamp(Date(System.currentTimeMillis() - 20L * 86_400_000)))
        }
        waitText("Free Trial Expired. Please upgrade to continue.")
        assertTrue(has("EXPIRED") && has("Choose a plan to keep recording your business."))
        // While locked, none of these navigation destinations may be shown.
        assertFalse(has("Portfolio") || has("History") || has("Home"))

        node("Choose a Plan").performClick(); rule.waitForIdle() // not in a scroll container
        node("Monthly  -  KES 100").performClick(); rule.waitForIdle()
        waitText("Monthly plan - KES 100")
        // The checkout page's success callback, as Paystack's inline script would call it.
        val android = shadowOf(findWebView(ShadowDialog.getLatestDialog().window!!.decorView)!!).getJavascriptInterface("Android")
        // Reflection with accessibility forced, so the call works whether or not paid is public.
        android.javaClass.getDeclaredMethod("paid", String::class.java).apply { isAccessible = true }.invoke(android, "PAYREF_TEST")
        rule.waitForIdle()

        waitText("PREMIUM")
        assertTrue(has("Premium Active. Expires in", substring = true) && has("Portfolio") && has("History"))
        assertFalse(has("Choose a Plan") || has("Monthly plan - KES 100"))
        assertEquals("MONTHLY", vm.state.value.user?.subscriptionPlan)
        waitToast("Payment successful! Premium active.")
    }

    /**
     * Depth-first search of the view tree, returning the first WebView found or null if there is
     * none.
     */
    private fun findWebView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }
}
