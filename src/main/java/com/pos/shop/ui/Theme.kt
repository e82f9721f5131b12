/*
 * Supplies the app's Material 3 theme, choosing a light or dark green colour scheme from the
 * system dark-mode setting and wrapping the given content in it.
 */
package com.pos.shop.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Green = Color(0xFF0F6B4C)
private val GreenDark = Color(0xFF148562)
private val Ink = Color(0xFF14241C)
private val Paper = Color(0xFFF4F7F5)

private val LightColors = lightColorScheme(
    primary = Green,
    onPrimary = Color.White,
    secondary = Color(0xFF3D5A4C),
    background = Paper,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
)

/**
 * Sets no onBackground or onSurface, so those keep the darkColorScheme defaults, unlike the light
 * scheme, which uses Ink.
 */
private val DarkColors = darkColorScheme(
    primary = GreenDark,
    onPrimary = Color.White,
    secondary = Color(0xFF9EC7B4),
    background = Color(0xFF101613),
    surface = Color(0xFF1A2420),
)

@Composable
fun ShopPosTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
