/*
 * One role-permission table row, every cell held as display text.
 */
package com.example.data

data class RbacMatrixRow(
    val roleLabel: String,
    val primaryTabs: String,
    val financialCapabilities: String,
    val complianceAndTools: String
)
