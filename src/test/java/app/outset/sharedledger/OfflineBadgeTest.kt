/*
 * Checks that the top bar's Offline label follows connectivity: the app starts with no active
 * default network, and the label must disappear once a network becomes available.
 */
package app.outset.sharedledger

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge")
class OfflineBadgeTest {
    private val connectivity
        get() = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    /**
     * This rule sits between FirebaseHost and the compose rule, so the network is already down
     * when MainActivity starts.
     */
    private val noNetwork = object : ExternalResource() {
        override fun before() = shadowOf(connectivity).setDefaultNetworkActive(false)
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FirebaseHost(signedInAs = "Asha")).around(noNetwork).around(compose)

    @Test
    fun theTopBarShowsOfflineUntilTheNetworkComesBack() {
        compose.onNodeWithText("Offline").assertIsDisplayed()

        shadowOf(connectivity).setDefaultNetworkActive(true)
        // Besides changing the shadow's state, the test itself delivers onAvailable with the
        // active network to every registered callback on the UI thread, then waits for
        // recomposition.
        compose.runOnUiThread { shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) } }
        compose.waitForIdle()

        compose.onNodeWithText("Offline").assertDoesNotExist()
    }
}
