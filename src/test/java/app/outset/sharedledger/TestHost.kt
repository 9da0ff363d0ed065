package app.outset.sharedledger

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.outset.sharedledger.model.GroupData
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Base64
import java.util.UUID
import org.junit.rules.ExternalResource

/**
 * Does the host's part before MainActivity starts: Firebase is initialised as Android's
 * FirebaseInitProvider would, and the person is signed out, or signed in with a new account
 * when [signedInAs] names one.
 */
class FirebaseHost(private val signedInAs: String? = null) : ExternalResource() {
    lateinit var email: String
    val password = "secret123"

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
        val auth = FirebaseAuth.getInstance()
        auth.signOut()
        email = uniqueEmail()
        if (signedInAs != null) {
            val user = auth.createUserWithEmailAndPassword(email, password).result.user!!
            user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(signedInAs).build())
        }
    }
}

fun uniqueEmail(): String = "user-${UUID.randomUUID().toString().take(8)}@mail.example"

/** An id token as the account picker hands it over: a JWT whose payload names the account. */
fun idToken(email: String, name: String): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val payload = """{"email":"$email","name":"$name","sub":"${UUID.randomUUID()}"}"""
    return listOf("""{"alg":"none"}""", payload, "sig").joinToString(".") { encoder.encodeToString(it.toByteArray()) }
}

/** The group as the server holds it now. */
fun storedGroup(id: String): GroupData =
    FirebaseFirestore.getInstance().collection("groups").document(id).get().result.toObject(GroupData::class.java)!!
