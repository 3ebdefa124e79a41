/*
 * Grants managed-directory admin status exactly when the caller is a control-tower admin.
 */
package com.example.ui

internal suspend fun TruckwalaViewModel.managedDirectoryAdmin(
    isControlTowerAdmin: Boolean,
    retryTrigger: Int,
): Boolean = isControlTowerAdmin
