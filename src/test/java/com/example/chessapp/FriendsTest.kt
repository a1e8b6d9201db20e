/*
 * Exercises the Friends screen and the data behind it under Robolectric, using shadows for
 * Bluetooth, connectivity, NSD and toasts. Most tests seed state first (the friends file,
 * MeshRegistry peers, presence times, the adapter's enabled flag), then launch MainActivity and
 * open the Friends entry, since onCreate is where the stores and discovery start. The singleton
 * objects persist between tests, so reset clears the peers and turns Bluetooth off before each
 * test. Two tests call PresenceTracker and pruneStale directly with fixed clocks.
 */
package com.example.chessapp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.mesh.MeshPeer
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.mesh.MeshSource
import com.example.chessapp.presence.PresenceState
import com.example.chessapp.presence.PresenceTracker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** The Friends screen from MainActivity: saved friends, presence, nearby players, refresh, dialog. */
@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    /**
     * An empty rule attaches to whichever activity is launched later, so each test can seed data
     * before MainActivity starts.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Anna's avatar text is not base64, so her row has to render with the fallback circle; Boris
     * has a play time and a JSON null avatar.
     */
    private val twoFriends = """[
        {"userId":"a","name":"Anna","elo":1510,"lastPlayedMs":0,"avatarBase64":"%%not base64%%"},
        {"userId":"b","name":"Boris","elo":1320,"lastPlayedMs":1700000000000,"avatarBase64":null}]"""

    @Before fun reset() {
        // MeshRegistry is an object that outlives a single test, so peers left by one test would
        // show up in the next.
        MeshRegistry.peers.value = emptyList()
        // With Bluetooth off, launches start no Bluetooth discovery unless a test turns it on.
        shadowOf(adapter).setEnabled(false)
    }

    private fun openFriends(json: String? = null) {
        // The file is written before launch, so the store already holds it when the screen first
        // reads the list.
        json?.let { File(app.filesDir, "friends.json").writeText(it) }
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Друзья").performClick()
    }

    @Test fun savedFriendsShowWithEloAndDate() {
        openFriends(twoFriends)
        rule.onNodeWithText("Anna").assertExists()
        // A zero lastPlayedMs shows as a dash; for Boris only the Elo prefix is checked, and the
        // date text is left unchecked.
        rule.onNodeWithText("Эло 1510 · —").assertExists()
        rule.onNodeWithText("Эло 1320", substring = true).assertExists()
        rule.onNodeWithText("Друзей пока нет").assertDoesNotExist()
    }

    @Test fun emptyStoreShowsEmptyTextsAndMeshOffHint() {
        openFriends()
        rule.onNodeWithText("Друзей пока нет").assertExists()
        rule.onNodeWithText("Сыгранные партии добавят друзей").assertExists()
        // With Bluetooth off and no Wi-Fi, no discovery starts and running stays false, which the
        // screen reports as a hint.
        rule.onNodeWithText("Поиск выключен", substring = true).assertExists()
    }

    @Test fun rowsShowOnlineRecentAndOffline() {
        // Anna is a live peer and so is ONLINE. Boris was seen 60 s ago, inside the five-minute
        // RECENT_MS window. Vera has no stored time and reads OFFLINE with the never text.
        val now = System.currentTimeMillis()
        MeshRegistry.peers.value = listOf(MeshPeer("a", "Anna", MeshSource.WIFI, now))
        PresenceTracker(app).markSeen("b", now - 60_000)
        // Replacing the closing bracket appends a third object; the JSON holds no other ].
        openFriends(twoFriends.replace("]", ",{\"userId\":\"c\",\"name\":\"Vera\",\"elo\":1200,\"lastPlayedMs\":0}]"))
        rule.onNodeWithText("В сети", substring = true).assertExists()
        rule.onNodeWithText("Недавно был в сети", substring = true).assertExists()
        rule.onNodeWithText("Последняя активность: никогда", substring = true).assertExists()
    }

    @Test fun presenceTurnsRecentThenOfflineWithLastSeen() {
        val tracker = PresenceTracker(app)
        val seen = 1_000_000L
        tracker.markSeen("b", seen)
        // One millisecond inside the window gives RECENT and exactly RECENT_MS later gives
        // OFFLINE, matching the strict < in presenceOf, while the stored time is still reported.
        assertEquals(PresenceState.RECENT, tracker.presenceOf("b", seen + PresenceTracker.RECENT_MS - 1).state)
        val later = tracker.presenceOf("b", seen + PresenceTracker.RECENT_MS)
        assertEquals(PresenceState.OFFLINE, later.state)
        assertEquals(seen, later.lastSeenAt)
        // An id that was never marked reads 0 from prefs, which fails the last > 0 test for any
        // current time.
        assertEquals(PresenceState.OFFLINE, tracker.presenceOf("never").state)
    }

    @Test fun dialogShowsFriendAndOpenChatHandsItOn() {
        openFriends(twoFriends)
        // Clicking a row opens a dialog with the friend's Elo. The chat button closes it and calls
        // onOpenChat, which MainActivity turns into a toast naming the friend.
        rule.onNodeWithText("Boris").performClick()
        rule.onNodeWithText("Эло: 1320").assertExists()
        rule.onNodeWithText("Открыть чат").performClick()
        rule.onNodeWithText("Эло: 1320").assertDoesNotExist()
        assertEquals("Чат: Boris", ShadowToast.getTextOfLatestToast())
    }

    @Test fun searchingThenBluetoothAndWifiPeers() {
        // Bluetooth on plus a Wi-Fi transport on the active network make restart start both
        // discoveries, so the screen shows its searching text.
        shadowOf(adapter).setEnabled(true)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        openFriends()
        rule.onNodeWithText("Ищем игроков рядом…").assertExists()

        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("Boris")
        // The broadcast reaches MeshService's ACTION_FOUND receiver, which adds Boris keyed by the
        // device address.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        val nsd = app.getSystemService(NsdManager::class.java)
        // Calls the listener that MeshService registered for SERVICE_TYPE directly, as if the
        // system had found a service named Vera; that name differs from ownName, so it is kept.
        shadowOf(nsd).getDiscoveryListeners(MeshService.SERVICE_TYPE)!!.forEach {
            it.onServiceFound(NsdServiceInfo().apply { serviceName = "Vera"; serviceType = MeshService.SERVICE_TYPE })
        }
        // Each peer's row also names the radio it was found on.
        rule.onNodeWithText("Boris").assertExists()
        rule.onNodeWithText("через Bluetooth").assertExists()
        rule.onNodeWithText("Vera").assertExists()
        rule.onNodeWithText("через Wi-Fi").assertExists()
    }

    @Test fun pullDownRestartsDiscoveryAndDropsStalePeer() {
        shadowOf(adapter).setEnabled(true)
        // One millisecond past STALE_MS, so pruneStale has to drop Oleg.
        val old = System.currentTimeMillis() - MeshRegistry.STALE_MS - 1
        MeshRegistry.peers.value = listOf(MeshPeer("old", "Oleg", MeshSource.BLUETOOTH, old))
        openFriends()
        rule.onNodeWithText("Oleg").assertExists()
        // Discovery is cancelled by hand, so the isDiscovering check below can pass only if the
        // pull restarted it.
        adapter.cancelDiscovery()
        // Swiping down on the section header triggers the screen's refresh, and the assertions
        // below require it to prune stale peers and restart discovery.
        rule.onNodeWithText("Игроки рядом").performTouchInput { swipeDown(startY = centerY, endY = centerY + 400f) }
        rule.onNodeWithText("Oleg").assertDoesNotExist()
        assertTrue(adapter.isDiscovering)
    }

    @Test fun pruneStaleKeepsOnlyRecentPeers() {
        val now = 10_000_000L
        // At the boundary, a peer exactly STALE_MS old is dropped by the strict < and one a
        // millisecond younger is kept.
        val fresh = MeshPeer("new", "Nina", MeshSource.WIFI, now - MeshRegistry.STALE_MS + 1)
        MeshRegistry.peers.value = listOf(MeshPeer("old", "Oleg", MeshSource.WIFI, now - MeshRegistry.STALE_MS), fresh)
        MeshRegistry.pruneStale(now)
        assertEquals(listOf(fresh), MeshRegistry.peers.value)
    }
}
