/*
 * Overwrites the "groups" document with updatedGroup's id, ignoring exceptions thrown while
 * issuing the write.
 */
package app.outset.sharedledger

import app.outset.sharedledger.model.GroupData

import com.google.firebase.firestore.FirebaseFirestore

fun saveUpdatedGroup(firestore: FirebaseFirestore, updatedGroup: GroupData) {
    runCatching {
        firestore.collection("groups").document(updatedGroup.id).set(updatedGroup)
    }
}
