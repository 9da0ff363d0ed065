/*
 * Covers the signed-out start: email sign-up and sign-in, their error messages, and Google sign-in
 * through the account picker. FirebaseHost is given no name, so every test begins with Firebase
 * reset and nobody signed in. For Google sign-in the test plays the picker itself. It answers the
 * activity the app starts for a result with either account extras or a cancellation.
 */
package app.outset.sharedledger

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge")
class SignInTest {
    private val host = FirebaseHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun fill(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    @Test
    fun startsOnTheSignInScreenWithItsNotificationChannel() {
        compose.onNodeWithText("Sign in to split expenses with friends").assertIsDisplayed()
        val manager = compose.activity.getSystemService(NotificationManager::class.java)!!
        // The channel must already exist on the first screen, before anyone signs in.
        assertNotNull(manager.getNotificationChannel(FairShareApplication.CHANNEL_ID))
    }

    @Test
    fun signUpSignsThePersonInWithTheirName() {
        compose.onNodeWithText("New here? Create an account").performClick()
        fill("Full Name", "Asha Rao")
        fill("Email Address", uniqueEmail())
        fill("Password", "secret123")
        compose.onNodeWithText("Create Account").performClick()
        compose.waitForIdle()

        compose.onNodeWithText("Hi, Asha Rao").assertIsDisplayed()
        assertEquals("Asha Rao", FirebaseAuth.getInstance().currentUser?.displayName)
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndStays() {
        val email = uniqueEmail()
        // Creating the account also signs it in, so signing out leaves a known email and password
        // with nobody signed in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "right-one")
        FirebaseAuth.getInstance().signOut()

        fill("Email Address", email)
        fill("Password", "wrong-one")
        compose.onNodeWithText("Sign In").performClick()
        compose.waitForIdle()

        compose.onNodeWithText("The password is incorrect.").assertIsDisplayed()
        compose.onNodeWithText("Sign in to split expenses with friends").assertIsDisplayed()
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun aBlankEmailEndsInTheErrorText() {
        fill("Password", "secret123")
        compose.onNodeWithText("Sign In").performClick()
        compose.waitForIdle()

        compose.onNodeWithText("Sign in to split expenses with friends").assertIsDisplayed()
        assertNull(FirebaseAuth.getInstance().currentUser)
        compose.onNodeWithText("Please enter an email address.").assertIsDisplayed()
    }

    private fun answerGooglePicker(data: Intent?) {
        compose.onNodeWithText("Continue with Google").performClick()
        compose.waitForIdle()
        // Robolectric records the activity started for a result, and replying to it sends the
        // answer into the app's result handling. Null data is returned as RESULT_CANCELED;
        // anything else is returned as RESULT_OK.
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        compose.waitForIdle()
    }

    @Test
    fun googleSignInWithAnAccountFromThePickerSignsIn() {
        val email = uniqueEmail()
        answerGooglePicker(
            Intent().putExtra("email", email).putExtra("displayName", "Ravi Kumar").putExtra("idToken", idToken(email, "Ravi Kumar"))
        )

        compose.onNodeWithText("Hi, Ravi Kumar").assertIsDisplayed()
        assertEquals(email, FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun googleSignInWithNoAccountShowsTheFallbacksError() {
        // A null result makes getSignedInAccountFromIntent fail with status 12501. The app is then
        // expected to show its Google fallback message and stay signed out.
        answerGooglePicker(null)

        compose.onNodeWithText("Google sign-in unavailable", substring = true).assertIsDisplayed()
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
