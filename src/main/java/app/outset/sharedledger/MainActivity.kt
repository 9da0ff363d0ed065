/*
 * Hosts the whole Compose UI of the shared-expense app and the ledger arithmetic behind it.
 * MainActivity routes a notification's groupId or a join link into deepLinkGroupId. MainNavigation
 * shows sign-in until Firebase reports a user, then SignedInShell. SignedInShell owns the group
 * list: it starts from Store and is replaced by each Firestore snapshot of the groups whose
 * memberIds include the user. Every edit goes through updateGroup, which swaps the group in by id,
 * writes it to Firestore and saves it locally. netBalances and repaymentsForGroup turn a group's
 * expenses and settlements into per-member cents and suggested transfers for the screens.
 */
package app.outset.sharedledger

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.outset.sharedledger.claim.AddMemberDialog
import app.outset.sharedledger.claim.ClaimableMemberService
import app.outset.sharedledger.claim.InviteChannel
import app.outset.sharedledger.claim.InvitePendingDialog
import app.outset.sharedledger.claim.JoinGroupDialog
import app.outset.sharedledger.claim.JoinGroupService
import app.outset.sharedledger.claim.PendingInvite
import app.outset.sharedledger.currency.CurrencyTravelService
import app.outset.sharedledger.export.GroupAnalyticsDialog
import app.outset.sharedledger.model.Expense
import app.outset.sharedledger.model.ExpenseShare
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Person
import app.outset.sharedledger.model.RepeatInterval
import app.outset.sharedledger.model.Settlement
import app.outset.sharedledger.ocr.ReceiptScannerEngine
import app.outset.sharedledger.payment.PaymentUpiService
import app.outset.sharedledger.social.ExpenseDetailAndCommentsDialog
import app.outset.sharedledger.social.NudgeMemberDialog
import app.outset.sharedledger.split.AdvancedSplitSection
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.messaging.FirebaseMessaging
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Held in Compose state so the sign-in card and JoinFromLink recompose when a link or
     * notification sets it. JoinFromLink sets it back to null once the group has been fetched.
     */
    var deepLinkGroupId by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Night mode is forced off; only a light color scheme is built below.
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO
        )

        // Handled before setContent so the first composition already sees deepLinkGroupId.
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

        // Runs on every resume while a user is signed in and stores the current token. arrayUnion
        // in updateTokenForUser keeps repeated writes from adding duplicates. This also stores a
        // token that onNewToken received while nobody was signed in.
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
        // setIntent makes later reads of intent return this one instead of the intent that first
        // started the activity.
        setIntent(intent)
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent?) {
        // A notification's groupId extra takes precedence; when it is present, the intent's data
        // URI is not read.
        val notificationGroupId = intent?.getStringExtra("groupId")

        if (!notificationGroupId.isNullOrBlank()) {
            deepLinkGroupId = notificationGroupId
            return
        }

        val data = intent?.data
        Log.d("FairShare", "DeepLink received: $data")

        // Otherwise the id comes from the data URI through JoinGroupService.parseGroupId. A null
        // or blank result leaves deepLinkGroupId as it was.
        val groupId = JoinGroupService.parseGroupId(data)
        Log.d("FairShare", "Parsed groupId: $groupId")

        if (!groupId.isNullOrBlank()) {
            deepLinkGroupId = groupId
        }
    }
}

/**
 * The palette used by the theme in onCreate and by the screens' text, cards and buttons.
 */
internal val Teal = Color(0xFF1A6E66)
internal val DarkTeal = Color(0xFF152E2C)
internal val Lime = Color(0xFFC9E86D)
internal val Paper = Color(0xFFF5F5ED)
internal val MutedText = Color(0xFF6B7A76)
internal val Coral = Color(0xFFD14F3A)

// Accessors of the screens' MutableState holders, shared with the action classes in their own files.
internal fun setShowMenu(showMenu: MutableState<Boolean>, value: Boolean) { showMenu.value = value }
internal fun setLoading(isLoading: MutableState<Boolean>, value: Boolean) { isLoading.value = value }
internal fun setErrorMessage(errorMessage: MutableState<String?>, value: String?) { errorMessage.value = value }
internal fun setSelectedExpenseForDetail(selected: MutableState<Expense?>, value: Expense?) { selected.value = value }
internal fun isSignUpValue(isSignUp: MutableState<Boolean>): Boolean = isSignUp.value
internal fun emailValue(email: MutableState<String>): String = email.value
internal fun passwordValue(password: MutableState<String>): String = password.value
internal fun nameValue(name: MutableState<String>): String = name.value

/**
 * Each member's net position in cents: what they paid for expenses and sent in settlements, less
 * their shares and what they received. Positive means the group owes them.
 */
internal fun netBalances(group: GroupData): Map<String, Long> {
    // Every member starts at zero so that settled members still appear; ids that occur only in
    // expenses or settlements are added when first met. Example: A pays 300 split 100 each among
    // A, B and C, giving A +200, B -100 and C -100. B then settles 100 to A, leaving A +100, B 0
    // and C -100. The values sum to zero only when each expense's shares add up to its cents.
    val net = LinkedHashMap<String, Long>()
    group.people.forEach { net[it.id] = 0L }
    group.expenses.forEach { expense ->
        net[expense.payerId] = (net[expense.payerId] ?: 0L) + expense.cents
        expense.shares.forEach { share -> net[share.personId] = (net[share.personId] ?: 0L) - share.cents }
    }
    group.settlements.forEach { settlement ->
        net[settlement.fromPersonId] = (net[settlement.fromPersonId] ?: 0L) + settlement.cents
        net[settlement.toPersonId] = (net[settlement.toPersonId] ?: 0L) - settlement.cents
    }
    return net
}

/**
 * A group's balances are labelled with the currency of its first expense, then of its first
 * settlement, and INR for an empty group. No amounts are converted here.
 */
internal fun groupCurrency(group: GroupData): String =
    group.expenses.firstOrNull()?.currency ?: group.settlements.firstOrNull()?.currency ?: "INR"

/**
 * Who should pay whom to settle the group. With simplifyDebts the net balances are matched
 * largest debtor to largest creditor, which needs the fewest transfers; otherwise each pair of
 * members settles what they owe each other directly.
 */
internal fun repaymentsForGroup(data: GroupData): List<SuggestedRepayment> {
    val currency = groupCurrency(data)
    val result = mutableListOf<SuggestedRepayment>()
    if (data.simplifyDebts) {
        val net = netBalances(data)
        // Debtors and creditors are each sorted by amount, largest first, with debts made
        // positive. Members at zero appear in neither list.
        val debtors = net.filter { it.value < 0 }.map { it.key to -it.value }.sortedByDescending { it.second }
        val creditors = net.filter { it.value > 0 }.map { it.key to it.value }.sortedByDescending { it.second }
        val owes = debtors.map { it.second }.toLongArray()
        val owed = creditors.map { it.second }.toLongArray()
        var d = 0
        var c = 0
        // Each step transfers the smaller of the current debtor's and current creditor's remaining
        // amounts, then advances whichever one reached zero, or both on a tie. Example: nets A
        // +30, B -20 and C -10 give B pays A 20, then C pays A 10. The loop stops when either list
        // runs out, so any amount left on the other side gets no transfer.
        while (d < debtors.size && c < creditors.size) {
            val amount = minOf(owes[d], owed[c])
            result += SuggestedRepayment(debtors[d].first, creditors[c].first, amount, currency)
            owes[d] -= amount
            owed[c] -= amount
            if (owes[d] == 0L) d++
            if (owed[c] == 0L) c++
        }
        return result
    }
    // Person-to-person mode keys each debt by (debtor, payer): every share of a member other than
    // the payer adds to what that member owes the payer.
    val debts = LinkedHashMap<Pair<String, String>, Long>()
    data.expenses.forEach { expense ->
        expense.shares.filter { it.personId != expense.payerId }.forEach { share ->
            debts[share.personId to expense.payerId] = (debts[share.personId to expense.payerId] ?: 0L) + share.cents
        }
    }
    // A settlement lowers what the sender owes the receiver. When there is no such debt the entry
    // goes negative, and the netting below then turns it into a transfer in the other direction.
    data.settlements.forEach { s ->
        debts[s.fromPersonId to s.toPersonId] = (debts[s.fromPersonId to s.toPersonId] ?: 0L) - s.cents
    }
    // Each unordered pair is handled once, at the first key where it appears, and the reverse
    // key's amount is netted against it. Example: C owes A 100 and A owes C 30, giving one
    // transfer of C to A for 70. A pair that nets to zero, or a member paired with themselves,
    // yields no transfer.
    val done = mutableSetOf<Set<String>>()
    for ((pair, amount) in debts) {
        val (from, to) = pair
        if (from == to || !done.add(setOf(from, to))) continue
        val net = amount - (debts[to to from] ?: 0L)
        if (net > 0) result += SuggestedRepayment(from, to, net, currency)
        if (net < 0) result += SuggestedRepayment(to, from, -net, currency)
    }
    return result
}

