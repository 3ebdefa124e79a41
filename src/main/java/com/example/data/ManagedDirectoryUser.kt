/*
 * Holds one directory user's identity, role, account status, balances and linked-account flags as
 * an immutable value.
 */
package com.example.data

data class ManagedDirectoryUser(
    val key: String,
    val userId: String?,
    val displayName: String,
    val email: String,
    val role: PortalRole,
    val accountStatus: String,
    val walletBalance: Long,
    val fastagBalance: Long,
    val linkedGoogleAccount: Boolean,
    val hasRoleInvite: Boolean
)
