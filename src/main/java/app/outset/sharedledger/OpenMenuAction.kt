/*
 * Callable that shows the menu by writing true into the shared showMenu flag.
 */
package app.outset.sharedledger

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(private val showMenu: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() = setShowMenu(showMenu, true)
}
