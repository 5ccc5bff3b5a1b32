/*
 * Shows a full-screen splash whose content column is driven by two remembered Animatable values
 * and reports completion through a callback. A single launched coroutine runs the two animations
 * one after the other. Reading each value during composition makes every frame recompose the
 * column's alpha and scale modifiers. A preview renders it with a no-op callback.
 */
package com.cyvilix.v3.ui.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvilix.v3.ui.design.IzTheme
import com.cyvilix.v3.ui.design.components.IzLogo
import com.cyvilix.v3.ui.design.tokens.IzColor

/**
 * Splash full-screen com animacao de fade-in (alpha 0 -> 1, 300ms) seguida
 * de zoom sutil (scale 0.92 -> 1.0, 300ms), com logo e label "CARREGANDO".
 * Ao final da sequencia invoca [onAnimationEnd] para o host navegar - o
 * composable nao chama navegacao diretamente.
 */
@Composable
fun SplashScreen(
    onAnimationEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps one Animatable per composition; without it each recomposition would build a
    // fresh one at its start value.
    val alpha = remember { Animatable(0f) }
    val scale = remember { Animatable(0.92f) }

    // The Unit key runs the sequence once per entry into composition; if the splash leaves first,
    // the coroutine is cancelled and onAnimationEnd is not reached.
    LaunchedEffect(Unit) {
        // animateTo suspends until done, so the zoom waits at 0.92 during the fade, giving about
        // 600 ms before the callback.
        alpha.animateTo(targetValue = 1f, animationSpec = tween(300))
        scale.animateTo(targetValue = 1f, animationSpec = tween(300))
        // Ponto onde o host avanca apos a sequencia de animacao.
        onAnimationEnd()
    }

    IzTheme {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(IzColor.background),
            contentAlignment = Alignment.Center,
        ) {
            // Both modifiers sit on the column, so logo and label fade and zoom together.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(alpha.value)
                    .scale(scale.value),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The logo takes 72% of the column width.
                IzLogo(
                    modifier = Modifier.fillMaxWidth(0.72f),
                    height = 104.dp,
                )
                Spacer(modifier = Modifier.height(34.dp))
                // Label "CARREGANDO" com letras espacadas.
                Text(
                    text = "C A R R E G A N D O",
                    color = IzColor.textPrimary,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun SplashScreenPreview() {
    // The empty lambda makes the end of the sequence do nothing here.
    SplashScreen(onAnimationEnd = {})
}
