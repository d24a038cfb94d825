/*
 * Checks that a fresh launch with no staff session lands on the lock screen.
 */
package services.aida.terminal

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun opensOnTheLockScreenWithoutAStaffSession() {
        // The empty rule starts nothing, so the test launches the activity, and use closes it.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Business code").assertExists()
            compose.onNodeWithText("New business? Sign up").assertExists()
        }
    }
}