/**
 * Posts a copy of each repeating expense whose nextRepeatDate has come, dated that day, and moves
 * nextRepeatDate on by its interval. Returns the same group when nothing was due.
 */
internal fun postDueRepeats(group: GroupData, now: Long = System.currentTimeMillis()): GroupData {
    // The posted copies are collected here and appended after the mapped list, so the originals
    // keep their positions.
    val posted = mutableListOf<Expense>()
    val expenses = group.expenses.map { expense ->
        val interval = expense.repeatInterval
        val due = expense.nextRepeatDate
        // Only an expense with both an interval and a next date that is not after now is due. Each
        // call posts at most one copy per expense. Example: for a monthly expense due on the 1st,
        // with now six weeks later, the call posts the copy for the 1st and moves the date one
        // month on. That date is still past, so the next call posts again.
        if (interval != null && due != null && due <= now) {
            // The copy is a one-off expense with a new id, no repeat settings and no comments. It
            // is dated at the due time, not at now.
            posted += expense.copy(
                id = UUID.randomUUID().toString(),
                createdAt = due,
                repeatInterval = null,
                nextRepeatDate = null,
                comments = emptyList()
            )
            expense.copy(nextRepeatDate = interval.next(Date(due)).time)
        } else {
            expense
        }
    }
    // Returning the very same instance when nothing was posted lets SignedInShell compare by
    // identity to decide whether to write the group back.
    return if (posted.isEmpty()) group else group.copy(expenses = expenses + posted)
}

/**
 * Commas are stripped as thousands separators and the value is rounded to whole cents, so
 * "1,234.567" becomes 123457. Empty or non-numeric text gives 0, and a leading minus gives a
 * negative amount.
 */
internal fun parseCents(text: String): Long =
    text.trim().replace(",", "").toDoubleOrNull()?.let { Math.round(it * 100) } ?: 0L

/**
 * Phrased from the viewer's side: a positive net means the group owes them. The amount shown is
 * the absolute value.
 */
private fun balanceText(balance: Long, currency: String): String = when {
    balance > 0 -> "you are owed ${CurrencyTravelService.format(balance, currency)}"
    balance < 0 -> "you owe ${CurrencyTravelService.format(-balance, currency)}"
    else -> "settled up"
}

/**
 * Falls back to the raw id when no one in people has that id.
 */
private fun personName(group: GroupData, id: String): String = group.people.find { it.id == id }?.name ?: id

/**
 * Switches between the sign-in and signed-in screens based on a locally held user. It starts from
 * FirebaseAuth's current user, is read again from FirebaseAuth after a successful sign-in, and is
 * cleared by the sign-out callback; no auth-state listener drives it. Copying it into signedIn
 * allows the smart cast.
 */
@Composable
fun MainNavigation(activity: MainActivity) {
    val auth = remember { FirebaseAuth.getInstance() }
    var user by remember { mutableStateOf(auth.currentUser) }
    val signedIn = user
    if (signedIn == null) {
        SignInScreen(activity, auth, onAuthSuccess = { user = auth.currentUser })
    } else {
        SignedInShell(activity, signedIn, onSignOut = { user = null })
    }
}

/**
 * Requests an ID token for the web client id in resources, which the sign-in result turns into a
 * Firebase credential, and requests the account's email. The same options build the Google client
 * for both sign-in and sign-out.
 */
internal fun googleSignInOptions(context: Context): GoogleSignInOptions =
    GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(context.getString(R.string.default_web_client_id))
        .requestEmail()
        .build()

/**
 * Email-and-password and Google sign-in. The form fields are MutableState holders rather than
 * delegated vars, so the holders themselves can be passed to FairShareAuthSubmit and to the Google
 * sign-in tasks.
 */
