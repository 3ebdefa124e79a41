/*
 * Lets a load-list collector fall back to emitting an empty list after a failure.
 */
package com.example.data

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<LoadItem>>.emitEmptyOnError(e: Throwable) {
    emit(emptyList())
}
