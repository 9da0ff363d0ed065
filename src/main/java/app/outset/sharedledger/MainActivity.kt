package app.outset.sharedledger

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.outset.sharedledger.claim.JoinGroupService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so setting it from a new intent recomposes the navigation that reads it.
     */
    var deepLinkGroupId by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces light mode regardless of the system setting.
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO
        )

        handleDeepLink(intent)

        setContent {
        val lightColorScheme =  lightColorScheme(
               primary = Teal,
            secondary = Lime,
                background = Paper,
                onBackground = DarkTeal,
                surface = Paper,
                onSurface = DarkTeal
            )

            MaterialTheme(colorScheme = lightColorScheme) {
                MainNavigation(this)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume with a signed-in user. Repeats do not duplicate the token, because
        // it is added with arrayUnion.
        FirebaseAuth.getInstance().currentUser?.let { user ->
            FirebaseMessaging.getInstance()
                .token
                .addOnSuccessListener { token ->
                    if (!token.isNullOrBlank()) {
                        FairShareMessagingService.updateTokenForUser(
                            userId = user.uid,
                            token = token
                        )
                    }
                }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent see this one, not the launch
        // intent.
        setIntent(intent)
        handleDeepLink(intent)
    }

    /**
     * A groupId extra from a notification wins over the link URI. Blank results leave the current
     * deepLinkGroupId unchanged.
     */
    private fun handleDeepLink(intent: Intent?) {
        val notificationGroupId = intent?.getStringExtra("groupId")

        if (!notificationGroupId.isNullOrBlank()) {
            deepLinkGroupId = notificationGroupId
            return
        }

        val data = intent?.data
        Log.d("FairShare", "DeepLink received: $data")

        val groupId = JoinGroupService.parseGroupId(data)
        Log.d("FairShare", "Parsed groupId: $groupId")

        if (!groupId.isNullOrBlank()) {
            deepLinkGroupId = groupId
        }
    }
}