@Composable
private fun SignInScreen(activity: MainActivity, auth: FirebaseAuth, onAuthSuccess: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isSignUp = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // The picker's result is resolved to an account. A successful one is exchanged for a Firebase
    // credential built from its ID token. Otherwise the task's exception, or a note that no
    // account was chosen, goes to GoogleFallbackSignIn. isLoading was already set before the
    // picker opened, and both tasks receive it together with errorMessage.
    val googleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        GoogleSignIn.getSignedInAccountFromIntent(result.data).addOnCompleteListener { task ->
            val account = if (task.isSuccessful) task.result else null
            if (account != null) {
                val credential = GoogleAuthProvider.getCredential(account.idToken, null)
                scope.launch { GoogleCredentialSignIn(auth, credential, activity, account, onAuthSuccess, isLoading, errorMessage).invoke() }
            } else {
                val failure = task.exception ?: Exception("No account was chosen.")
                scope.launch { GoogleFallbackSignIn(auth, activity, onAuthSuccess, failure, isLoading, errorMessage).invoke() }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Paper).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("FairShare", color = Teal, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Text(
            text = if (isSignUp.value) "Create your account" else "Sign in to split expenses with friends",
            color = MutedText
        )
        // Shown while a join link or notification waits for the user to sign in; JoinFromLink runs
        // only inside the signed-in shell.
        if (activity.deepLinkGroupId != null) {
            Card(
                colors = CardDefaults.cardColors(containerColor = Lime.copy(alpha = 0.5f)),
                content = ComposableSingletonsMainActivityKt.invitationCardContent
            )
        }
        // The name field appears only when creating an account.
        if (isSignUp.value) {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = ComposableSingletonsMainActivityKt.fullNameLabel,
                leadingIcon = ComposableSingletonsMainActivityKt.personIcon,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = ComposableSingletonsMainActivityKt.emailAddressLabel,
            leadingIcon = ComposableSingletonsMainActivityKt.emailIcon,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = ComposableSingletonsMainActivityKt.passwordLabel,
            leadingIcon = ComposableSingletonsMainActivityKt.lockIcon,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        errorMessage.value?.let { Text(it, color = Coral, fontSize = 13.sp) }
        // The click clears the old error and sets isLoading before the submit task starts. That
        // disables both sign-in buttons and swaps this label for a spinner. FairShareAuthSubmit
        // receives the holders and the success callback.
        Button(
            onClick = {
                setLoading(isLoading, true)
                setErrorMessage(errorMessage, null)
                scope.launch {
                    FairShareAuthSubmit(auth, activity, onAuthSuccess, isSignUp, email, password, name, isLoading, errorMessage).invoke()
                }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Teal)
        ) {
            if (isLoading.value) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(if (isSignUp.value) "Create Account" else "Sign In", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
        // Switching modes also clears any error left by the other mode; the typed email and
        // password are kept.
        TextButton(onClick = { isSignUp.value = !isSignUp.value; setErrorMessage(errorMessage, null) }) {
            Text(if (isSignUp.value) "Already have an account? Sign in" else "New here? Create an account", color = Teal)
        }
        // Google sign-in sets loading and clears the error before the account picker opens, just
        // like the submit button.
        OutlinedButton(
            onClick = {
                setLoading(isLoading, true)
                setErrorMessage(errorMessage, null)
                googleLauncher.launch(GoogleSignIn.getClient(activity, googleSignInOptions(activity)).signInIntent)
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsMainActivityKt.googleButtonContent
        )
    }
}

/**
 * Root of the signed-in app. The groups, friends and default currency are first read from Store
 * and written back through persist after changes. The snapshot listener below then keeps the group
 * list in line with Firestore.
 */
@Composable
private fun SignedInShell(activity: MainActivity, user: FirebaseUser, onSignOut: () -> Unit) {
    val db = remember { FirebaseFirestore.getInstance() }
    val scope = rememberCoroutineScope()
    // The user's own member record, rebuilt only when the uid changes. The name falls back from a
    // non-blank display name to the part of the email before the @, and then to Me.
    val currentPerson = remember(user.uid) {
        Person(
            id = user.uid,
            name = user.displayName?.takeIf { it.isNotBlank() } ?: user.email?.substringBefore("@") ?: "Me",
            email = user.email,
            phone = user.phoneNumber,
            isRegistered = true
        )
    }
    // The stored copy shows at once, before Firestore's first snapshot replaces it.
    var groups by remember { mutableStateOf(Store.groups(activity)) }
    val friends = remember { mutableStateOf(Store.friends(activity, currentPerson)) }
    var currency by remember { mutableStateOf(Store.currency(activity)) }
    var tab by remember { mutableStateOf(Screen.Overview) }
    var selectedGroupId by remember { mutableStateOf<String?>(null) }
    var settleFor by remember { mutableStateOf<Pair<GroupData, SuggestedRepayment>?>(null) }
    // The !! assumes the connectivity service exists. offline starts true when there is no active
    // network and afterwards follows the callback below.
    val connectivity = remember { activity.getSystemService(ConnectivityManager::class.java)!! }
    var offline by remember { mutableStateOf(connectivity.activeNetwork == null) }

    // Writes the current groups, friends and currency to Store, and is called after each change to
    // groups. A currency change alone is saved through Store.saveCurrency.
    fun persist() = Store.save(activity, groups, friends.value, currency)
    // Replaces the group that has the same id, or appends the group if it is new, then saves it to
    // Firestore and locally. Callers in this file pass a whole edited copy of a group.
    val updateGroup: (GroupData) -> Unit = { updated ->
        groups = if (groups.any { it.id == updated.id }) groups.map { if (it.id == updated.id) updated else it } else groups + updated
        saveUpdatedGroup(db, updated)
        persist()
    }

    // Keyed on the uid, so signing in as someone else disposes the old effect and starts a new
    // listener.
    DisposableEffect(user.uid) {
        // A mutable holder, so the registration assigned below can be handed to ListenerDisposer,
        // which the effect returns as its dispose result.
        val listener = Ref.ObjectRef<ListenerRegistration?>()
        listener.element = db.collection("groups").whereArrayContains("memberIds", user.uid)
            .addSnapshotListener { snapshot, _ ->
                if (snapshot == null) return@addSnapshotListener
                // Each snapshot replaces the whole list, copying the document id into each group
                // and dropping documents that do not map; on an error the snapshot is null and the
                // last list stays. Due repeats are posted as each snapshot arrives. A group that
                // comes back as a new instance is saved, and that write raises another snapshot,
                // which posts the next overdue copy or finds nothing due.
                groups = snapshot.documents.mapNotNull { it.toObject(GroupData::class.java)?.copy(id = it.id) }.map { group ->
                    postDueRepeats(group).also { if (it !== group) saveUpdatedGroup(db, it) }
                }
                persist()
            }
        ListenerDisposer(listener)
    }

    // Keeps offline in step with the default network. onAvailable and onLost only flip the flag,
    // which the top bar shows as a badge.
    DisposableEffect(connectivity) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { offline = false }
            override fun onLost(network: Network) { offline = true }
        }
        connectivity.registerDefaultNetworkCallback(callback)
        onDispose { connectivity.unregisterNetworkCallback(callback) }
    }

    // Runs once per uid. count is the number of groups the claim reported, and the toast appears
    // only when it is one or more.
    LaunchedEffect(user.uid) {
        ClaimableMemberService.claimPendingInvitations(user) { count ->
            if (count > 0) {
                Toast.makeText(activity, "Claimed your place in $count group(s)!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // A joined group replaces any entry with the same id, so this step leaves only one entry for
    // it, and the group is opened at once.
    JoinFromLink(activity, currentPerson, onJoined = { joined ->
        groups = groups.filter { it.id != joined.id } + joined
        persist()
        selectedGroupId = joined.id
    })

    // Removes this device's token from the user's document once the token fetch succeeds. It then
    // signs out of the Google client and of Firebase, and onSignOut returns to the sign-in screen.
    val signOut = {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            FairShareMessagingService.removeTokenForUser(user.uid, token)
        }
        GoogleSignIn.getClient(activity, googleSignInOptions(activity)).signOut()
        FirebaseAuth.getInstance().signOut()
        onSignOut()
    }

    // An id that matches no group, for example after a snapshot without it, gives null, and the
    // tab content shows instead.
    val openGroup = groups.find { it.id == selectedGroupId }
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().background(Teal).padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Home goes to Overview and closes any open group.
                IconButton(onClick = { tab = Screen.Overview; selectedGroupId = null }, content = ComposableSingletonsMainActivityKt.homeIcon)
                Text("FairShare", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (offline) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Surface(color = DarkTeal, shape = RoundedCornerShape(12.dp), content = ComposableSingletonsMainActivityKt.offlineBadge)
                }
            }
        },
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                // Bar items follow Screen's declaration order. None is highlighted while a group
                // is open, and any tap closes the group.
                Screen.entries.forEach { screen ->
                    NavigationBarItem(
                        selected = tab == screen && openGroup == null,
                        onClick = { tab = screen; selectedGroupId = null },
                        icon = { Icon(screen.icon, contentDescription = null) },
                        label = { Text(screen.displayName) }
                    )
                }
            }
        },
        containerColor = Paper
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            // An open group fills the content area in place of the current tab; going back returns
            // to that tab.
            if (openGroup != null) {
                GroupDetailScreen(
                    activity = activity,
                    group = openGroup,
                    currentPerson = currentPerson,
                    defaultCurrency = currency,
                    friends = friends,
                    onBack = { selectedGroupId = null },
                    updateGroup = updateGroup
                )
            } else when (tab) {
                Screen.Overview -> OverviewScreen(groups, currentPerson, onViewAll = { tab = Screen.Groups }, onSelectGroup = { selectedGroupId = it.id })
                // A new group starts with the creator as its only person and member id. The
                // snapshot query filters on memberIds, so the creator's id there is what brings
                // the group back from Firestore.
                Screen.Groups -> GroupsScreen(groups, currentPerson.id, onSelectGroup = { selectedGroupId = it.id }, onCreateGroup = { title ->
                    val newGroup = GroupData(title = title, people = listOf(currentPerson), createdBy = currentPerson.id, memberIds = listOf(currentPerson.id))
                    groups = groups + newGroup
                    saveNewGroup(db, newGroup)
                    persist()
                })
                Screen.Activity -> ActivityScreen(groups)
                // Record on a suggested repayment opens the settlement dialog below, prefilled
                // with that repayment.
                Screen.Balances -> BalancesScreen(groups, onRecordSettlement = { group, repayment -> settleFor = group to repayment })
                Screen.More -> MoreScreen(
                    currentPerson = currentPerson,
                    currency = currency,
                    onCurrencyChange = { code -> currency = code; Store.saveCurrency(activity, code) },
                    onSignOut = signOut,
                    onClearData = {
                        Store.clear(activity)
                        Toast.makeText(activity, "Local data cleared", Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }
    }

    // The group is looked up again at save time, so a snapshot that arrived while the dialog was
    // open is not overwritten by the copy captured in settleFor.
    settleFor?.let { (group, repayment) ->
        SettlementDialog(
            group = group,
            currency = repayment.currency,
            existing = null,
            prefill = repayment,
            onDismiss = { settleFor = null },
            onSave = { settlement ->
                settleFor = null
                val latest = groups.find { it.id == group.id } ?: group
                updateGroup(latest.copy(settlements = latest.settlements + settlement))
            },
            onDelete = {}
        )
    }
}

/**
 * Opens the group that a join link or a notification named: the loading dialog while it is
 * fetched, then the join dialog, or a note when no such group exists.
 */
@Composable
private fun JoinFromLink(activity: MainActivity, currentPerson: Person, onJoined: (GroupData) -> Unit) {
    val groupId = activity.deepLinkGroupId
    var loading by remember { mutableStateOf(false) }
    var found by remember { mutableStateOf<GroupData?>(null) }
    var missing by remember { mutableStateOf(false) }
    // Keyed on the id, so a new link restarts the fetch. Clearing deepLinkGroupId in the callback
    // restarts this effect with null, which returns at once, and lets the same id be handled again
    // later.
    LaunchedEffect(groupId) {
        if (groupId == null) return@LaunchedEffect
        loading = true
        JoinGroupService.fetchGroup(groupId) { group ->
            loading = false
            if (group == null) missing = true else found = group
            activity.deepLinkGroupId = null
        }
    }
    if (loading) {
        // This dialog ignores outside taps and stays until the fetch callback clears loading.
        AlertDialog(
            onDismissRequest = {},
            title = ComposableSingletonsMainActivityKt.loadingInvitationTitle,
            text = ComposableSingletonsMainActivityKt.fetchingGroupDetailsRow,
            confirmButton = ComposableSingletonsMainActivityKt.placeholderContent
        )
    }
    // Dismissing or joining clears found, which closes the join dialog; joining also passes the
    // returned group to onJoined.
    found?.let { group ->
        JoinGroupDialog(
            group = group,
            currentUser = currentPerson,
            onDismiss = { found = null },
            onJoinSuccess = { joined -> found = null; onJoined(joined) }
        )
    }
    if (missing) {
        AlertDialog(
            onDismissRequest = { missing = false },
            title = { Text("Group not found", color = DarkTeal, fontWeight = FontWeight.Bold) },
            text = { Text("This invitation points to a group that does not exist or was removed.", color = DarkTeal) },
            confirmButton = { TextButton(onClick = { missing = false }, content = ComposableSingletonsMainActivityKt.closeButtonText) }
        )
    }
}

/**
 * Shows the current user's net in this group, in cents, labelled with groupCurrency. The text is
 * Coral only when the user owes.
 */
@Composable
fun GroupSummaryCard(group: GroupData, currentUserId: String, onClick: () -> Unit) {
    val balance = netBalances(group)[currentUserId] ?: 0L
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(group.title, color = DarkTeal, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text("${group.people.size} members · ${group.expenses.size} expenses", color = MutedText, fontSize = 12.sp)
        }
        Text(
            text = balanceText(balance, groupCurrency(group)),
            color = if (balance < 0) Coral else Teal,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Like GroupSummaryCard, but with an initial badge and a chevron button. Only the chevron opens
 * the group, through a callback remembered per group and handler. An empty title shows ? in the
 * badge.
 */
@Composable
fun GroupCardContent(group: GroupData, currentUserId: String, onSelectGroup: (GroupData) -> Unit) {
    val balance = netBalances(group)[currentUserId] ?: 0L
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(40.dp).background(Teal.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(group.title.firstOrNull()?.uppercase() ?: "?", color = Teal, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(group.title, color = DarkTeal, fontWeight = FontWeight.Bold)
            Text("${group.subtitle} · ${group.people.size} members", color = MutedText, fontSize = 12.sp)
            Text(balanceText(balance, groupCurrency(group)), color = if (balance < 0) Coral else Teal, fontSize = 12.sp)
        }
        IconButton(onClick = remember(group, onSelectGroup) { SelectGroupCallback(onSelectGroup, group) }) {
            Icon(Icons.Default.ChevronRight, contentDescription = "Open ${group.title}", tint = MutedText)
        }
    }
}

/**
 * A greeting, a link to the Groups tab, then one card per group keyed by id. LazyColumn keys must
 * be unique, so the list must not repeat a group id.
 */
@Composable
private fun OverviewScreen(groups: List<GroupData>, currentPerson: Person, onViewAll: () -> Unit, onSelectGroup: (GroupData) -> Unit) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text("Hi, ${currentPerson.name}", color = DarkTeal, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Your groups", color = DarkTeal, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = onViewAll, content = ComposableSingletonsMainActivityKt.viewAllButtonText)
            }
        }
        if (groups.isEmpty()) {
            item { Text("No groups yet. Create one in the Groups tab.", color = MutedText) }
        }
        items(groups, key = { it.id }) { group ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                content = groupSummaryContent(group, currentPerson.id, onSelectGroup)
            )
        }
        item(content = ComposableSingletonsMainActivityKt.lazyItemSpacer)
    }
}

/**
 * The list of group cards plus the dialog for creating a group.
 */
@Composable
private fun GroupsScreen(groups: List<GroupData>, currentUserId: String, onSelectGroup: (GroupData) -> Unit, onCreateGroup: (String) -> Unit) {
    var showCreate by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Groups", color = DarkTeal, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = { showCreate = true }, content = ComposableSingletonsMainActivityKt.addGroupIcon)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(
                count = groups.size,
                key = GroupsScreenKey({ group: GroupData -> group.id }, groups),
                contentType = GroupsScreenContentType(
                    GroupsScreenDefaultContentType, groups
                ),
                itemContent = groupsItemContent(groups, onSelectGroup, currentUserId)
            )
        }
    }
    if (showCreate) {
        // title is remembered inside the if, so it is dropped when the dialog closes, and each
        // opening starts empty.
        var title by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCreate = false },
            title = ComposableSingletonsMainActivityKt.createGroupTitle,
            text = {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    placeholder = ComposableSingletonsMainActivityKt.groupNamePlaceholder,
                    singleLine = true
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (title.isNotBlank()) {
                            // A blank name keeps the dialog open; the name is trimmed before the
                            // group is created.
                            onCreateGroup(title.trim())
                            showCreate = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Teal),
                    content = ComposableSingletonsMainActivityKt.createButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { showCreate = false }, content = ComposableSingletonsMainActivityKt.createCancelButtonContent) }
        )
    }
}

