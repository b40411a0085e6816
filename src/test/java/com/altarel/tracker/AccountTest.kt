package com.altarel.tracker

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** J1: an account is made, left and entered again; a wrong password and a reset answer. */
class AccountTest : AppUiTest() {
    @Test fun signUpSignOutSignInAndReset() {
        val email = signUp()
        assertTrue(has("Add your first business to start tracking."))

        rule.onNodeWithContentDescription("Menu").performClick(); rule.waitForIdle()
        click("Sign Out")
        waitText("Sign in to continue")

        type("Email", email); type("Password", "wrong-password")
        click("Sign In")
        waitText("The password is incorrect. Please try again.")

        click("Forgot password?")
        waitText("Password reset email sent.")

        node("Password").performTextClearance()
        type("Password", "secret1")
        click("Sign In")
        waitText("MY BUSINESSES")

        // The activity finishes: its cleared view model no longer follows the sign-in state.
        val closed = vm
        rule.activityRule.scenario.close()
        FirebaseAuth.getInstance().signOut()
        assertNotNull(closed.state.value.uid)
    }
}
