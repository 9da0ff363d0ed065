/*
 * Holds fixed composable lambdas for an add-member dialog: a two-line header, label and
 * placeholder text for name, email and phone fields, row contents for the invite-channel buttons,
 * and the cancel and done labels. Each value is a property of an object, so it is created once and
 * callers pass the same lambda instance on every composition. None of the lambdas takes parameters
 * or holds state, so every text and colour is fixed here. The values with a RowScope receiver can
 * only be passed to slots that supply a row, such as a button's content.
 */
package app.outset.sharedledger.claim

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sms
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

// This singleton provides lambda constants for the Composable calls in ClaimMemberDialogsKt

object ComposableSingletonsClaimMemberDialogsKt {
    
    // Header content composable singleton
    val groupHeader: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Title line of the header; the Column stacks it above the hint text, aligned to the
            // start edge.
            Text("Add Group Member", color = DarkTeal, fontWeight = FontWeight.Bold)
            // The explicit 11.sp overrides the font size from labelSmall, while the rest of that
            // typography style still applies.
            Text("Email or phone is compulsory to link or invite them.", color = MutedText, fontSize = 11.sp, style = MaterialTheme.typography.labelSmall)
        }
    }
    
    // Field label and placeholder composable singletons
    val nameLabel: @Composable () -> Unit = {
        Text("Friend's Full Name *")
    }
    
    /**
     * Placeholder text is only example input; nothing here fills in or checks the field's value.
     */
    val namePlaceholder: @Composable () -> Unit = {
        Text("e.g. Rahul Sharma")
    }
    
    val emailLabel: @Composable () -> Unit = {
        Text("Email Address * (Required)")
    }
    
    val emailPlaceholder: @Composable () -> Unit = {
        Text("friend@example.com")
    }
    
    val phoneLabel: @Composable () -> Unit = {
        Text("Phone Number * (Required)")
    }
    
    /**
     * The example shows a number with a country-code prefix and spaced digit groups.
     */
    val phonePlaceholder: @Composable () -> Unit = {
        Text("+91 98765 43210")
    }
    
    // Button content composable singletons
    val whatsAppButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Chat, contentDescription = null, tint = Color.White)
        Spacer(Modifier.width(8.dp))
        Text("Send WhatsApp Invite", color = Color.White, fontWeight = FontWeight.Bold)
    }
    
    /**
     * Same icon, 8dp spacer and text layout as the WhatsApp row, but tinted Teal with SemiBold
     * text instead of white Bold.
     */
    val smsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Sms, contentDescription = null, tint = Teal)
        Spacer(Modifier.width(8.dp))
        Text("Send SMS Message", color = Teal, fontWeight = FontWeight.SemiBold)
    }
    
    /**
     * Follows the SMS row's layout and styling, with only the icon and text changed.
     */
    val emailButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Email, contentDescription = null, tint = Teal)
        Spacer(Modifier.width(8.dp))
        Text("Send Email Invite", color = Teal, fontWeight = FontWeight.SemiBold)
    }
    
    /**
     * Uses DarkTeal and normal weight, so this row reads as plainer than the Teal invite rows
     * above it.
     */
    val shareButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, contentDescription = null, tint = DarkTeal)
        Spacer(Modifier.width(8.dp))
        Text("Share via...", color = DarkTeal, fontWeight = FontWeight.Normal)
    }
    
    /**
     * Smaller than the other rows: a 16dp icon instead of the 24dp Material default, a 6dp gap and
     * 13sp text, all in MutedText.
     */
    val copyLinkButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp), tint = MutedText)
        Spacer(Modifier.width(6.dp))
        Text("Copy Group Invite Link", color = MutedText, fontSize = 13.sp)
    }
    
    // Button label composable singletons
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    
    /**
     * Done sets white bold text, while Cancel sets no colour and so takes the content colour of
     * whatever button hosts it.
     */
    val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Done", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