/**
 * A button showing the chosen option that opens a menu of the others.
 */
@Composable
private fun <T> ChoiceField(label: String, selected: String, options: List<T>, optionText: (T) -> String, onSelect: (T) -> Unit) {
    // open controls only the menu. Choosing an option closes it before calling onSelect. The
    // button text comes from the caller's selected string, not from the options.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text("$label: $selected", color = DarkTeal)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(optionText(option)) }, onClick = { open = false; onSelect(option) })
            }
        }
    }
}

/**
 * The view of one group: search, expenses, settlements, and the dialogs that change them. Each
 * edit builds a modified copy of group and hands it to updateGroup. group is the current entry
 * from SignedInShell's list, so the screen redraws from the saved result.
 */
@Composable
private fun GroupDetailScreen(
    activity: MainActivity,
    group: GroupData,
    currentPerson: Person,
    defaultCurrency: String,
    friends: MutableState<List<Person>>,
    onBack: () -> Unit,
    updateGroup: (GroupData) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // System back closes the group instead of leaving the activity.
    BackHandler(onBack = onBack)
    var query by remember { mutableStateOf("") }
    var addingExpense by remember { mutableStateOf(false) }
    var expenseToEdit by remember { mutableStateOf<Expense?>(null) }
    var expenseToDelete by remember { mutableStateOf<Expense?>(null) }
    val selectedExpenseForDetail = remember { mutableStateOf<Expense?>(null) }
    var settling by remember { mutableStateOf(false) }
    var settlementToEdit by remember { mutableStateOf<Settlement?>(null) }
    var settlementToDelete by remember { mutableStateOf<Settlement?>(null) }
    var addingMember by remember { mutableStateOf(false) }
    val pendingInviteData = remember { mutableStateOf<PendingInvite?>(null) }
    var showAnalytics by remember { mutableStateOf(false) }

    // New settlements use the first expense's currency, or the default currency for a group
    // without expenses.
    val currency = group.expenses.firstOrNull()?.currency ?: defaultCurrency
    // Newest first, then filtered case-insensitively on title, notes or payer name; a blank query
    // keeps everything.
    val expenses = group.expenses.sortedByDescending { it.createdAt }.filter { expense ->
        query.isBlank() || expense.title.contains(query, ignoreCase = true) ||
            (expense.notes ?: "").contains(query, ignoreCase = true) ||
            personName(group, expense.payerId).contains(query, ignoreCase = true)
    }
    val settlements = group.settlements.sortedByDescending { it.createdAt }
    // Row callbacks only set dialog state; the dialogs below act on it.
    val onEditExpense: (Expense) -> Unit = { expenseToEdit = it }
    val onDeleteExpense: (Expense) -> Unit = { expenseToDelete = it }
    val onEditSettlement: (Settlement) -> Unit = { settlementToEdit = it }
    val onDeleteSettlement: (Settlement) -> Unit = { settlementToDelete = it }

    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = ComposableSingletonsMainActivityKt.backIcon)
                Column(modifier = Modifier.weight(1f)) {
                    Text(group.title, color = DarkTeal, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(group.people.joinToString { it.name }, color = MutedText, fontSize = 12.sp)
                }
                IconButton(onClick = { showAnalytics = true }, content = ComposableSingletonsMainActivityKt.analyticsIcon)
                // Opens the share sheet with an invite to this group from the current user.
                IconButton(
                    onClick = { ClaimableMemberService.dispatchInvite(context, group, currentPerson.name, "", null, null, InviteChannel.ShareSheet) },
                    content = ComposableSingletonsMainActivityKt.inviteFriendsIcon
                )
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { addingExpense = true },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Teal),
                    content = ComposableSingletonsMainActivityKt.addExpenseButtonContent
                )
                Button(
                    onClick = { settling = true },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Lime),
                    content = ComposableSingletonsMainActivityKt.settleUpButtonContent
                )
            }
        }
        item {
            OutlinedButton(onClick = { addingMember = true }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsMainActivityKt.addMemberButtonContent)
        }
        item {
            TextButton(onClick = { showAnalytics = true }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsMainActivityKt.viewAnalyticsButtonContent)
        }
        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = ComposableSingletonsMainActivityKt.searchPlaceholder,
                leadingIcon = ComposableSingletonsMainActivityKt.searchIcon,
                trailingIcon = if (query.isNotEmpty()) {
                    { IconButton(onClick = { query = "" }, content = ComposableSingletonsMainActivityKt.clearIcon) }
                } else null,
                singleLine = true
            )
        }
        item { Text("Expenses", color = DarkTeal, fontWeight = FontWeight.Bold) }
        // When a search filters everything out, the empty message names the query.
        if (expenses.isEmpty()) {
            item { Text(if (query.isBlank()) "No expenses yet." else "No expenses match \"$query\".", color = MutedText) }
        }
        // Rows are keyed by expense id and built by GroupDetailExpenseItem from the filtered list.
        items(
            count = expenses.size,
            key = GroupDetailExpenseKey({ expense: Expense -> expense.id }, expenses),
            contentType = GroupDetailExpenseContentType(
                GroupDetailExpenseDefaultContentType, expenses
            )
        ) { index ->
            with(GroupDetailExpenseItem(expenses, group, selectedExpenseForDetail, onEditExpense, onDeleteExpense)) {
                invoke(index)
            }
        }
        // The Settlements header appears only when there are settlements. Their rows are keyed by
        // settlement id and built by GroupDetailSettlementItem with the current user's id.
        if (settlements.isNotEmpty()) {
            item { Text("Settlements", color = DarkTeal, fontWeight = FontWeight.Bold) }
        }
        items(
            count = settlements.size,
            key = GroupDetailSettlementKey({ settlement: Settlement -> settlement.id }, settlements),
            contentType = GroupDetailSettlementContentType(
                GroupDetailSettlementDefaultContentType, settlements
            )
        ) { index ->
            with(GroupDetailSettlementItem(settlements, group, currentPerson.id, onEditSettlement, context, onDeleteSettlement)) {
                invoke(index)
            }
        }
    }

    // One dialog serves both adding and editing. editing is captured when the dialog composes, so
    // onSave appends a new expense or replaces the one with the same id.
    if (addingExpense || expenseToEdit != null) {
        val editing = expenseToEdit
        ExpenseDialog(
            group = group,
            currentPerson = currentPerson,
            defaultCurrency = defaultCurrency,
            existing = editing,
            onDismiss = { addingExpense = false; expenseToEdit = null },
            onSave = { saved ->
                addingExpense = false
                expenseToEdit = null
                val updated = if (editing == null) group.expenses + saved else group.expenses.map { if (it.id == saved.id) saved else it }
                updateGroup(group.copy(expenses = updated))
            },
            onDelete = { expenseToDelete = it }
        )
    }
    // Confirming also clears expenseToEdit, so deleting from inside the edit dialog closes that
    // dialog too.
    expenseToDelete?.let { expense ->
        ConfirmDeleteDialog(
            title = ComposableSingletonsMainActivityKt.deleteExpenseTitle,
            message = "\"${expense.title}\" will be removed from ${group.title} for everyone.",
            confirmContent = ComposableSingletonsMainActivityKt.deleteConfirmButtonText,
            cancelContent = ComposableSingletonsMainActivityKt.deleteCancelButtonText,
            onDismiss = { expenseToDelete = null },
            onConfirm = {
                expenseToDelete = null
                expenseToEdit = null
                updateGroup(group.copy(expenses = group.expenses.filter { it.id != expense.id }))
            }
        )
    }
    selectedExpenseForDetail.value?.let { selected ->
        // Reads the expense from the group as it is now, so a new comment shows at once.
        val live = group.expenses.find { it.id == selected.id } ?: selected
        ExpenseDetailAndCommentsDialog(
            group = group,
            expense = live,
            currentUserId = currentPerson.id,
            currentUserName = currentPerson.name,
            onDismiss = { setSelectedExpenseForDetail(selectedExpenseForDetail, null) },
            onEditExpense = { expenseToEdit = live }
        )
    }
    if (settling || settlementToEdit != null) {
        val editing = settlementToEdit
        SettlementDialog(
            group = group,
            currency = currency,
            existing = editing,
            prefill = if (editing == null) {
                // A new settlement is prefilled from the current user to the first other member,
                // with no amount. In a one-member group the payee is empty, and Record stays
                // disabled until someone is chosen.
                SuggestedRepayment(currentPerson.id, group.people.firstOrNull { it.id != currentPerson.id }?.id ?: "", 0L, currency)
            } else null,
            onDismiss = { settling = false; settlementToEdit = null },
            onSave = { saved ->
                settling = false
                settlementToEdit = null
                val updated = if (editing == null) group.settlements + saved else group.settlements.map { if (it.id == saved.id) saved else it }
                updateGroup(group.copy(settlements = updated))
            },
            onDelete = { settlementToDelete = it }
        )
    }
    // Confirming also clears settlementToEdit, closing the edit dialog the delete came from.
    settlementToDelete?.let { settlement ->
        ConfirmDeleteDialog(
            title = ComposableSingletonsMainActivityKt.deleteSettlementTitle,
            message = "This payment of ${CurrencyTravelService.format(settlement.cents, settlement.currency)} will be removed.",
            confirmContent = ComposableSingletonsMainActivityKt.deleteSettlementConfirmText,
            cancelContent = ComposableSingletonsMainActivityKt.settlementCancelButtonText,
            onDismiss = { settlementToDelete = null },
            onConfirm = {
                settlementToDelete = null
                settlementToEdit = null
                updateGroup(group.copy(settlements = group.settlements.filter { it.id != settlement.id }))
            }
        )
    }
    // The dialog closes at once, and LinkMemberTask then runs in this screen's scope with the
    // entered name, email and phone. It receives pendingInviteData; whenever that holds a value,
    // InvitePendingDialog shows below.
    if (addingMember) {
        AddMemberDialog(
            onDismiss = { addingMember = false },
            onSave = { name, email, phone ->
                addingMember = false
                scope.launch {
                    LinkMemberTask(email, phone, name, group, updateGroup, activity, currentPerson, friends, pendingInviteData).invoke(this)
                }
            }
        )
    }
    // Dismissing clears the pending invite, which hides the dialog.
    pendingInviteData.value?.let { pending ->
        InvitePendingDialog(pending = pending, onDismiss = { pendingInviteData.value = null })
    }
    if (showAnalytics) {
        GroupAnalyticsDialog(group = group, onDismiss = { showAnalytics = false })
    }
}

