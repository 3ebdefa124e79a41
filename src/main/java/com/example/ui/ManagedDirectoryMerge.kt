/*
 * Combines user profiles and pending role invites into directory entries with
 * mergeDirectoryEntries and always wraps the merged list as a success state.
 */
package com.example.ui

import com.example.data.ManagedDirectoryUser
import com.example.data.RoleInvite
import com.example.data.UserProfile

internal suspend fun TruckwalaViewModel.mergeManagedDirectory(
    users: List<UserProfile>,
    invites: List<RoleInvite>,
): UiState<List<ManagedDirectoryUser>> {
    return UiState.Success(mergeDirectoryEntries(users, invites))
}
