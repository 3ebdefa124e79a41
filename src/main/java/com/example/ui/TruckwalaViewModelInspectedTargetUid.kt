/*
 * Only admins get a target uid; null or blank targets become null.
 */
package com.example.ui

internal fun inspectedTargetUid(admin: Boolean, targetUid: String?): String? =
    if (admin) {
        targetUid?.takeIf { it.isNotBlank() }
    } else {
        null
    }
