package com.altarel.tracker

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Base of the job tests: the real MainActivity, view model, Repo and Firebase stand-ins. */
@RunWith(AndroidJUnit4::class)
abstract class AppUiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun signOut() = FirebaseAuth.getInstance().signOut()

    /** FileProvider keeps each authority's root statically; every Robolectric test has a new data dir. */
    @Before fun forgetFileRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    val vm: AppViewModel get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(5_000) { has(text, substring) }
    fun waitToast(text: String) = rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == text }
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onAllNodesWithText(text, substring).let { it[0] }
    fun click(text: String, substring: Boolean = false) {
        node(text, substring).scrolled().performClick(); rule.waitForIdle()
    }
    fun type(label: String, text: String) { rule.onNodeWithText(label).scrolled().performTextInput(text) }
    /** Scrolls the node into view when it sits in a scrolling list; a dialog's fields don't. */
    private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

    /** Registers a new account on the sign-in screen; ends on Home. */
    fun signUp(email: String = "u${System.nanoTime()}@shop.test", password: String = "secret1", name: String = "Ann"): String {
        click("New here? Register")
        type("Name", name); type("Email", email); type("Password", password)
        click("Create Account")
        waitText("MY BUSINESSES")
        return email
    }

    /** Adds a business from Home's "+ Add"; it becomes active when it is the first. */
    fun addBusiness(name: String) {
        click("+ Add")
        type("Business name", name)
        click("Add")
        waitText(name)
    }
}
