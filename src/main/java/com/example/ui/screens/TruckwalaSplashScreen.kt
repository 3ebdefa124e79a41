/*
 * Shows a timed launch screen that animates a logo, text and a progress bar, then hands control
 * back through one callback. Three Animatable values drive the entrance. An infinite transition
 * pulses a ring behind the logo for as long as the screen stays composed. A single LaunchedEffect
 * starts the entrance animations in parallel and calls onFinished after a fixed delay. In the
 * layout, a Canvas backdrop sits under a Column whose middle and bottom groups fade in together,
 * and the private pill composable draws the small feature labels.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.DeepSlate
import com.example.ui.theme.JetBrainsMonoFamily
import com.example.ui.theme.PureWhite
import com.example.ui.theme.TruckOrange
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onFinished is the only output. Nothing here removes the screen or stops the pulse, so leaving
 * the screen after the callback is up to the caller.
 */
@Composable
fun TruckwalaSplashScreen(
    onFinished: () -> Unit
) {
    // Starts below full size so the underdamped spring can overshoot past 1 and settle back, which
    // gives a bounce. remember keeps the same Animatable across recompositions, so frames of the
    // animation do not reset it.
    val logoScale = remember { Animatable(0.76f) }
    // Both content columns read this value, so the logo block and the progress area fade in
    // together from fully transparent.
    val contentAlpha = remember { Animatable(0f) }
    // Holds a fraction from 0 to 1 that the progress indicator reads.
    val progressAnim = remember { Animatable(0f) }

    // Runs until the composable leaves composition. Both pulse values use the same 1200 ms tween
    // and Reverse mode, so they stay in phase.
    val pulseTransition = rememberInfiniteTransition(label = "splash_pulse")
    val ringScale by pulseTransition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.12f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "ring_scale"
    )
    // Falls from 0.32 to 0.08 while ringScale grows from 0.96 to 1.12, so the ring is faintest
    // when it is largest.
    val ringAlpha by pulseTransition.animateFloat(
        initialValue = 0.32f,
        targetValue = 0.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "ring_alpha"
    )

    // Keyed on Unit, so the block runs once when the screen enters composition. If the screen
    // leaves before the delay ends, the block is cancelled and onFinished is never called.
    LaunchedEffect(Unit) {
        // Each animation runs in its own child coroutine so all three start at once. Calling
        // animateTo directly here would suspend and run them one after another, and the delay
        // would only begin after all of them.
        launch {
            logoScale.animateTo(
                targetValue = 1f,
                animationSpec = spring(
                    dampingRatio = 0.5f,
                    stiffness = 200f
                )
            )
        }
        launch {
            contentAlpha.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 480, easing = FastOutSlowInEasing)
            )
        }
        // Linear over 1450 ms, so the bar fills at a constant rate and is full about 100 ms before
        // the 1550 ms delay ends.
        launch {
            progressAnim.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 1450, easing = LinearEasing)
            )
        }
        // Counts from the same moment as the three launches, not from their end, so the callback
        // always comes 1550 ms after start, however long the spring takes to settle.
        delay(1550)
        onFinished()
    }

    // The gradient runs top to bottom across the whole screen, starting from DeepSlate. The test
    // tag lets UI tests find the root.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        DeepSlate,
                        Color(0xFF162238),
                        Color(0xFF0B1220)
                    )
                )
            )
            .testTag("truckwala_splash_screen"),
        contentAlignment = Alignment.TopStart
    ) {
        // Declared first inside the Box, so it draws behind the Column. Sizes are fractions of the
        // canvas, so the decoration scales with the screen.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val width = size.width
            val height = size.height

            // A soft glow centred horizontally and 42% of the way down. The brush radius matches
            // the circle radius, so the orange fades to transparent exactly at the edge. For
            // example, on a 1080 px wide canvas both radii are 702 px.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(TruckOrange.copy(alpha = 0.16f), Color.Transparent),
                    center = Offset(width * 0.5f, height * 0.42f),
                    radius = width * 0.65f
                ),
                radius = width * 0.65f,
                center = Offset(width * 0.5f, height * 0.42f)
            )

            // The arc's box is 1.3 times the canvas width and starts 15% to the left, so it
            // overhangs both sides equally. Angles run clockwise from three o'clock, so 200° to
            // 340° traces the top of the oval. The stroke width of 3 is in pixels, not dp.
            drawArc(
                color = PureWhite.copy(alpha = 0.05f),
                startAngle = 200f,
                sweepAngle = 140f,
                useCenter = false,
                topLeft = Offset(-width * 0.15f, height * 0.66f),
                size = androidx.compose.ui.geometry.Size(width * 1.3f, height * 0.45f),
                style = Stroke(width = 3f, cap = StrokeCap.Round)
            )
        }

        // With SpaceBetween, the first child sits at the top, the last at the bottom, and the
        // middle one midway between. Bar paddings keep the text clear of system bars, while the
        // gradient and canvas still draw under them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 28.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Serves as the first of three children, so SpaceBetween centres the logo block
            // instead of pinning it to the top.
            Spacer(modifier = Modifier.height(12.dp))

            // alpha reads contentAlpha.value during composition, so each frame of the fade
            // recomposes this column.
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .alpha(contentAlpha.value),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Logo ring + core
                Box(
                    modifier = Modifier.size(144.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // scale comes before clip and background, so the whole filled circle grows and
                    // shrinks. At the peak scale of 1.12, the 134dp ring reaches about 150dp,
                    // slightly beyond its 144dp parent.
                    Box(
                        modifier = Modifier
                            .size(134.dp)
                            .scale(ringScale)
                            .clip(CircleShape)
                            .background(TruckOrange.copy(alpha = ringAlpha))
                    )

                    // Declared after the ring so it draws on top. Its scale springs from 0.76 to 1
                    // independently of the pulse.
                    Surface(
                        modifier = Modifier
                            .size(108.dp)
                            .scale(logoScale.value),
                        shape = RoundedCornerShape(30.dp),
                        color = PureWhite,
                        tonalElevation = 0.dp,
                        shadowElevation = 16.dp,
                        border = BorderStroke(2.dp, TruckOrange.copy(alpha = 0.75f))
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.truckwala_logo),
                            contentDescription = "Truckwala Logo",
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }

                Spacer(modifier = Modifier.height(22.dp))

                Text(
                    text = "TRUCKWALA",
                    color = PureWhite,
                    style = MaterialTheme.typography.headlineLarge.copy(
                        fontSize = 32.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 3.2.sp
                    ),
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(6.dp))

                Text(
                    text = "INDIA'S VERIFIED FREIGHT & FLEET NETWORK",
                    color = TruckOrange,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.4.sp
                    ),
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(18.dp))

                // A Row does not wrap, so all three pills always share one line.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SplashFeaturePill("100% ESCROW")
                    SplashFeaturePill("LIVE GPS")
                    SplashFeaturePill("GST & POD")
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 360.dp)
                    .alpha(contentAlpha.value),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Passing progress as a lambda lets the indicator read the value when it draws.
                // The bar takes 68% of the column width and is 4dp tall. The 999dp corner radius
                // exceeds half that height, which keeps both ends fully round.
                LinearProgressIndicator(
                    progress = { progressAnim.value },
                    modifier = Modifier
                        .fillMaxWidth(0.68f)
                        .height(4.dp)
                        .clip(RoundedCornerShape(999.dp)),
                    color = TruckOrange,
                    trackColor = PureWhite.copy(alpha = 0.14f),
                    strokeCap = StrokeCap.Round
                )

                Spacer(modifier = Modifier.height(12.dp))

                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A static label that does not change as progress advances.
                    Text(
                        text = "Connecting live dispatch desk",
                        color = PureWhite.copy(alpha = 0.72f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "v1.0",
                        color = TruckOrange,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = JetBrainsMonoFamily
                    )
                }
            }
        }
    }
}

/**
 * Renders one label as a translucent capsule. The 999dp corner radius is larger than half of any
 * pill's height, so the ends are always semicircles. The fixed white tints keep the pill visible
 * against the dark gradient.
 */
@Composable
private fun SplashFeaturePill(label: String) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = PureWhite.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, PureWhite.copy(alpha = 0.14f))
    ) {
        // The padding sits inside the Surface, so the pill's size is the text plus 10dp on each
        // side and 5dp above and below.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = PureWhite.copy(alpha = 0.88f),
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp
            )
        )
    }
}
