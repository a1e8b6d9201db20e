/*
 * Drives the About screen of MainActivity under Robolectric, and every test first opens the About
 * entry from the menu. The tests check the version and link cards and the connectivity card
 * turning ready once permissions and Bluetooth are granted. They also check the radio and
 * sound-effect switches against SoundManager's state. Switches are picked by their index among
 * toggleable nodes: these tests use 0 for music and 1 for sound effects.
 */
package com.example.chessapp

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.chessapp.audio.RadioState
import com.example.chessapp.audio.SoundManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, because rule.activity exists only after the rule has launched MainActivity.
     */
    private val app get() = rule.activity.application

    @Before fun openAbout() {
        rule.onNodeWithText("О приложении").performClick()
    }

    /**
     * The index follows the order of toggleable nodes in the semantics tree.
     */
    private fun switch(index: Int) = rule.onAllNodes(isToggleable())[index]

    @Test fun aboutCardShowsManifestVersion() {
        rule.onNodeWithText("Версия 1.0").assertExists()
    }

    @Test fun linkCardOpensProjectUrl() {
        rule.onNodeWithText("GitHub", substring = true).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://repo.example/chess-app", intent.dataString)
    }

    @Test fun connectivityCardTurnsOkAndOpensAppSettings() {
        // Before any grant the card reports that online play is unavailable.
        rule.onNodeWithText("Игра по сети недоступна").assertExists()
        // These three are what meshPermissions asks for at SDK 33 and above, where
        // NEARBY_WIFI_DEVICES takes the place of location.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES
        )
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The card picks up the new status only after the compose clock advances a little over
        // three seconds.
        rule.mainClock.advanceTimeBy(3_100)
        rule.onNodeWithText("Всё готово для игры по сети").performClick()
        rule.onAllNodesWithText("✓").assertCountEquals(2)
        // Scrolling first brings the button into view inside the scrolling column before the
        // click.
        rule.onNodeWithText("Открыть настройки").performScrollTo().performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.example.chessapp", intent.dataString)
    }

    @Test fun radioConnectsPlaysAndStops() {
        // Registers the stream with ShadowMediaPlayer so that prepareAsync succeeds after a 500 ms
        // preparation delay; without this the stream fails, as the next test expects.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SoundManager.STREAM_URL), ShadowMediaPlayer.MediaInfo(0, 500))
        switch(0).performScrollTo().performClick()
        rule.onNodeWithText("Подключение…").assertExists()
        // Idling 600 ms on the main looper passes the 500 ms delay, so the prepared listener
        // starts playback and sets PLAYING.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        rule.onNodeWithText("Подключение…").assertDoesNotExist()
        assertEquals(RadioState.PLAYING, SoundManager.radioState.value)
        switch(0).performScrollTo().performClick()
        // Turning the switch off goes through stopRadio, which releases the player and resets the
        // state to OFF.
        assertEquals(RadioState.OFF, SoundManager.radioState.value)
    }

    @Test fun radioShowsErrorWhenStreamFails() {
        switch(0).performScrollTo().performClick()
        // No media info is registered here, so starting the radio ends in ERROR, which is shown as
        // the failure text.
        rule.onNodeWithText("Не удалось включить радио").assertExists()
    }

    @Test fun sfxFlagFlipsAndSurvivesRestart() {
        switch(1).performScrollTo().performClick()
        // init rereads the saved flag the way an app restart would, so a false here proves the
        // flip was written to preferences.
        SoundManager.init(app)
        assertFalse(SoundManager.sfxEnabled)
    }
}
