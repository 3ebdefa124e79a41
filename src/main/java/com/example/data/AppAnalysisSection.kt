/*
 * One numbered analysis section with its labels, summary, features and string-pair highlight
 * metrics, which default to an empty list.
 */
package com.example.data

data class AppAnalysisSection(
    val number: Int,
    val id: String,
    val category: String,
    val badge: String,
    val title: String,
    val summary: String,
    val features: List<AppAnalysisFeatureItem>,
    val highlightMetrics: List<Pair<String, String>> = emptyList()
)
