/*
 * Turns drag gestures into signature strokes. Starting a drag switches off the default signature
 * and begins a new point list. Each move appends the pointer position, and ending the drag commits
 * the finished list to userStrokes.
 */
package com.example.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Captures POD signature drawing strokes from Compose pointer input.
 */
internal suspend fun PointerInputScope.detectTripPodStrokes(
    useDefaultSignature: MutableState<Boolean>,
    currentStroke: MutableState<List<Offset>>,
    userStrokes: SnapshotStateList<List<Offset>>
) {
    detectDragGestures(
        onDragStart = { offset ->
            useDefaultSignature.value = false
            currentStroke.value = listOf(offset)
        },
        onDragEnd = {
            if (currentStroke.value.isNotEmpty()) {
                userStrokes.add(currentStroke.value)
                // Clearing the current stroke lets the next drag start empty. The committed list
                // stays intact in userStrokes because onDrag replaces the list and never mutates
                // it.
                currentStroke.value = emptyList()
            }
        },
        onDrag = { change, _ ->
            change.consume()
            currentStroke.value = currentStroke.value + change.position
        }
    )
}
