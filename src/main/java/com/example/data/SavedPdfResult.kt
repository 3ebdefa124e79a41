/*
 * Result of saving a PDF: shareUri is always present, but downloadUri may be null.
 */
package com.example.data

import android.net.Uri

data class SavedPdfResult(
    val fileName: String,
    val sizeBytes: Long,
    val downloadLocationLabel: String,
    val shareUri: Uri,
    val downloadUri: Uri?
)
