/*
 * Holds the app's fixed pieces of Compose UI as composable lambdas in a single object: field
 * labels, icons, dialog titles, button contents, headers and badges. Because they live in one
 * object, callers pass the same instance into slot parameters every time. None of the lambdas
 * takes parameters or reads outside state. They depend only on the colors Teal, DarkTeal,
 * MutedText and Coral and on MaterialTheme typography, so each one renders the same wherever it is
 * placed. The receiver type of each lambda decides which slot accepts it: ColumnScope, RowScope or
 * LazyItemScope lambdas fit only slots that supply that scope, while plain lambdas fit label,
 * icon, title and placeholder slots.
 */
package app.outset.sharedledger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each val is created once, on first access to the object, and then reused. The lambdas capture
 * nothing, so one instance serves every screen and recomposition, and an unchanged lambda
 * reference lets Compose skip work that depends on it. Several fields hold identical content under
 * different names, such as the Cancel and Delete texts. Each is a separate instance, so editing
 * one leaves the others as they are.
 */
object ComposableSingletonsMainActivityKt {

    /**
     * The ColumnScope receiver means this fits only a column-style content slot. The Row inside
     * lays out horizontally within that column, with 12.dp of padding on all sides.
     */
    val invitationCardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null, so accessibility services treat the icon as decorative
            // and the text beside it carries the message.
            Icon(
                imageVector = Icons.Default.Celebration,
                contentDescription = null,
                tint = DarkTeal
            )
            // An 8.dp gap separates the icon, which keeps Icon's default 24.dp size, from the
            // text. The text takes the remaining width and wraps onto more lines when the sentence
            // does not fit.
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "You've been invited to join a group! Sign in or create an account to view and accept.",
                color = DarkTeal,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    /**
     * Label-slot content for a text field, matched with personIcon as the leading icon. The same
     * label and icon pairing repeats for email and password below.
     */
    val fullNameLabel: @Composable () -> Unit = {
        Text("Full Name")
    }

