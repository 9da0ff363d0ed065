/*
 * Writes newGroup to the "groups" collection under its id and drops any exception thrown.
 */
package app.outset.sharedledger

import app.outset.sharedledger.model.GroupData

import com.google.firebase.firestore.FirebaseFirestore

fun saveNewGroup(firestore: FirebaseFirestore, newGroup: GroupData) {
    runCatching {
        firestore.collection("groups").document(newGroup.id).set(newGroup)
    }
}
