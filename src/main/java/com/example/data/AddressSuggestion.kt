package com.example.data

/**
 * AddressSuggestion: address entry offered as a search suggestion.
 */
data class AddressSuggestion(
    val id: String,
    val title: String,
    val subtitle: String,
    val fullAddress: String,
    val city: String,
    val state: String,
    val lat: Double,
    val lon: Double,
    val tag: String = "FREIGHT HUB",
    val isLogisticsHub: Boolean = true
)
