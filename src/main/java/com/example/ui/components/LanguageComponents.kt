/*
 * Builds the two Compose pieces for changing the app language: a compact pill that shows the
 * current language, and a modal bottom sheet that lists every AppLanguage entry. The pill keeps no
 * state. It reads the language from LocalAppLanguage and reports taps through onClick, so the
 * caller decides what a tap opens. The sheet is given the current language and two callbacks.
 * Tapping an option calls onSelectLanguage and then onDismiss, in that order, so the caller
 * records the choice and then hides the sheet. Sheet labels come from LocalAppStrings at
 * composition time.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.i18n.AppLanguage
import com.example.ui.i18n.LocalAppLanguage
import com.example.ui.i18n.LocalAppStrings
import com.example.ui.theme.deepSlate
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateBody
import com.example.ui.theme.slateBorder
import com.example.ui.theme.slateMuted
import com.example.ui.theme.softBlueBorder
import com.example.ui.theme.softBlueTint
import com.example.ui.theme.truckOrange
import com.example.ui.theme.truckPeachContainer
import com.example.ui.theme.truckPeachSurface
import com.example.ui.theme.verifiedGreen
import com.example.ui.theme.verifiedGreenBg

@Composable
fun LanguagePillButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showNativeName: Boolean = false
) {
    // The language comes from the composition local, not from a parameter, so the pill recomposes
    // whenever the provided language changes.
    val language = LocalAppLanguage.current

    // clip comes before clickable so the ripple stays inside the 10dp rounded corners. The same
    // shape is also passed to Surface so the fill and border follow it.
    Surface(
        modifier = modifier
            .heightIn(min = 38.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .testTag("language_switcher_button"),
        shape = RoundedCornerShape(10.dp),
        color = softBlueTint,
        border = BorderStroke(1.dp, softBlueBorder)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.Translate,
                contentDescription = "Change app language",
                modifier = Modifier.size(16.dp),
                tint = truckOrange
            )
            // showNativeName chooses between the full native name and the short badge code. The
            // default of false keeps the pill narrow.
            Text(
                text = if (showNativeName) language.nativeName else language.badgeCode,
                color = deepSlate,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

/**
 * The sheet never changes the selection itself. It only highlights currentLanguage and reports
 * taps through the callbacks. It is shown for as long as the caller keeps composing it, so
 * onDismiss has to remove it from composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguagePickerSheet(
    currentLanguage: AppLanguage,
    onSelectLanguage: (AppLanguage) -> Unit,
    onDismiss: () -> Unit
) {
    val strings = LocalAppStrings.current
    // skipPartiallyExpanded set to true opens the sheet at full height instead of stopping
    // halfway, so the whole list is visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // onDismissRequest fires on a scrim tap, a swipe down or back. The close button and every
    // option call the same onDismiss, so the caller hides the sheet in one place.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = pureWhite
    ) {
        // navigationBarsPadding keeps the last option above the system navigation bar. The 22dp
        // bottom padding is added on top of that inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // SpaceBetween pushes the title block to the start and the close button to the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(truckPeachContainer),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon is decorative, so it has no content description. The title text
                        // beside it names the sheet.
                        Icon(
                            imageVector = Icons.Filled.Translate,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = truckOrange
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(strings.chooseLanguageTitle, color = deepSlate, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                        Text(strings.chooseLanguageSubtitle, color = slateMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
                IconButton(onClick = onDismiss, modifier = Modifier.testTag("close_language_sheet_button")) {
                    Icon(Icons.Filled.Close, contentDescription = strings.closeAction, tint = slateBody)
                }
            }

            // spacedBy puts 10dp between each pair of children. With this 2dp spacer, the header
            // sits 10 + 2 + 10 = 22dp above the first option, while options sit 10dp apart.
            Spacer(Modifier.height(2.dp))

            // Rows follow the declaration order of the enum entries, so a new AppLanguage entry
            // gets its own row with no change here. Because currentLanguage is itself an entry,
            // exactly one row is highlighted.
            AppLanguage.entries.forEach { language ->
                val isSelected = language == currentLanguage
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable {
                            // The choice is passed on before the sheet is dismissed. Tapping the
                            // row that is already selected still calls both callbacks.
                            onSelectLanguage(language)
                            onDismiss()
                        }
                        .testTag("language_option_${language.code}"),
                    shape = RoundedCornerShape(14.dp),
                    color = if (isSelected) truckPeachSurface else pureWhite,
                    border = BorderStroke(
                        width = if (isSelected) 1.5.dp else 1.dp,
                        color = if (isSelected) truckOrange else slateBorder
                    )
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The badge colors flip on selection: an orange circle with white
                            // text, otherwise the blue tint with dark text.
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .background(if (isSelected) truckOrange else softBlueTint),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = language.badgeCode,
                                    color = if (isSelected) pureWhite else deepSlate,
                                    style = MaterialTheme.typography.labelMedium.copy(
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.ExtraBold
                                    )
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            Column {
                                // The native name is the main label and the English name sits
                                // under it in muted text, so every option can be read in either
                                // form.
                                Text(language.nativeName, color = deepSlate, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
                                Text(language.englishName, color = slateMuted, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // Only the selected row shows the active status pill, in the verifiedGreen
                        // color pair, and the orange check icon. Other rows leave the trailing
                        // space empty.
                        if (isSelected) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                StatusPill(strings.activeBadge, verifiedGreenBg, verifiedGreen)
                                Spacer(Modifier.width(6.dp))
                                Icon(Icons.Filled.CheckCircle, contentDescription = "Selected", modifier = Modifier.size(20.dp), tint = truckOrange)
                            }
                        }
                    }
                }
            }
        }
    }
}
