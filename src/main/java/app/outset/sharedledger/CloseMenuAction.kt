/*
 * Callable that hides the menu by writing false into the shared showMenu flag through setShowMenu.
 */
package app.outset.sharedledger

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(private val showMenu: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() = setShowMenu(showMenu, false)
}
