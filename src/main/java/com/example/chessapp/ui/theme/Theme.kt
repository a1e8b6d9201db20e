/*
 * Colours and sizes shared by the glass components, plus the modifier that paints their panels.
 */
package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

val chessGreen = Color(0xFF3FA66B)
val panelFill = Color(0xFF1E2B3A)
val panelBorder = Color.White.copy(alpha = 0.18f)
val screenBackground = Color(0xFF0E1620)
val uiCornerRadius = 16.dp

/** A translucent dark panel clipped to [shape]. */
fun Modifier.glass(shape: Shape): Modifier = clip(shape).background(panelFill.copy(alpha = 0.85f), shape)
