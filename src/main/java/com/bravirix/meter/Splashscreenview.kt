/*
 * Shows a full-screen black splash with a logo and two lines of text that fade and scale in, hold,
 * then fade out while growing slightly, before calling onFinished. Two remembered target floats
 * feed animateFloatAsState, and the Column applies the results through scale and alpha. A single
 * LaunchedEffect coroutine changes the targets in order and spaces the steps with delays.
 */
package com.bravirix.meter

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun SplashScreenView(onFinished: () -> Unit) {
    var targetAlpha by remember { mutableFloatStateOf(0f) }
    var targetScale by remember { mutableFloatStateOf(0.85f) }

    // The tween length depends on the target: 400 ms when heading to 1 on entry, 350 ms for any
    // other target, such as 0 alpha or 1.05 scale on exit.
    val alpha by animateFloatAsState(targetAlpha, tween(if (targetAlpha == 1f) 400 else 350), label = "splashOpacity")
    val scale by animateFloatAsState(targetScale, tween(if (targetScale == 1f) 400 else 350), label = "splashScale")

    // The Unit key runs this sequence once while the view stays composed; if it leaves
    // composition, the coroutine is cancelled and onFinished is not called.
    LaunchedEffect(Unit) {
        targetAlpha = 1f; targetScale = 1f
        // These 3000 ms include the 400 ms entry tween, so the content sits fully visible for
        // about 2.6 s.
        delay(3000)
        targetAlpha = 0f; targetScale = 1.05f
        // Waits out the 350 ms exit tween, so onFinished fires only after the content has faded to
        // 0.
        delay(350)
        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Scale and alpha sit on the Column, so the logo and both texts animate together while the
        // black background stays fixed.
        Column(
            modifier            = Modifier
                .scale(scale)
                .alpha(alpha),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Image(
                painter            = painterResource(R.mipmap.logo_b_foreground),
                contentDescription = null,
                modifier           = Modifier.width(160.dp).height(160.dp),
            )
            Text(
                text       = "UDP Audio Meter",
                color      = Color.White,
                fontSize   = 28.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text     = "Professional Multichannel Level Monitoring",
                color    = Color.White.copy(alpha = 0.5f),
                fontSize = 14.sp,
            )
        }
    }
}
