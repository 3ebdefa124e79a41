/*
 * Four plain milestone states with no attached data or behavior.
 */
package com.example.ui.screens

internal enum class MilestoneState { DONE, LIVE, UPCOMING, DESTINATION }
