/*
 * Draws a round avatar of the given size from base64 image text. The bitmap is decoded once for
 * each distinct base64 value and remembered across recompositions. A null value, bad base64 or
 * non-image bytes all fall back to a green circle of the same size.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.chessGreen

/** The decoded picture clipped round, or a plain green circle when there is none. */
@Composable
fun AvatarCircle(base64: String?, size: Dp, modifier: Modifier = Modifier) {
    // Keyed on base64, so a new picture is decoded again while the same one is not decoded on
    // every recomposition.
    val bitmap = remember(base64) { base64?.let { decodeChatImage(it) } }
    // Both branches share the size and the clip, so the image and the fallback take the same round
    // footprint; Crop fills the circle without stretching.
    val round = modifier.size(size).clip(CircleShape)
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), contentDescription = null, modifier = round, contentScale = ContentScale.Crop)
    } else {
        Box(round.background(chessGreen))
    }
}
