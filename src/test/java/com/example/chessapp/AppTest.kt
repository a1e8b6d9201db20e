/*
 * Runs MainActivity under Robolectric and walks the menu. For each entry it clicks the entry,
 * checks for a text that only that screen shows and prints the semantics tree. It then presses the
 * back arrow and checks that the menu is back and the screen's text is gone.
 */
package com.example.chessapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1, and the README's start: opens each screen from the menu, prints it, and comes back. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun menuOpensEachScreenAndBackReturns() {
        // This first print captures the menu before any click.
        println(rule.onRoot().printToString())
        for ((entry, shown) in listOf("Друзья" to "Игроки рядом", "О приложении" to "Подключение")) {
            rule.onNodeWithText(entry).performClick()
            rule.onNodeWithText(shown).assertExists()
            println(rule.onRoot().printToString())
            // On these screens back calls toMenu rather than finish, so the menu entry must
            // reappear.
            rule.onNodeWithText("←").performClick()
            rule.onNodeWithText(entry).assertExists()
            rule.onNodeWithText(shown).assertDoesNotExist()
        }
    }
}
