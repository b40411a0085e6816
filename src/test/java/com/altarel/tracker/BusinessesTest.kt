/*
 * Drives the business flows through the real UI and checks each step twice: on screen (which chip
 * is selected, dialog fields, toasts) and in the view model's state list. The steps depend on one
 * another. Adding two businesses leaves the first active, clicking a chip switches the active one,
 * the overflow menu renames it and changes its type, and deleting it makes the remaining business
 * active again.
 */
package com.altarel.tracker

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

/** J2: two businesses are added, switched between, one renamed and one deleted. */
class BusinessesTest : AppUiTest() {
    /**
     * Matching on both text and selectability picks the chip rather than another node with the
     * same text, such as the rename dialog's field.
     */
    private fun chip(name: String) = rule.onNode(hasText(name) and isSelectable())
    /**
     * Waiting for idle after opening the menu lets its items compose before click looks them up.
     */
    private fun menu(item: String) { rule.onNodeWithContentDescription("Menu").performClick(); rule.waitForIdle(); click(item) }
    /**
     * Reads name and type pairs from the view model in list order, bypassing the screen.
     */
    private fun saved() = vm.state.value.businesses.map { it.name to it.type }

    @Test fun addSwitchRenameDelete() {
        signUp()
        addBusiness("Alpha")
        addBusiness("Beta")
        assertEquals(listOf("Alpha" to "general", "Beta" to "general"), saved())
        chip("Alpha").assertIsSelected(); chip("Beta").assertIsNotSelected()

        // node takes the first match for the text, which at this point is the Beta chip.
        click("Beta")
        chip("Beta").assertIsSelected(); chip("Alpha").assertIsNotSelected()
        assertEquals("Beta", vm.state.value.activeBiz?.name)

        menu("Rename Business")
        // The rename dialog opens prefilled with the current name; the assert checks that before
        // the field is cleared.
        rule.onNodeWithText("Business name").assert(hasText("Beta")).performTextClearance()
        rule.onNodeWithText("Business name").performTextInput("Beta Salon")
        // The type chosen by its label is saved as the code "service_salon", as the assertion at
        // 187 shows.
        click("Business type"); click("Service: Salon / Kinyozi")
        rule.onNodeWithText("Business type").assert(hasText("Service: Salon / Kinyozi"))
        click("Save")
        waitText("Beta Salon")
        assertEquals(listOf("Alpha" to "general", "Beta Salon" to "service_salon"), saved())
        chip("Beta Salon").assertIsSelected()
        waitToast("Business updated")

        menu("Delete Business")
        waitText("Delete \"Beta Salon\"? This cannot be undone.")
        click("Delete")
        // waitUntil polls until the deleted name no longer appears in any node.
        rule.waitUntil(5_000) { !has("Beta Salon") }
        assertEquals(listOf("Alpha" to "general"), saved())
        // Deleting the active business moves the active selection to the one that remains.
        assertEquals("Alpha", vm.state.value.activeBiz?.name)
        chip("Alpha").assertIsSelected()
        waitToast("Business deleted")
    }
}
