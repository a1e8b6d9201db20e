/*
 * Builds the about-and-settings screen as a column of glass cards: app title and version, a
 * tappable repository link, an expandable checklist of connectivity requirements, and switches for
 * music and sound effects. The connectivity card reads a status snapshot from
 * NetworkRequirements.check, which is refreshed every three seconds by a tick counter that a
 * LaunchedEffect loop advances. The two switches keep local Compose state and SoundManager in
 * step, and the radio status line follows SoundManager.radioState as collected state.
 * RequirementRow and SettingToggle are the small stateless rows the cards reuse.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.audio.RadioState
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.network.NetworkRequirements
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.theme.chessGreen
import kotlinx.coroutines.delay

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // These copies are read from SoundManager only once, when the screen enters composition. The
    // switch callbacks below update both the copy and SoundManager, so a switch redraws at once. A
    // change made to SoundManager elsewhere while this screen is open is not picked up here.
    var musicEnabled by remember { mutableStateOf(SoundManager.musicEnabled) }
    var sfxEnabled by remember { mutableStateOf(SoundManager.sfxEnabled) }

    val context = LocalContext.current
    // Read once and kept across recompositions. A null versionName and any exception from the
    // package lookup both fall back to the dash.
    val version = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
                ?: "—"
        } catch (ignored: Exception) {
            "—"
        }
    }

    // Poll connectivity status every 3 seconds so the card stays live.
    var statusTick by remember { mutableStateOf(0) }
    // Keyed on statusTick, so each increment throws away the cached snapshot and calls check
    // again. For example, when the tick goes from 0 to 1 after the first 3000 ms, the check runs a
    // second time.
    val status = remember(statusTick) { NetworkRequirements.check(context) }
    // The Unit key starts this loop only once. Compose cancels it when the screen leaves
    // composition, and the cancellation takes effect at delay, which is the loop's only suspension
    // point.
    LaunchedEffect(Unit) {
        while (true) { delay(3000); statusTick++ }
    }

    GlassScaffold(title = stringResource(R.string.nav_about), onBack = onBack) {

        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.app_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.settings_description), color = Color.White.copy(alpha = .85f), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            // settings_version is a format string, and version fills its argument.
            Text(stringResource(R.string.settings_version, version), color = Color.White.copy(alpha = .6f), style = MaterialTheme.typography.bodySmall)
        }

        // The whole card is the tap target. It hands the link to the system as an ACTION_VIEW
        // intent, started from the composition's local context.
        GlassCard(modifier = Modifier.fillMaxWidth().clickable {
            context.startActivity(
                android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://repo.example/chess-app")
                )
            )
        }) {
            Text(
                text = "GitHub",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "https://repo.example/chess-app",
                color = Color.White.copy(alpha = .7f),
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = "MIT License",
                color = Color.White.copy(alpha = .7f),
                style = MaterialTheme.typography.bodySmall
            )
        }

        // ── Permissions card: shows live connectivity status.
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            // Remembered at this call site inside the card, so the expanded flag survives the
            // recompositions caused by the three-second refresh. It resets to collapsed when the
            // screen is composed again from scratch.
            var requirementsExpanded by remember { mutableStateOf(false) }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { requirementsExpanded = !requirementsExpanded },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.permissions_card_title), color = Color.White, style = MaterialTheme.typography.titleMedium)
                    // The summary line depends only on onlineBlocked, and it uses the same two
                    // colours that RequirementRow uses for failed and met items. The detailed rows
                    // below can therefore show individual crosses while this line gives the
                    // overall verdict.
                    Text(
                        stringResource(if (status.onlineBlocked) R.string.permissions_card_blocked else R.string.permissions_card_ok),
                        color = if (status.onlineBlocked) Color(0xFFFF6B6B) else Color(0xFF7BE495),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    if (requirementsExpanded) "▲" else "▼",
                    color = Color.White.copy(alpha = .8f),
                )
            }
            if (requirementsExpanded) {
                RequirementRow(status.permissionsGranted, stringResource(R.string.requirement_permissions))
                // Bluetooth counts as met only when it is both supported and switched on, so a
                // device without Bluetooth always shows a cross here.
                RequirementRow(status.bluetoothSupported && status.bluetoothOn, stringResource(R.string.requirement_bluetooth))
                RequirementRow(status.wifiConnected, stringResource(R.string.requirement_wifi))
                RequirementRow(status.notificationsGranted, stringResource(R.string.requirement_notifications))
                Text(
                    stringResource(R.string.permissions_card_hint),
                    color = Color.White.copy(alpha = .7f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Opens the system's app-details settings page for this package. The page is
                // addressed by a "package:" URI built from the package name, which is where the
                // user can grant the missing permissions.
                GlassOutlinedButton(
                    onClick = {
                        context.startActivity(
                            android.content.Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                android.net.Uri.parse("package:${context.packageName}")
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.permission_open_settings))
                }
            }
        }

        // ── Music & sounds ────────────────────────────────────────────────────
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            // The callback sets the local flag first, so the switch redraws, and then writes
            // through to SoundManager.
            SettingToggle(
                title = stringResource(R.string.settings_radio),
                subtitle = stringResource(R.string.settings_radio_subtitle),
                checked = musicEnabled,
                onCheckedChange = {
                    musicEnabled = it
                    SoundManager.musicEnabled = it
                }
            )
            // Collected whether or not music is enabled, because the subscription sits outside the
            // if below. While music is off, the state is simply not shown.
            val radioState by SoundManager.radioState.collectAsState()
            if (musicEnabled) {
                // Only CONNECTING and ERROR produce a status line. Every other state maps to null
                // and adds no text, so a working radio shows no extra line.
                val msg = when (radioState) {
                    RadioState.CONNECTING -> stringResource(R.string.settings_radio_connecting)
                    RadioState.ERROR      -> stringResource(R.string.settings_radio_error)
                    else -> null
                }
                if (msg != null) {
                    Text(
                        text = msg,
                        color = Color.White.copy(alpha = .6f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            // Same write-through pattern as the music switch, applied to sfxEnabled.
            SettingToggle(
                title = stringResource(R.string.settings_sfx),
                subtitle = stringResource(R.string.settings_sfx_subtitle),
                checked = sfxEnabled,
                onCheckedChange = {
                    sfxEnabled = it
                    SoundManager.sfxEnabled = it
                }
            )
        }
    }
}

/**
 * Draws one checklist line: a tick or a cross followed by its label, using the same pass and fail
 * colours as the card's summary line.
 */
@Composable
private fun RequirementRow(ok: Boolean, text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = if (ok) "✓" else "✗",
            color = if (ok) Color(0xFF7BE495) else Color(0xFFFF6B6B),
        )
        Text(
            text,
            color = Color.White.copy(alpha = .9f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * This row is stateless: the caller owns checked and must update it inside onCheckedChange, or the
 * switch will snap back to its old position. When subtitle is null, the second line of text is
 * left out.
 */
@Composable
private fun SettingToggle(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(
                title,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = Color.White.copy(alpha = .6f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The Switch only displays checked and reports taps. The colour overrides change how it
        // looks on and off, not how it behaves.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor   = Color.White,
                checkedTrackColor   = chessGreen,
                uncheckedThumbColor = Color.White.copy(alpha = .7f),
                uncheckedTrackColor = Color.White.copy(alpha = .15f),
            )
        )
    }
}
