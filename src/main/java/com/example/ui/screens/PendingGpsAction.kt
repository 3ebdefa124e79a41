/*
 * Three plain constants, NONE, START_LIVE and PING_ONCE, with no data.
 */
package com.example.ui.screens

internal enum class PendingGpsAction {
    NONE,
    START_LIVE,
    PING_ONCE
}
