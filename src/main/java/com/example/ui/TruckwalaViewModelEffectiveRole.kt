/*
 * Picks the role to act under from admin status, an optional preview role and the profile state.
 */
package com.example.ui

import com.example.data.PortalRole
import com.example.data.UserProfile

internal fun effectiveRole(
    profState: UiState<UserProfile>,
    admin: Boolean,
    preview: PortalRole?,
    initialRole: PortalRole,
): PortalRole {
    if (admin) return preview ?: PortalRole.ADMIN
    // Non-admins get the loaded profile's role, or initialRole's apiValue while unloaded, mapped
    // through fromApi.
    return PortalRole.fromApi((profState as? UiState.Success)?.data?.role ?: initialRole.apiValue)
}
