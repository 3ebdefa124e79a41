/*
 * Keeps the splash logo as a single composable lambda value that draws the app icon drawable; it
 * is created once and reused.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.R

/**
 * fillMaxSize makes the image take its parent's size. Crop scales the image to cover that box and
 * trims the overflow, and the clip rounds the corners by 28dp.
 */
val truckwalaSplashLogo: @Composable (() -> Unit) = {
        Image(
            painter = painterResource(R.drawable.img_truckwala_icon),
            contentDescription = "Truckwala Logo",
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(28.dp)),
            contentScale = ContentScale.Crop
        )
    }