/**
 * A shared confirmation dialog for deletions, with a Coral confirm button. Tapping outside and
 * Cancel both call onDismiss.
 */
@Composable
private fun ConfirmDeleteDialog(
    title: @Composable () -> Unit,
    message: String,
    confirmContent: @Composable RowScope.() -> Unit,
    cancelContent: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = { Text(message, color = DarkTeal) },
        confirmButton = {
            Button(onClick = onConfirm, colors = ButtonDefaults.buttonColors(containerColor = Coral), content = confirmContent)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelContent) }
    )
}

/**
 * Card content of one expense row: title, payer and amount; a tap opens its details and the
 * options menu offers details, edit and delete.
 */
internal class ExpenseRowContent(
    private val expense: Expense,
    private val selectedExpenseForDetail: MutableState<Expense?>,
    private val payerName: String,
    private val expanded: MutableState<Boolean>,
    private val onEditExpense: (Expense) -> Unit,
    private val onDeleteExpense: (Expense) -> Unit
) {
    /**
     * Written as a ColumnScope extension so it can serve as a Card's content. The click handlers
     * are remembered per expense or per menu state and reused until those change.
     */
    @Composable
    fun ColumnScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(expense) { SelectExpenseForDetailAction(expense, selectedExpenseForDetail) })
                .padding(start = 14.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(expense.title, color = DarkTeal, fontWeight = FontWeight.SemiBold)
                Text("Paid by $payerName · ${expense.category}", color = MutedText, fontSize = 12.sp)
                // The amount as entered appears under the title only for converted expenses, which
                // carry both originalCents and originalCurrency. The bold amount is in the group's
                // currency.
                if (expense.originalCents != null && expense.originalCurrency != null) {
                    Text(CurrencyTravelService.format(expense.originalCents, expense.originalCurrency), color = MutedText, fontSize = 11.sp)
                }
                expense.repeatInterval?.let { Text("Repeats ${it.value}", color = Teal, fontSize = 11.sp) }
            }
            Text(CurrencyTravelService.format(expense.cents, expense.currency), color = DarkTeal, fontWeight = FontWeight.Bold)
            Box {
                // The menu's open state is the expanded holder from the caller, which the open and
                // close actions and the menu items all share.
                IconButton(onClick = remember(expanded) { OpenMenuAction(expanded) }, content = ComposableSingletonsMainActivityKt.optionsIcon)
                DropdownMenu(expanded = expanded.value, onDismissRequest = remember(expanded) { CloseMenuAction(expanded) }) {
                    ExpenseDropdownMenuItems(expense, onEditExpense, onDeleteExpense, expanded, selectedExpenseForDetail)
                }
            }
        }
    }
}

