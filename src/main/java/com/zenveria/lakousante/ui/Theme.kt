/*
 * Defines light and dark Material 3 color schemes built from the Ls palette and applies one of
 * them to wrapped content according to the system dark-mode setting.
 */
package com.zenveria.lakousante.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Uses Ls colors directly; roles not listed keep the Material 3 light defaults.
 */
private val Light = lightColorScheme(
    primary = Ls.Leaf,
    onPrimary = Color.White,
    secondary = Ls.Sun,
    onSecondary = Color(0xFF1A1500),
    background = Color.White,
    surface = Color.White,
    onSurface = Ls.Ink,
    surfaceVariant = Color(0xFFF4F6F1),
    error = Ls.Red,
    outline = Color(0xFFD5DACF),
)

/**
 * Keeps only Ls.Sun and uses its own lighter primary and error over near-black surfaces.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF49C28C),
    onPrimary = Color(0xFF0C1A13),
    secondary = Ls.Sun,
    onSecondary = Color(0xFF1A1500),
    background = Color(0xFF121212),
    surface = Color(0xFF1C1D1C),
    onSurface = Color(0xFFEEF2EF),
    surfaceVariant = Color(0xFF242624),
    error = Color(0xFFFF6B81),
    outline = Color(0xFF393C39),
)

/**
 * Picks the scheme from the system setting on each composition; typography and shapes stay at
 * MaterialTheme defaults.
 */
@Composable
fun LakouTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Dark else Light, content = content)
