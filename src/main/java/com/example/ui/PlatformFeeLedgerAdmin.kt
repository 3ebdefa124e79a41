/*
 * Grants platform fee ledger admin status exactly when the caller is a control-tower admin.
 */
package com.example.ui

internal suspend fun TruckwalaViewModel.platformFeeLedgerAdmin(
    isControlTowerAdmin: Boolean,
    retryTrigger: Int,
): Boolean = isControlTowerAdmin