/**
 * Card content of one settlement row. The payer and payee get the options menu; anyone else is
 * told that only they may change it.
 */
internal class SettlementRowContent(
    private val isInvolved: Boolean,
    private val onEditSettlement: (Settlement) -> Unit,
    private val settlement: Settlement,
    private val context: Context,
    private val fromName: String,
    private val toName: String,
    private val expanded: MutableState<Boolean>,
    private val onDeleteSettlement: (Settlement) -> Unit
) {
    /**
     * Written as a ColumnScope extension for a Card's content. A tap on the row goes to
     * SettlementEditClick, which gets isInvolved, both names, the settlement and the context.
     */
    @Composable
    fun ColumnScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = SettlementEditClick(isInvolved, onEditSettlement, settlement, context, fromName, toName))
                .padding(start = 14.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("$fromName paid $toName", color = DarkTeal, fontWeight = FontWeight.SemiBold)
                // A new formatter is made on every composition, in the device locale, showing day,
                // short month and year.
                Text(SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(settlement.createdAt)), color = MutedText, fontSize = 12.sp)
            }
            Text(CurrencyTravelService.format(settlement.cents, settlement.currency), color = DarkTeal, fontWeight = FontWeight.Bold)
            // Only the payer and the payee get the edit and delete menu. Everyone else gets a
            // button whose tap is SettlementRestrictedToast and whose content is RestrictedNote.
            if (isInvolved) {
                Box {
                    IconButton(onClick = remember(expanded) { SettlementMenuOpen(expanded) }, content = ComposableSingletonsMainActivityKt.optionsIconFaded)
                    DropdownMenu(expanded = expanded.value, onDismissRequest = remember(expanded) { SettlementMenuClose(expanded) }) {
                        SettlementDropdownMenuItems(settlement, onEditSettlement, onDeleteSettlement, expanded)
                    }
                }
            } else {
                IconButton(onClick = SettlementRestrictedToast(context, fromName, toName)) {
                    RestrictedNote(fromName, toName)
                }
            }
        }
    }
}

/**
 * The add and edit form for one expense. Each field is seeded once from existing, or from defaults
 * for a new expense, and the typed amount is converted into the group's currency on each
 * recomposition. Save builds the expense from base, storing conversion fields only for a foreign
 * currency, and hands it to onSave, which puts it into the group.
 */
