/*
 * Ignores its argument and returns null for every row, whatever its type.
 */
package com.example.ui.screens

// Default item key for the lazy list: no explicit key.
object AdminPasswordRecoverySectionItemKey : (Any?) -> Nothing? {
    override fun invoke(row: Any?): Nothing? {
        return null
    }
}
