/*
 * Formats whole amounts with Indian digit grouping: the last three digits, then groups of two,
 * keeping any minus sign.
 */
package com.example.ui

import kotlin.math.abs

fun formatInr(amount: Long): String {
    val isNegative = amount < 0
    val absValue = abs(amount)
    val s = absValue.toString()
    if (s.length <= 3) return if (isNegative) "-$s" else s
    val lastThree = s.takeLast(3)
    val rest = s.dropLast(3)
    // Example: 1234567 gives lastThree 567 and rest 1234, reversed to 4321, chunked to 43 and 21,
    // then joined and reversed to 12,34, producing 12,34,567.
    val reversedRest = rest.reversed()
    val chunks = reversedRest.chunked(2)
    val sb = StringBuilder()
    chunks.forEachIndexed { index, str ->
        sb.append(str)
        if (index < chunks.size - 1) {
            sb.append(",")
        }
    }
    val formRest = sb.toString().reversed()
    val formatted = "$formRest,$lastThree"
    return if (isNegative) "-$formatted" else formatted
}
