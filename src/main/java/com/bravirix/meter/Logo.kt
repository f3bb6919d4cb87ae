package com.bravirix.meter

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** The studio logo from [LogoImageManager] when one is set, else the app's own; a tap opens the preferences. */
@Composable
fun Logo(showingConfig: MutableState<Boolean>, modifier: Modifier) {
    val custom = LogoImageManager.customLogoBitmap
    val logoModifier = modifier
        .size(65.dp)
        .clickable { showingConfig.value = true }
    if (custom != null) {
        Image(bitmap = custom.asImageBitmap(), contentDescription = "Logo", modifier = logoModifier)
    } else {
        Image(painter = painterResource(R.mipmap.logo_b_foreground), contentDescription = "Logo", modifier = logoModifier)
    }
}
