/*
 * A single report metric: caption, preformatted value text, and subtitle line.
 */
package com.example.data

data class ReportKpi(
    val label: String,
    val value: String,
    val subtitle: String
)