    val personIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Person, contentDescription = null, tint = Teal)
    }

    val emailAddressLabel: @Composable () -> Unit = {
        Text("Email Address")
    }

    val emailIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Email, contentDescription = null, tint = Teal)
    }

    val passwordLabel: @Composable () -> Unit = {
        Text("Password")
    }

    val lockIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Lock, contentDescription = null, tint = Teal)
    }

    /**
     * Fills a button's RowScope content with a 24.dp filled circle holding a centred bold white
     * letter, then a 10.dp gap, then the caption. The circle's color is a fixed literal rather
     * than one of the shared colors, so it does not follow changes to them.
     */
    val googleButtonContent: @Composable RowScope.() -> Unit = {
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(
                    color = Color(0xFF4285F4),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // At 14.sp bold the letter fits inside the fixed 24.dp circle. A much larger fontSize
            // would overflow the circle, because the Box does not grow to fit its content.
            Text(
                text = "G",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = "Continue with Google",
            color = DarkTeal,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * White icon and text with no background of their own, so the badge is visible only on a
     * colored surface supplied by the caller. The 8.dp horizontal and 2.dp vertical padding give
     * the badge its inner spacing.
     */
    val offlineBadge: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Sized to 12.dp, half the 24.dp default, so the icon's height stays close to the
            // 11.sp caption.
            Icon(
                imageVector = Icons.Default.CloudOff,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = Color.White
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "Offline",
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    /**
     * Unlike the decorative icons, this one has a contentDescription, because the lambda has no
     * text of its own and the description is what screen readers announce.
     */
    val homeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Home, contentDescription = "Home", tint = Color.White)
    }

    val deleteExpenseTitle: @Composable () -> Unit = {
        Text("Delete Expense?", color = DarkTeal, fontWeight = FontWeight.Bold)
    }

    /**
     * The RowScope receiver matches a button's content slot. White bold text is readable only on a
     * colored button container.
     */
    val deleteConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text("Delete", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * Plain "Cancel" takes the button's default content color, unlike the white confirm text.
     */
    val deleteCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val deleteSettlementTitle: @Composable () -> Unit = {
        Text("Delete Settlement?", color = DarkTeal, fontWeight = FontWeight.Bold)
    }

    val deleteSettlementConfirmText: @Composable RowScope.() -> Unit = {
        Text("Delete", color = Color.White, fontWeight = FontWeight.Bold)
    }

    val settlementCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val exportGroupDataTitle: @Composable () -> Unit = {
        Text("Export Group Data", color = DarkTeal, fontWeight = FontWeight.Bold)
    }

    /**
     * Renders nothing. Passing it fills a slot that expects a composable while leaving that area
     * empty; placeholderContent2 below does the same.
     */
    val placeholderContent: @Composable () -> Unit = {}

    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val loadingInvitationTitle: @Composable () -> Unit = {
        Text("Loading Invitation...", color = DarkTeal, fontWeight = FontWeight.Bold)
    }

    /**
     * A spinner followed by a status line, padded 16.dp on all sides. The spinner keeps its
     * default size, and the 16.dp spacer separates it from the text.
     */
    val fetchingGroupDetailsRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(color = Teal)
            Spacer(modifier = Modifier.width(16.dp))
            Text("Fetching group details...", color = DarkTeal, fontSize = 14.sp)
        }
    }

    val placeholderContent2: @Composable () -> Unit = {}

    /**
     * Text-button content in the accent Teal color, semi-bold, with no icon.
     */
    val viewAllButtonText: @Composable RowScope.() -> Unit = {
        Text("View all", color = Teal, fontWeight = FontWeight.SemiBold)
    }

    val addGroupIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "Add Group")
    }

    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back", tint = DarkTeal)
    }

    val analyticsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Assessment,
            contentDescription = "Analytics & Export",
            tint = Teal
        )
    }

    val inviteFriendsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Share,
            contentDescription = "Invite Friends",
            tint = Teal
        )
    }

    /**
     * An 18.dp icon (smaller than the 24.dp default), a 4.dp gap, then bold text. The row is
     * therefore 22.dp plus the text width before the button adds its own padding. The white icon
     * and text need a filled container behind them.
     */
    val addExpenseButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Add Expense", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * Same layout as addExpenseButtonContent, but with a check icon and DarkTeal instead of white
     * for both icon and text.
     */
    val settleUpButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = DarkTeal
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Settle Up", color = DarkTeal, fontWeight = FontWeight.Bold)
    }

    /**
     * Uses a 6.dp gap instead of 4.dp between icon and text; viewAnalyticsButtonContent below uses
     * the same spacing.
     */
    val addMemberButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.PersonAdd,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Teal
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Add Member to Group", color = Teal, fontWeight = FontWeight.SemiBold)
    }

    val viewAnalyticsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Assessment,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Teal
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "View Analytics & Export Report", color = Teal, fontWeight = FontWeight.SemiBold)
    }

    /**
     * A compact variant with a 14.dp icon and 12.sp text, smaller than the 18.dp icons of the
     * other button contents.
     */
    val nudgeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.NotificationsActive,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Teal
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Nudge", color = Teal, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Placeholder shown inside a search field while the field is empty; 13.sp keeps the hint
     * smaller than the default body text.
     */
    val searchPlaceholder: @Composable () -> Unit = {
        Text("Search by title, note, payer...", fontSize = 13.sp)
    }

    /**
     * Decorative leading icon with a null description. clearIcon below carries the "Clear"
     * description so screen readers can name it.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MutedText
        )
    }

    val clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Clear",
            modifier = Modifier.size(18.dp),
            tint = MutedText
        )
    }

    /**
     * Overflow-menu trigger tinted MutedText. optionsIconFaded further down draws the same icon in
     * DarkTeal at 60% alpha instead.
     */
    val optionsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = "Options", tint = MutedText)
    }

    /**
     * The label and icon pairs that follow (View & Comment, Edit, Delete) fill menu-item text and
     * leading-icon slots. The Delete pair uses Coral for both text and icon.
     */
    val viewAndCommentLabel: @Composable () -> Unit = {
        Text("View & Comment")
    }

    val chatBubbleIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ChatBubbleOutline, contentDescription = null, tint = Teal)
    }

    val editLabel: @Composable () -> Unit = {
        Text("Edit")
    }

    val editIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Edit, contentDescription = null, tint = Teal)
    }

    val deleteLabel: @Composable () -> Unit = {
        Text("Delete", color = Coral)
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = null, tint = Coral)
    }

    /**
     * DarkTeal.copy(alpha = 0.6f) keeps the hue and sets the opacity to 60%. It creates a new
     * Color each time the lambda runs and leaves DarkTeal itself unchanged.
     */
    val optionsIconFaded: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = "Options", tint = DarkTeal.copy(alpha = 0.6f))
    }

    /**
     * A second Edit and Delete label-icon set, identical in look to the one above but stored as
     * separate instances.
     */
    val editMenuLabel: @Composable () -> Unit = {
        Text("Edit")
    }

    val editMenuIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Edit, contentDescription = null, tint = Teal)
    }

    val deleteMenuLabel: @Composable () -> Unit = {
        Text("Delete", color = Coral)
    }

    val deleteMenuIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = null, tint = Coral)
    }

    /**
     * Needs LazyItemScope, so it is passed as the content of a lazy list item. It adds 20.dp of
     * vertical space with no visible content.
     */
    val lazyItemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(20.dp))
    }

    val recordSettlementButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Record Settlement", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Section header for a lazy list. The explicit color and the 1.2.sp letter spacing override
     * those in labelSmall, while the rest of that style, such as size and weight, is kept.
     */
    val accountHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "ACCOUNT & PREFERENCES",
            color = MutedText,
            letterSpacing = 1.2.sp,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * Uses the same styling as accountHeader so the two section headers match; a style change has
     * to be made in both.
     */
    val aboutHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "ABOUT & DANGER ZONE",
            color = MutedText,
            letterSpacing = 1.2.sp,
            style = MaterialTheme.typography.labelSmall
        )
    }

    val selectCurrencyLabel: @Composable () -> Unit = {
        Text("Select Default Currency")
    }

    val closeTextButtonContent: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val createGroupTitle: @Composable () -> Unit = {
        Text("Create Group", color = DarkTeal, fontWeight = FontWeight.Bold)
    }

    /**
     * Placeholder with sample names, shown while the group-name field is empty.
     */
    val groupNamePlaceholder: @Composable () -> Unit = {
        Text("Group Name (e.g. Goa Trip, Flatmates)")
    }

    val createButtonContent: @Composable RowScope.() -> Unit = {
        Text("Create", color = Color.White, fontWeight = FontWeight.Bold)
    }

    val createCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val expensePurposePlaceholder: @Composable () -> Unit = {
        Text("What was this for? (e.g. Dinner, Fuel)")
    }

    /**
     * Placeholder showing the expected amount format with two decimals. zeroAmountInputText below
     * shows the same text as a separate instance.
     */
    val zeroAmountText: @Composable () -> Unit = {
        Text("0.00")
    }

    val notesLabel: @Composable () -> Unit = {
        Text("Notes & details (optional)")
    }

    val taxNotesPlaceholder: @Composable () -> Unit = {
        Text("e.g. Tax included, tip paid in cash")
    }

    /**
     * Destructive-action content: an 18.dp Coral icon, a 6.dp gap, then semi-bold Coral text.
     * deleteSettlementButtonContent uses the same layout with a different caption.
     */
    val deleteExpenseButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Coral
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Delete Expense", color = Coral, fontWeight = FontWeight.SemiBold)
    }

    val cancelTextButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val zeroAmountInputText: @Composable () -> Unit = {
        Text("0.00")
    }

    /**
     * Label for the payment-address field; the placeholder after it shows example formats and
     * disappears once text is entered.
     */
    val upiLabel: @Composable () -> Unit = {
        Text("Recipient UPI ID / VPA")
    }

    val upiPlaceholder: @Composable () -> Unit = {
        Text("e.g. 9876543210@upi or friend@oksbi")
    }

    /**
     * Text only, in bold DarkTeal, with no icon, unlike the other action-button contents.
     */
    val payViaAppsButtonContent: @Composable RowScope.() -> Unit = {
        Text("Pay via GPay / PhonePe / Paytm", color = DarkTeal, fontWeight = FontWeight.Bold)
    }

    val deleteSettlementButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Coral
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Delete Settlement", color = Coral, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Another plain "Cancel" instance, taking the button's default content color.
     */
    val paymentCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
