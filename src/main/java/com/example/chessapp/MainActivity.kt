/*
 * Sets up the app's shared objects and shows a small Compose menu that swaps to one of two
 * screens. onCreate gives FriendsStore its file and SoundManager its preferences before any screen
 * is composed. It restarts mesh discovery only on a fresh launch, then renders whichever screen
 * the saved string names. Picking an entry sets that string, and each screen's back callback
 * resets it to the empty string, which falls through to the menu. The menu's own back arrow
 * finishes the activity.
 */
package com.example.chessapp

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.screens.FriendsScreen
import com.example.chessapp.ui.screens.SettingsScreen

/** The start: a menu with one entry per screen. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These run before setContent: until then FriendsStore.list would hit its uninitialised
        // lateinit file, and SoundManager would neither load nor save its flags.
        FriendsStore.init(this)
        SoundManager.init(this)
        // A null bundle means a fresh start rather than a recreation, so discovery is restarted
        // only then; restart itself stops any earlier run first.
        if (savedInstanceState == null) MeshService.restart(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // rememberSaveable keeps the chosen screen across configuration changes; any value
                // other than "friends" or "about", including the initial empty string, shows the
                // menu.
                var screen by rememberSaveable { mutableStateOf("") }
                val toMenu = { screen = "" }
                when (screen) {
                    "friends" -> FriendsScreen(onBack = toMenu, onOpenChat = { _, name ->
                        Toast.makeText(this, "Чат: $name", Toast.LENGTH_SHORT).show()
                    })
                    "about" -> SettingsScreen(onBack = toMenu)
                    else -> GlassScaffold(title = stringResource(R.string.app_title), onBack = ::finish) {
                        // The buttons only change screen, and recomposition then replaces the
                        // whole content with that screen.
                        GlassOutlinedButton(onClick = { screen = "friends" }, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.friends_title))
                        }
                        GlassOutlinedButton(onClick = { screen = "about" }, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.nav_about))
                        }
                    }
                }
            }
        }
    }
}
