/*
 * Pairs a feature name with its detail text, for an analysis section's feature list.
 */
package com.example.data

data class AppAnalysisFeatureItem(
    val name: String,
    val detail: String
)
