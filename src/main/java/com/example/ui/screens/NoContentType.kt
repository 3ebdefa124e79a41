/*
 * Ignores its argument and returns null for every row, whatever its type.
 */
package com.example.ui.screens

// Default content type for lazy list items: none
object NoContentType : (Any?) -> Nothing? {
    override fun invoke(row: Any?): Nothing? {
        return null
    }
}
