// Stand-in for play-services-auth's GoogleSignInAccount: the account the picker returned
// (id is the ID token's "sub" claim, null when the token cannot be read).
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount internal constructor(
    val id: String?,
    val email: String,
    val displayName: String?,
    val idToken: String
)
