/*
 * Shows a dialog for adding a managed user. AddManagedUserDialog keeps the form state in
 * remembered MutableState holders and passes the same holders to the confirm button, dismiss
 * button and form, so all three share one state. The small read/write helpers wrap each holder's
 * value. Dismiss requests go through a saving check before the dialog closes.
 */
package com.example.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.example.data.PortalRole
import com.example.data.normalizeEmailDocId
import com.example.ui.theme.pureWhite

/**
 * Each read/write pair only reads or assigns the holder's value. Writing a MutableState makes
 * composables that read it recompose.
 */
private fun readName(state: MutableState<String>): String = state.value
private fun writeName(state: MutableState<String>, value: String) { state.value = value }

private fun readEmail(state: MutableState<String>): String = state.value
private fun writeEmail(state: MutableState<String>, value: String) { state.value = value }

private fun readRole(state: MutableState<PortalRole>): PortalRole = state.value
private fun writeRole(state: MutableState<PortalRole>, value: PortalRole) { state.value = value }

private fun readWallet(state: MutableState<String>): String = state.value
private fun writeWallet(state: MutableState<String>, value: String) { state.value = value }

private fun readFastag(state: MutableState<String>): String = state.value
private fun writeFastag(state: MutableState<String>, value: String) { state.value = value }

private fun readSaving(state: MutableState<Boolean>): Boolean = state.value
private fun writeSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readError(state: MutableState<String?>): String? = state.value
private fun writeError(state: MutableState<String?>, value: String?) { state.value = value }

// The dialog cannot be dismissed while a save is in progress.
private fun dismissIfNotSaving(onDismiss: () -> Unit, savingState: MutableState<Boolean>) {
    if (!readSaving(savingState)) onDismiss()
}

@Composable
fun AddManagedUserDialog(
    onCreate: (String, String, PortalRole, Long, Long, (Result<Unit>) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    // remember keeps these holders across recompositions, so typed text and the saving flag
    // survive them. Without it, every recomposition would reset the form to its defaults.
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val role = remember { mutableStateOf(PortalRole.SHIPPER) }
    val wallet = remember { mutableStateOf("25000") }
    val fastag = remember { mutableStateOf("4500") }
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Recomputed on each recomposition because it reads the email state. It is true only when
    // normalizeEmailDocId returns non-null for the current text.
    val validEmail = normalizeEmailDocId(readEmail(email)) != null

    // onDismissRequest goes through the saving check, so tapping outside or pressing back while
    // saving leaves the dialog open.
    AlertDialog(
        onDismissRequest = { dismissIfNotSaving(onDismiss, isSaving) },
        confirmButton = {
            AddManagedUserConfirmButton(validEmail, onCreate, onDismiss, isSaving, name, wallet, fastag, errorMessage, email, role)
        },
        dismissButton = { AddManagedUserDismissButton(onDismiss, isSaving) },
        title = { Text("Add Managed User") },
        text = { AddManagedUserForm(name, isSaving, errorMessage, email, role, wallet, fastag) },
        containerColor = pureWhite
    )
}
