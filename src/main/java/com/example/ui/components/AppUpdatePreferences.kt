/*
 * Stores one dismissed app version code in a private shared-preferences file, so an update prompt
 * can be compared against it and stay hidden for a version already dismissed.
 */
package com.example.ui.components

import android.content.Context

object AppUpdatePreferences {
    private const val PREFS_NAME = "truckwala_app_updates"
    private const val KEY_DISMISSED_VERSION_CODE = "dismissed_version_code"

    /**
     * Returns 0 until some code has been dismissed.
     */
    fun getDismissedVersionCode(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_DISMISSED_VERSION_CODE, 0)

    /**
     * Overwrites any earlier value, so only the latest dismissed code is kept; apply() saves it
     * asynchronously.
     */
    fun dismissVersionCode(context: Context, versionCode: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_DISMISSED_VERSION_CODE, versionCode)
            .apply()
    }
}
