/*
 * A dispose result that removes the Firestore listener held in the ref, if one was set.
 */
package app.outset.sharedledger

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.firestore.ListenerRegistration

import kotlin.jvm.internal.Ref

class ListenerDisposer(private val listener: Ref.ObjectRef<ListenerRegistration?>) : DisposableEffectResult {
    override fun dispose() {
        listener.element?.remove()
    }
}
