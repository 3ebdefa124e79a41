package com.example.ui.screens

// Default content type for lazy list items: none
val AppAnalysisItemKeyDefault: (Any?) -> Any? = { null }
