/*
 * Draws the app logo drawable as a Compose image sized by one height value, with a preview that
 * shows the default size inside the shared preview surface.
 */
package com.cyvilix.v3.ui.design.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.cyvilix.v3.R
import com.cyvilix.v3.ui.design.IzPreviewSurface

/**
 * IZ Play logosu — [R.drawable.cyvilix_logo] (aspect ratio ≈ 2.9787).
 * `height` belirtirsin, genişlik aspect ratio'ya göre otomatik hesaplanır.
 * `ContentScale.Fit` ile sığdırılır — hiçbir zaman crop edilmez.
 */
@Composable
fun IzLogo(
    modifier: Modifier = Modifier,
    height: Dp = 64.dp,
) {
    // Height is applied before aspectRatio, so the ratio derives width from it: the default 64dp
    // gives about 190.6dp (64 × 2.9787233). The caller's modifier comes ahead of both.
    Image(
        painter = painterResource(id = R.drawable.cyvilix_logo),
        contentDescription = "IZ Play",
        modifier = modifier.height(height).aspectRatio(2.9787233f),
        contentScale = ContentScale.Fit,
    )
}

@Preview(showBackground = true, widthDp = 359)
@Composable
private fun IzLogoPreview() {
    IzPreviewSurface {
        IzLogo()
    }
}
