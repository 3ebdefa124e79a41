/*
 * Named table of string cells: header labels plus rows of strings.
 */
package com.example.data

data class ReportSheet(
    val name: String,
    val headers: List<String>,
    val rows: List<List<String>>
)
