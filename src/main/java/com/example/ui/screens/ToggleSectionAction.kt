/*
 * A callable that, when invoked, writes !isExpanded under section.id in expandedSections; the flag
 * is fixed at construction, so repeated calls store the same value.
 */
package com.example.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.data.AppAnalysisSection

private class ToggleSectionAction(
    private val expandedSections: SnapshotStateMap<String, Boolean>,
    private val section: AppAnalysisSection,
    private val isExpanded: Boolean
) : () -> Unit by {
    expandedSections[section.id] = !isExpanded
}