@Composable
private fun ExpenseDialog(
    group: GroupData,
    currentPerson: Person,
    defaultCurrency: String,
    existing: Expense?,
    onDismiss: () -> Unit,
    onSave: (Expense) -> Unit,
    onDelete: (Expense) -> Unit
) {
    val context = LocalContext.current
    // The currency the group's balances are kept in; an amount in another one is converted to it.
    val baseCurrency = existing?.currency ?: defaultCurrency
    var title by remember { mutableStateOf(existing?.title ?: "") }
    // When a converted expense is edited, the field shows the amount as first entered:
    // originalCents 1250 shows 12.50. currency below starts at that original currency, so the
    // amount is converted again on save.
    var amountText by remember {
        mutableStateOf(existing?.let { String.format(Locale.US, "%.2f", (it.originalCents ?: it.cents) / 100.0) } ?: "")
    }
    var currency by remember { mutableStateOf(existing?.originalCurrency ?: baseCurrency) }
    var payerId by remember { mutableStateOf(existing?.payerId ?: currentPerson.id) }
    var category by remember { mutableStateOf(existing?.category ?: "General") }
    var notes by remember { mutableStateOf(existing?.notes ?: "") }
    var repeat by remember { mutableStateOf(existing?.repeatInterval) }
    // splitValid starts false, and only AdvancedSplitSection's callback changes it or replaces
    // shares. Until that section reports a valid split, Save stays disabled.
    var shares by remember { mutableStateOf(existing?.shares ?: emptyList<ExpenseShare>()) }
    var splitValid by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }
    var scanError by remember { mutableStateOf<String?>(null) }

    // The typed text becomes cents and is converted from the chosen currency into baseCurrency;
    // rate is kept so it can be stored on save.
    val enteredCents = parseCents(amountText)
    val (totalCents, rate) = CurrencyTravelService.convert(enteredCents, currency, baseCurrency)
    // foreign decides the conversion fields on save. Only then are originalCents, originalCurrency
    // and exchangeRate stored; otherwise they are written as null, so switching an edited expense
    // back to the base currency drops them. The comparison ignores case.
    val foreign = !currency.equals(baseCurrency, ignoreCase = true)
    // Saving needs a non-blank title, a converted total above zero, and a split the split section
    // reported as valid.
    val canSave = title.isNotBlank() && totalCents > 0 && splitValid

    // A cancelled picker returns a null uri and leaves the form alone. A scan replaces the title
    // and category, and replaces the amount only when the scanned total is positive. scanning
    // disables the button until one of the callbacks clears it.
    val scanLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scanning = true
            scanError = null
            ReceiptScannerEngine.scanReceiptImage(
                context,
                uri,
                onSuccess = { result ->
                    scanning = false
                    title = result.merchant
                    if (result.totalCents > 0) amountText = String.format(Locale.US, "%.2f", result.totalCents / 100.0)
                    category = result.suggestedCategory
                },
                onError = { error ->
                    scanning = false
                    scanError = error.message ?: "Could not read the receipt."
                }
            )
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existing == null) "Add Expense" else "Edit Expense", color = DarkTeal, fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = { scanLauncher.launch("image/*") }, enabled = !scanning, modifier = Modifier.fillMaxWidth()) {
                    if (scanning) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Teal)
                    } else {
                        Icon(Icons.Default.DocumentScanner, contentDescription = null, tint = Teal)
                    }
                    Spacer(Modifier.width(8.dp))
                    Text("Scan Receipt", color = Teal)
                }
                scanError?.let { Text(it, color = Coral, fontSize = 12.sp) }
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("Title") },
                    placeholder = ComposableSingletonsMainActivityKt.expensePurposePlaceholder,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { amountText = it },
                    label = { Text("Amount") },
                    placeholder = ComposableSingletonsMainActivityKt.zeroAmountText,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Choosing a currency changes only what the typed amount means; the split and the
                // balances use the converted total in baseCurrency.
                ChoiceField("Currency", currency, CurrencyTravelService.supportedCurrencies, { "${it.code} · ${it.name}" }) { currency = it.code }
                if (foreign && enteredCents > 0) {
                    Text(CurrencyTravelService.getConversionSummary(enteredCents, currency, baseCurrency), color = Teal, fontSize = 12.sp)
                }
                ChoiceField("Paid by", personName(group, payerId), group.people, { it.name }) { payerId = it.id }
                OutlinedTextField(
                    value = category,
                    onValueChange = { category = it },
                    label = { Text("Category") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Splits the converted total in baseCurrency, starting from the existing shares
                // when editing.
                AdvancedSplitSection(
                    people = group.people,
                    total = totalCents,
                    currency = baseCurrency,
                    currentUserId = currentPerson.id,
                    initialShares = existing?.shares ?: emptyList(),
                    onSharesUpdated = { calculated, valid -> shares = calculated; splitValid = valid }
                )
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = ComposableSingletonsMainActivityKt.notesLabel,
                    placeholder = ComposableSingletonsMainActivityKt.taxNotesPlaceholder,
                    modifier = Modifier.fillMaxWidth()
                )
                Text("Repeat", color = MutedText, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                // Once clears repeat. Each RepeatInterval entry gets a chip labelled with its
                // value, first letter in upper case.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    FilterChip(selected = repeat == null, onClick = { repeat = null }, label = { Text("Once") })
                    RepeatInterval.entries.forEach { interval ->
                        FilterChip(
                            selected = repeat == interval,
                            onClick = { repeat = interval },
                            label = { Text(interval.value.replaceFirstChar { it.uppercase() }) }
                        )
                    }
                }
                // Delete is offered only when editing. It goes through onDelete, which in
                // GroupDetailScreen opens the confirmation dialog.
                if (existing != null) {
                    OutlinedButton(onClick = { onDelete(existing) }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsMainActivityKt.deleteExpenseButtonContent)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val base = existing ?: Expense()
                    val interval = repeat
                    val nextRepeat = when {
                        // An unchanged interval that already has a next date keeps that date, so
                        // editing other fields does not move it. Otherwise the next date is one
                        // interval after base's createdAt, where base is a fresh Expense for a new
                        // entry. Once removes both interval and date. Category falls back to
                        // General, and blank notes become null.
                        interval == null -> null
                        interval == existing?.repeatInterval && existing.nextRepeatDate != null -> existing.nextRepeatDate
                        else -> interval.next(Date(base.createdAt)).time
                    }
                    onSave(
                        base.copy(
                            title = title.trim(),
                            cents = totalCents,
                            payerId = payerId,
                            shares = shares,
                            currency = baseCurrency,
                            category = category.trim().ifBlank { "General" },
                            repeatInterval = interval,
                            nextRepeatDate = nextRepeat,
                            notes = notes.trim().ifBlank { null },
                            originalCents = if (foreign) enteredCents else null,
                            originalCurrency = if (foreign) currency else null,
                            exchangeRate = if (foreign) rate else null
                        )
                    )
                },
                enabled = canSave,
                colors = ButtonDefaults.buttonColors(containerColor = Teal)
            ) {
                Text("Save", color = Color.White, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsMainActivityKt.cancelTextButtonContent) }
    )
}

/**
 * The form to record or edit a payment between two members. Fields are seeded from existing, then
 * from prefill, and the amount field stays empty for a zero amount. The pay button only launches
 * PaymentUpiService; only Record or Save calls onSave.
 */
@Composable
private fun SettlementDialog(
    group: GroupData,
    currency: String,
    existing: Settlement?,
    prefill: SuggestedRepayment?,
    onDismiss: () -> Unit,
    onSave: (Settlement) -> Unit,
    onDelete: (Settlement) -> Unit
) {
    val context = LocalContext.current
    var fromId by remember { mutableStateOf(existing?.fromPersonId ?: prefill?.fromPersonId ?: "") }
    var toId by remember { mutableStateOf(existing?.toPersonId ?: prefill?.toPersonId ?: "") }
    var amountText by remember {
        mutableStateOf((existing?.cents ?: prefill?.amountCents)?.takeIf { it > 0 }?.let { String.format(Locale.US, "%.2f", it / 100.0) } ?: "")
    }
    // Filled in from the payee's phone, and again whenever another payee is chosen.
    var upiId by remember(toId) { mutableStateOf(PaymentUpiService.guessUpiId(group.people.find { it.id == toId }?.phone)) }
    // upiError shows a launch failure message. It is cleared by a successful launch or by any edit
    // of the id.
    var upiError by remember { mutableStateOf<String?>(null) }
    // cents is parsed from the field on each recomposition. Record needs it above zero and needs
    // two different, non-blank members.
    val cents = parseCents(amountText)
    // An edited settlement keeps its own currency; a new one uses the currency passed in.
    val settlementCurrency = existing?.currency ?: currency

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existing == null) "Record a Payment" else "Edit Settlement", color = DarkTeal, fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ChoiceField("From", personName(group, fromId), group.people, { it.name }) { fromId = it.id }
                ChoiceField("To", personName(group, toId), group.people, { it.name }) { toId = it.id }
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { amountText = it },
                    label = { Text("Amount ($settlementCurrency)") },
                    placeholder = ComposableSingletonsMainActivityKt.zeroAmountInputText,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = upiId,
                    onValueChange = { upiId = it; upiError = null },
                    label = ComposableSingletonsMainActivityKt.upiLabel,
                    placeholder = ComposableSingletonsMainActivityKt.upiPlaceholder,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The amount goes out in major units, so 1250 cents becomes 12.5, together with
                // the payee's name and a note naming the group.
                Button(
                    onClick = {
                        PaymentUpiService.launchUpiIntent(
                            context, upiId, personName(group, toId), cents / 100.0, "FairShare: ${group.title}",
                            onLaunched = { upiError = null },
                            onFailed = { upiError = it }
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Lime),
                    content = ComposableSingletonsMainActivityKt.payViaAppsButtonContent
                )
                upiError?.let { Text(it, color = Coral, fontSize = 12.sp) }
                if (existing != null) {
                    OutlinedButton(onClick = { onDelete(existing) }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsMainActivityKt.deleteSettlementButtonContent)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onSave((existing ?: Settlement()).copy(fromPersonId = fromId, toPersonId = toId, cents = cents, currency = settlementCurrency))
                },
                enabled = cents > 0 && fromId.isNotBlank() && toId.isNotBlank() && fromId != toId,
                colors = ButtonDefaults.buttonColors(containerColor = Teal)
            ) {
                Text(if (existing == null) "Record" else "Save", color = Color.White, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsMainActivityKt.paymentCancelButtonContent) }
    )
}

