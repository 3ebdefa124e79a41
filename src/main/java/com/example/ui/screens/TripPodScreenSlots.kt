/*
 * Holds fixed pieces of Compose content as top-level lambda values, ready to hand to slot
 * parameters such as button content, titles, icons and card bodies. Each value is created once and
 * the same instance is returned on every read. The values take no parameters and read no state, so
 * their text and layout never change. The ones typed with a RowScope receiver can only go into
 * slots that supply a RowScope. Typography comes from whatever MaterialTheme encloses the call
 * site, and colors come from theme constants.
 */
package com.example.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.ReceiptLong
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

import com.example.ui.components.StatusPill
import com.example.ui.theme.AlertRed
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateMuted
import com.example.ui.theme.TruckOrange
import com.example.ui.theme.VerifiedGreen
import com.example.ui.theme.VerifiedGreenBg
import com.example.ui.theme.jetBrainsMonoFamily

/**
 * The RowScope receiver means this must be passed to a slot that supplies a row, such as a
 * button's content. No color is set, so the text takes the content color that slot provides.
 */
internal val submitExceptionLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Submit Exception")
}

/**
 * The muted color sets this label apart from the submit label above.
 */
internal val cancelExceptionLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Cancel", color = SlateMuted)
}

internal val exceptionDialogTitle: @Composable () -> Unit = {
  Text(
    text = "Raise Dock Exception",
    color = AlertRed,
    style = MaterialTheme.typography.titleMedium
  )
}

/**
 * No style or color is given, so both come from the surrounding defaults at the call site.
 */
internal val exceptionNoteLabel: @Composable () -> Unit = {
  Text(text = "Describe shortage or dock issue")
}

/**
 * A content description is given here, so accessibility services read "Back". The later icons pass
 * null and are treated as decorative.
 */
internal val podBackIcon: @Composable () -> Unit = {
  Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = DeepSlate)
}

internal val verifiedConsigneeRow: @Composable () -> Unit = {
  Row(
      modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) lets the right-hand text be measured first at its natural width. The column then
    // fills whatever width is left, so long lines wrap inside the column instead of pushing the
    // right-hand text out.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
      Text(
          text = "Verified Consignee: Arjun Desai",
          color = DeepSlate,
          style = MaterialTheme.typography.labelMedium,
      )
      Text(
          text = "(Warehouse Lead)",
          color = SlateMuted,
          style = MaterialTheme.typography.bodySmall,
      )
    }
    // The embedded newline splits the text into two lines. The monospace family keeps the digits
    // and dots evenly spaced.
    Text(
        text = "Matched +91\n90000 \u00b7\u00b7\u00b7\u00b7",
        color = VerifiedGreen,
        fontSize = 10.sp,
        fontFamily = jetBrainsMonoFamily,
        fontWeight = FontWeight.Bold,
    )
  }
}

internal val qrViewBadge: @Composable () -> Unit = {
  Row(
      modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // A null description marks this icon as decorative, because the text beside it already carries
    // the meaning.
    Icon(
        imageVector = Icons.Default.QrCode2,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = DeepSlate,
    )
    Spacer(modifier = Modifier.width(5.dp))
    // Compact two-line label.
    Text(
        text = "QR\nView",
        color = DeepSlate,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 13.sp,
    )
  }
}

/**
 * SpaceBetween spreads the three items apart only when the caller makes the column taller than its
 * content. Otherwise they sit stacked with no extra gap.
 */
