/*
 * Shared Compose building blocks in the app's translucent dark style. GlassScaffold lays out a
 * back arrow and a title above a padded, vertically scrolling column of the caller's content.
 * GlassCard and GlassOutlinedButton wrap their content in the panel fill, border colour and corner
 * radius from the theme. decodeChatImage turns base64 text into a Bitmap, which AvatarCircle uses
 * for its pictures.
 */
package com.example.chessapp.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.screenBackground
import com.example.chessapp.ui.theme.uiCornerRadius

/** A dark screen: a top bar with a back button and [title] over a scrolling column of [content]. */
@Composable
fun GlassScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The caller's modifier goes on the outer column, so anything passed in applies around both
    // the bar and the body.
    Column(modifier.fillMaxSize().background(screenBackground)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The arrow is plain text on a text button, and the tests find the back control by
            // that text.
            TextButton(onClick = onBack) { Text("←", color = Color.White, style = MaterialTheme.typography.titleLarge) }
            Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge)
        }
        // fillMaxSize comes before verticalScroll, so it sizes the viewport to the space under the
        // bar while the content inside gets unbounded height and scrolls. padding comes after, so
        // it scrolls with the content, and spacedBy puts 12 dp between children.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // Order matters: glass clips and fills to the shape, the border is drawn on that same shape,
    // and padding comes last so it sits inside the border.
    Column(modifier.glass(shape).border(1.dp, panelBorder, shape).padding(16.dp), content = content)
}

@Composable
fun GlassOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // Only the border and the content colour are overridden; the shape and other colours keep
    // OutlinedButton's defaults.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        border = BorderStroke(1.dp, panelBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
        content = content
    )
}

/** The picture in a base64 text, or null when the text holds no image. */
fun decodeChatImage(base64: String): Bitmap? = try {
    // Malformed base64 makes decode throw IllegalArgumentException, caught below as null; valid
    // base64 that is not an image makes decodeByteArray return null instead.
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
} catch (e: IllegalArgumentException) {
    null
}