/**
 * One card per group, built by BalancesScreenItem from the full list and the record callback. Rows
 * are keyed by group id, with no content type.
 */
@Composable
private fun BalancesScreen(groups: List<GroupData>, onRecordSettlement: (GroupData, SuggestedRepayment) -> Unit) {
    val card = BalancesScreenItem(groups, onRecordSettlement)
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Balances", color = DarkTeal, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
        if (groups.isEmpty()) {
            item { Text("No groups yet.", color = MutedText) }
        }
        items(count = groups.size, key = ItemKeyLambda({ (it as GroupData).id }, groups), contentType = NoContentType) { index ->
            with(card) { invoke(index) }
        }
    }
}

/**
 * The card body for one group's suggested repayments. The signed-in uid is read from FirebaseAuth
 * directly. Nudge is offered only on repayments owed to that user, and Record hands the repayment
 * to onRecordSettlement.
 */
@Composable
internal fun balancesScreenCardContent(
    data: GroupData,
    repayments: List<SuggestedRepayment>,
    onRecordSettlement: (GroupData, SuggestedRepayment) -> Unit
) {
    val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
    // Holds the repayment whose reminder dialog is open; null closes it.
    var nudge by remember { mutableStateOf<SuggestedRepayment?>(null) }
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(data.title, color = DarkTeal, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Text(if (data.simplifyDebts) "Simplified: fewest transfers" else "Person to person", color = MutedText, fontSize = 12.sp)
        if (repayments.isEmpty()) {
            Text("All settled up!", color = Teal, fontWeight = FontWeight.SemiBold)
        }
        repayments.forEach { repayment ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${personName(data, repayment.fromPersonId)} owes ${personName(data, repayment.toPersonId)}",
                    color = DarkTeal,
                    modifier = Modifier.weight(1f)
                )
                Text(CurrencyTravelService.format(repayment.amountCents, repayment.currency), color = DarkTeal, fontWeight = FontWeight.Bold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { onRecordSettlement(data, repayment) },
                    colors = ButtonDefaults.buttonColors(containerColor = Teal),
                    content = ComposableSingletonsMainActivityKt.recordSettlementButtonContent
                )
                if (repayment.toPersonId == currentUserId) {
                    OutlinedButton(onClick = { nudge = repayment }, content = ComposableSingletonsMainActivityKt.nudgeButtonContent)
                }
            }
        }
    }
    // A debtor who is not in people is passed as a Person built from the id alone, which serves as
    // both id and name.
    nudge?.let { repayment ->
        NudgeMemberDialog(
            debtor = data.people.find { it.id == repayment.fromPersonId } ?: Person(id = repayment.fromPersonId, name = repayment.fromPersonId),
            creditorName = personName(data, repayment.toPersonId),
            amountCents = repayment.amountCents,
            currency = repayment.currency,
            groupTitle = data.title,
            onDismiss = { nudge = null }
        )
    }
}

/**
 * A feed of every group's expenses and settlements, newest first by createdAt.
 */
@Composable
private fun ActivityScreen(groups: List<GroupData>) {
    // Rebuilt only when the groups list changes. sortedByDescending is stable, so equal timestamps
    // keep group order, with expenses before settlements.
    val feed = remember(groups) {
        groups.flatMap { group ->
            group.expenses.map { ActivityItem.ActivityExpense(group, it) } + group.settlements.map { ActivityItem.ActivitySettlement(group, it) }
        }.sortedByDescending { it.timestamp }
    }
    // One formatter in the device locale, kept across recompositions.
    val dateFormat = remember { SimpleDateFormat("dd MMM yyyy", Locale.getDefault()) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Activity", color = DarkTeal, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
        if (feed.isEmpty()) {
            item { Text("Nothing here yet.", color = MutedText) }
        }
        items(feed) { entry ->
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // This when needs no else because ActivityItem is sealed; adding a subtype
                        // makes it fail to compile until the subtype is handled.
                        when (entry) {
                            is ActivityItem.ActivityExpense -> {
                                Text(entry.expense.title, color = DarkTeal, fontWeight = FontWeight.SemiBold)
                                Text("${entry.group.title} · paid by ${personName(entry.group, entry.expense.payerId)}", color = MutedText, fontSize = 12.sp)
                            }
                            is ActivityItem.ActivitySettlement -> {
                                Text(
                                    "${personName(entry.group, entry.settlement.fromPersonId)} paid ${personName(entry.group, entry.settlement.toPersonId)}",
                                    color = DarkTeal,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text("${entry.group.title} · settlement", color = MutedText, fontSize = 12.sp)
                            }
                        }
                        Text(dateFormat.format(Date(entry.timestamp)), color = MutedText, fontSize = 11.sp)
                    }
                    // Each amount is shown in its item's own currency, without conversion.
                    val amount = when (entry) {
                        is ActivityItem.ActivityExpense -> CurrencyTravelService.format(entry.expense.cents, entry.expense.currency)
                        is ActivityItem.ActivitySettlement -> CurrencyTravelService.format(entry.settlement.cents, entry.settlement.currency)
                    }
                    Text(amount, color = DarkTeal, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Account details, the default currency picker, sign-out, and clearing local data. Each action is
 * a callback from SignedInShell.
 */
@Composable
private fun MoreScreen(
    currentPerson: Person,
    currency: String,
    onCurrencyChange: (String) -> Unit,
    onSignOut: () -> Unit,
    onClearData: () -> Unit
) {
    // picking shows the currency dialog. Choosing a row calls onCurrencyChange and closes the
    // dialog; the current code is shown in bold.
    var picking by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(content = ComposableSingletonsMainActivityKt.accountHeader)
        item {
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(currentPerson.name, color = DarkTeal, fontWeight = FontWeight.Bold)
                    Text(currentPerson.email ?: "", color = MutedText, fontSize = 13.sp)
                }
            }
        }
        item {
            Card(onClick = { picking = true }, modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Default currency", color = DarkTeal, modifier = Modifier.weight(1f))
                    Text("$currency ${CurrencyTravelService.getSymbol(currency)}", color = Teal, fontWeight = FontWeight.Bold)
                }
            }
        }
        item(content = ComposableSingletonsMainActivityKt.aboutHeader)
        item {
            Text("FairShare splits shared expenses: record what each person paid, see who owes whom, and settle up.", color = MutedText, fontSize = 13.sp)
        }
        item {
            Button(onClick = onSignOut, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Teal)) {
                Text("Sign Out", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
        item {
            OutlinedButton(onClick = onClearData, modifier = Modifier.fillMaxWidth()) {
                Text("Clear Local Data", color = Coral, fontWeight = FontWeight.SemiBold)
            }
        }
    }
    if (picking) {
        AlertDialog(
            onDismissRequest = { picking = false },
            title = ComposableSingletonsMainActivityKt.selectCurrencyLabel,
            text = {
                LazyColumn {
                    items(CurrencyTravelService.supportedCurrencies) { info ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { onCurrencyChange(info.code); picking = false }.padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(info.symbol, color = Teal, modifier = Modifier.width(44.dp))
                            Text(
                                "${info.code} · ${info.name}",
                                color = DarkTeal,
                                fontWeight = if (info.code == currency) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { picking = false }, content = ComposableSingletonsMainActivityKt.closeTextButtonContent) }
        )
    }
}
