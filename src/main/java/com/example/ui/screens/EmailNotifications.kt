package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.components.StatusPill
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.SoftBlueTint
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.TruckPeachContainer
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg

// Header item of the email notifications list:
// a row with a back button, the title and subtitle, and a status pill.
@Composable
fun LazyItemScope.EmailNotificationsHeader(
    unreadCount: Int,
    onBack: () -> Unit,
    enabled: MutableState<Boolean>
) {
            // ── Top Header Bar ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.testTag("email_center_back_button")
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Go Back",
                            tint = DeepSlate
                        )
                    }
                    Column {
                        Text(
                            text = "Auto Email Notifications",
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
                            color = DeepSlate
                        )
                        Text(
                            text = "Automatic transactional & app launch emails",
                            style = MaterialTheme.typography.bodySmall,
                            color = SlateMuted
                        )
                    }
                }

                // Live Status / Pill
                if (unreadCount > 0) {
                    StatusPill(text = "$unreadCount UNREAD", bg = TruckPeachContainer, fg = TruckOrange)
                } else {
                    StatusPill(
                        text = if (enabled.value) "ACTIVE" else "PAUSED",
                        bg = if (enabled.value) VerifiedGreenBg else SoftBlueTint,
                        fg = if (enabled.value) VerifiedGreen else SlateMuted
                    )
                }
            }

}