internal val lorryReceiptScan: @Composable () -> Unit = {
  Column(
      modifier = Modifier.padding(10.dp),
      verticalArrangement = Arrangement.SpaceBetween,
      horizontalAlignment = Alignment.Start,
  ) {
    Text(
        text = "TRUCKWALA · LORRY RECEIPT (LR)",
        color = DeepSlate,
        fontSize = 8.sp,
        fontWeight = FontWeight.ExtraBold,
    )
    // Modifiers apply in order. The border is drawn at the outer edge, and the padding sits inside
    // it, so the 8dp and 4dp gaps fall between the border and the text. align centers only this
    // box, while the other two texts stay at Start.
    Box(
        modifier =
            Modifier.border(1.5.dp, Color(0xFF3B82F6), RoundedCornerShape(4.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .align(Alignment.CenterHorizontally),
        contentAlignment = Alignment.TopStart,
    ) {
      Text(
          text = "GOODS RECEIVED\nIN GOOD CONDITION",
          color = Color(0xFF1D4ED8),
          fontSize = 8.sp,
          fontWeight = FontWeight.Bold,
      )
    }
    Text(
        text = "NIC E-Way Bill Synced: SUCCESS",
        color = VerifiedGreen,
        fontSize = 8.sp,
        fontWeight = FontWeight.Bold,
    )
  }
}

/**
 * The padding is part of the text's own modifier, so its measured size includes the 8dp side
 * margins and 4dp top and bottom margins.
 */
internal val stampConfirmedBadge: @Composable () -> Unit = {
  Text(
      text = "✓ Stamp & Sign Confirmed (99.4%)",
      modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
      color = Color(0xFF4ADE80),
      fontSize = 10.sp,
      fontWeight = FontWeight.Bold,
  )
}

/**
 * Padding comes before size, so the 16dp icon gets 6dp on every side. That gives a 28dp square,
 * since 6 + 16 + 6 = 28.
 */
internal val receiptCameraIcon: @Composable () -> Unit = {
  Icon(
      imageVector = Icons.Default.PhotoCamera,
      contentDescription = null,
      modifier = Modifier.padding(6.dp).size(16.dp),
      tint = DeepSlate,
  )
}

internal val clearSignatureLabel: @Composable () -> Unit = {
  Text(
      text = "Clear",
      modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
      color = DeepSlate,
      style = MaterialTheme.typography.labelSmall,
  )
}

/**
 * This uses the same padding as "Clear" so the two labels line up, but orange marks it as the
 * stronger action.
 */
internal val resignLabel: @Composable () -> Unit = {
  Text(
      text = "Re-sign",
      modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
      color = TruckOrange,
      style = MaterialTheme.typography.labelSmall,
  )
}

/**
 * No tint is given, so the icon uses the content color of the slot it is placed in.
 */
internal val closePayoutIcon: @Composable () -> Unit = {
  Icon(Icons.Default.Close, "Close")
}

internal val fastagTollAuditRow: @Composable () -> Unit = {
  Row(
      modifier = Modifier.padding(12.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // Only this inner row is weighted, so the right-hand pill keeps its natural width. This row
    // and its two text lines take the rest.
    Row(
        modifier = Modifier.weight(1f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      StatusPill(text = "FASTag", containerColor = TruckOrange, contentColor = PureWhite)
      Spacer(modifier = Modifier.width(10.dp))
      Column {
        Text(
            text = "Highway Corridor Toll Audit",
            color = DeepSlate,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = "Charoti · Boriach · Bharuch Plazas",
            color = SlateMuted,
            style = MaterialTheme.typography.bodySmall,
        )
      }
    }
    // The pill is measured before the weighted row and stays pinned to the right edge by
    // SpaceBetween.
    StatusPill(text = "NPCI Verified", containerColor = VerifiedGreenBg, contentColor = VerifiedGreen)
  }
}

/**
 * The icon, spacer and text are emitted in order into the caller's row. That gives an 18dp icon,
 * then an 8dp gap, then the bold label.
 */
internal val openWalletButtonContent: @Composable RowScope.() -> Unit = {
  Icon(
      imageVector = Icons.Default.AccountBalanceWallet,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
  )
  Spacer(modifier = Modifier.width(8.dp))
  Text(text = "Open Wallet & Withdraw via UPI", fontWeight = FontWeight.Bold)
}

/**
 * This has the same icon, gap and label layout as the wallet button content above, with a
 * different icon and text.
 */
internal val viewTaxInvoiceButtonContent: @Composable RowScope.() -> Unit = {
  Icon(
      imageVector = Icons.Default.ReceiptLong,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
  )
  Spacer(modifier = Modifier.width(8.dp))
  Text(text = "View GST Tax Invoice & Form 16A", fontWeight = FontWeight.Bold)
}
