/*
 * Shows nearby mesh peers and the stored friends list, with a presence line for each friend and a
 * detail dialog that can open a chat. FriendsScreen reads the friends once from FriendsStore and
 * collects the mesh peer list and running flag as state. It bumps presenceTick every ten seconds
 * and on each refresh, so each row's cached presence is recomputed. A downward pull, gathered
 * through a nested scroll connection, restarts the mesh service and prunes stale peers. Tapping a
 * row stores the entry in selected, which shows FriendDetailDialog; formatDate renders the
 * last-played dates in both the rows and the dialog.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.mesh.MeshSource
import com.example.chessapp.presence.Presence
import com.example.chessapp.presence.PresenceState
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.panelFill
import com.example.chessapp.ui.theme.uiCornerRadius
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun FriendsScreen(
    onBack: () -> Unit,
    onOpenChat: (String, String) -> Unit
) {
    // Remembered with no keys, so the store is read once when the screen enters composition;
    // friends added while the screen is open appear only after it is composed again.
    val friendsList = remember { FriendsStore.list() }
    val context = LocalContext.current
    // One tracker per screen instance, kept across recompositions.
    val presenceTracker = remember { PresenceTracker(context) }
    // Carries no meaning as a number; it serves as a remember key below, so each increment makes
    // every friend's presence be looked up again.
    var presenceTick by remember { mutableStateOf(0) }
    val meshPeers by MeshRegistry.peers.collectAsState()
    val meshRunning by MeshRegistry.running.collectAsState()
    var refreshing by remember { mutableStateOf(false) }
    var pullOffset by remember { mutableStateOf(0f) }
    val scope = rememberCoroutineScope()

    // Restarts the mesh, prunes stale peers and bumps presenceTick, then keeps refreshing true for
    // 1.2 seconds before clearing the pull offset.
    fun triggerRefresh() {
        // This guard matters because onPostScroll calls triggerRefresh on every scroll event once
        // pullOffset is past 200, so without it a single drag would launch many restarts.
        if (refreshing) return
        refreshing = true
        scope.launch {
            MeshService.restart(context)
            MeshRegistry.pruneStale()
            presenceTick++
            delay(1200)
            // pullOffset is reset only after the delay, so scroll events during those 1.2 seconds
            // still see an offset above 200 but stop at the refreshing guard.
            refreshing = false
            pullOffset = 0f
        }
    }

    // Re-evaluate friends' presence every 10 seconds.
    LaunchedEffect(Unit) {
        // Runs until the screen leaves composition, when the LaunchedEffect scope is cancelled and
        // the delay throws to end the loop.
        while (true) {
            delay(10_000)
            presenceTick++
        }
    }
    // Null means no dialog; a non-null entry makes the dialog below appear.
    var selected by remember { mutableStateOf<FriendEntry?>(null) }

    // A downward pull at the top of the list adds up in pullOffset and refreshes past 200 px.
    val pull = remember {
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // A positive available.y is downward scroll the list did not consume, which
                // happens when it is already at the top. For example, three drags each leaving 80
                // px add up to 240, which passes the limit on the third.
                if (source == NestedScrollSource.UserInput && available.y > 0f) pullOffset += available.y
                // This is checked on every post-scroll call, even one that adds nothing, so the
                // refreshing guard in triggerRefresh is what stops repeat triggers.
                if (pullOffset > 200f) triggerRefresh()
                // Returning zero means the connection consumes nothing and only observes the
                // leftover scroll.
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                // Letting go before the limit discards the partial pull; during a refresh the
                // offset is left for triggerRefresh to clear after its delay.
                if (!refreshing) pullOffset = 0f
                return Velocity.Zero
            }
        }
    }

    // Attaching the connection to the scaffold lets it receive the scroll that its scrolling
    // content leaves over.
    GlassScaffold(title = stringResource(R.string.friends_title), onBack = onBack, modifier = Modifier.nestedScroll(pull)) {
        Text(
            text = stringResource(R.string.mesh_nearby_title),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
        // Shows one of three states: the mesh is off, the mesh is running but has found no peers,
        // or a card for each peer.
        if (!meshRunning) {
            Text(
                text = stringResource(R.string.mesh_off_hint),
                color = Color.White.copy(alpha = 0.70f),
                style = MaterialTheme.typography.bodySmall
            )
        } else if (meshPeers.isEmpty()) {
            Text(
                text = stringResource(R.string.mesh_searching),
                color = Color.White.copy(alpha = 0.70f),
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            meshPeers.forEach { peer ->
                GlassCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                ) {
                    Text(peer.name, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        text = stringResource(
                            if (peer.source == MeshSource.BLUETOOTH) R.string.mesh_via_bluetooth else R.string.mesh_via_wifi
                        ),
                        color = Color(0xFF7BE495),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        if (friendsList.isEmpty()) {
            Text(
                text = stringResource(R.string.friends_empty_title),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = stringResource(R.string.friends_empty_subtitle),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            friendsList.forEach { entry ->
                val presence = remember(entry.userId, presenceTick) {
                    presenceTracker.presenceOf(entry.userId)
                }
                FriendRow(entry, presence) { selected = entry }
            }
        }
    }

    // The dialog is composed outside the scaffold. Its chat action clears selected before
    // navigating, so the dialog is closed when onOpenChat runs.
    selected?.let { entry ->
        FriendDetailDialog(
            entry = entry,
            onDismiss = { selected = null },
            onOpenChat = {
                selected = null
                onOpenChat(entry.userId, entry.name)
            }
        )
    }
}

@Composable
private fun FriendRow(entry: FriendEntry, presence: Presence, onClick: () -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass(shape)
            .border(1.dp, panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AvatarCircle(base64 = entry.avatarBase64, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = entry.name,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = stringResource(
                    R.string.friends_elo_and_date,
                    entry.elo,
                    formatDate(entry.lastPlayedMs)
                ),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodySmall
            )
            // Because this when produces a value, it must cover every presence state, so adding a
            // state to PresenceState requires a new branch here. These labels are string literals
            // rather than resources.
            val (dotText, dotColor) = when (presence.state) {
                PresenceState.ONLINE -> "\uD83D\uDFE2 В сети" to Color(0xFF7BE495)
                PresenceState.RECENT -> "\uD83D\uDFE1 Недавно был в сети" to Color(0xFFFFD98F)
                // Here + binds tighter than to, so the whole concatenated string becomes the first
                // half of the pair and the dimmed white becomes the second.
                PresenceState.OFFLINE -> "\u26AA Последняя активность: " +
                    PresenceTracker.formatLastSeen(presence.lastSeenAt) to
                    Color.White.copy(alpha = 0.50f)
            }
            Text(dotText, color = dotColor, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun FriendDetailDialog(
    entry: FriendEntry,
    onDismiss: () -> Unit,
    onOpenChat: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .clip(shape)
                .border(1.dp, panelBorder, shape)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Decoding is keyed on the base64 string, so it runs again only when the
                // background changes. A null string, or a decode that returns null, falls back to
                // the plain panel fill.
                val bg = remember(entry.backgroundBase64) {
                    entry.backgroundBase64?.let { decodeChatImage(it) }
                }
                if (bg != null) {
                    Image(
                        bitmap = bg.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .background(panelFill)
                    )
                }
                // Box draws its children in order, so this 35% black layer sits over whichever
                // background was drawn and under the avatar drawn after it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .background(Color.Black.copy(alpha = 0.35f))
                )
                AvatarCircle(
                    base64 = entry.avatarBase64,
                    size = 84.dp,
                    modifier = Modifier.align(Alignment.Center)
                )
            }
            // The glass effect covers only this lower section. The header image is cut to the
            // rounded shape by the clip on the outer column.
            Column(
                modifier = Modifier
                    .glass(shape)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = entry.name,
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = stringResource(R.string.friends_elo_value, entry.elo),
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = stringResource(R.string.friends_last_played, formatDate(entry.lastPlayedMs)),
                    color = Color.White.copy(alpha = 0.60f),
                    style = MaterialTheme.typography.bodySmall
                )
                GlassOutlinedButton(
                    onClick = onOpenChat,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.friends_open_chat))
                }
            }
        }
    }
}

/**
 * Treats zero or negative millis as no recorded game and returns a dash, so formatDate(0) gives
 * "—". Any positive value is formatted as a short date in the device's default locale.
 */
private fun formatDate(millis: Long): String {
    if (millis <= 0L) return "—"
    return DateFormat.getDateInstance(DateFormat.SHORT).format(Date(millis))
}
