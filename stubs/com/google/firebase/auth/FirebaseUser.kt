// Stand-in for firebase-auth's FirebaseUser: one in-memory account of the FirebaseAuth stand-in;
// the same object is the current user, so profile changes show there at once.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(
    val uid: String,
    val email: String,
    displayName: String?,
    val phoneNumber: String? = null
) {
    @Volatile
    var displayName: String? = displayName
        private set

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        displayName = request.displayName
        return Tasks.forResult(null)
    }
}
