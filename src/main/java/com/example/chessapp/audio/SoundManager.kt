/*
 * Plays an internet radio stream and holds the music and sound-effect switches, saving both to the
 * "sound" preferences. Setting musicEnabled writes the flag and then starts or stops the single
 * MediaPlayer. init must run first, because until then prefs is null and the setters save nothing.
 * The player moves radioState from OFF to CONNECTING, then to PLAYING once prepared or to ERROR on
 * failure, and stopRadio always returns it to OFF.
 */
package com.example.chessapp.audio

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class RadioState { OFF, CONNECTING, PLAYING, ERROR }

/** The music radio and the sound-effects flag, both kept in SharedPreferences. */
object SoundManager {
    const val STREAM_URL = "https://radio.example/chess.mp3"
    private var prefs: SharedPreferences? = null
    private var player: MediaPlayer? = null
    private val state = MutableStateFlow(RadioState.OFF)
    val radioState: StateFlow<RadioState> = state

    var musicEnabled = false
        set(value) {
            field = value
            prefs?.edit()?.putBoolean("music", value)?.apply()
            // The null check keeps a second true from opening another player over one that is
            // already connecting or playing.
            if (!value) stopRadio() else if (player == null) startRadio()
        }

    var sfxEnabled = true
        set(value) {
            field = value
            prefs?.edit()?.putBoolean("sfx", value)?.apply()
        }

    /** Reads the saved flags; a saved musicEnabled starts the radio. */
    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences("sound", Context.MODE_PRIVATE)
        prefs = p
        // Assigning through the setters writes the same values back to prefs, and a saved true for
        // music starts the radio right here.
        sfxEnabled = p.getBoolean("sfx", true)
        musicEnabled = p.getBoolean("music", false)
    }

    private fun startRadio() {
        state.value = RadioState.CONNECTING
        val p = MediaPlayer().also { player = it }
        try {
            p.setOnPreparedListener { it.start(); state.value = RadioState.PLAYING }
            // Returning true marks the error as handled; stopRadio releases the player and sets
            // OFF first, so ERROR is the state observers see last.
            p.setOnErrorListener { _, _, _ -> stopRadio(); state.value = RadioState.ERROR; true }
            p.setDataSource(STREAM_URL)
            p.prepareAsync()
        } catch (e: Exception) {
            stopRadio()
            state.value = RadioState.ERROR
        }
    }

    private fun stopRadio() {
        player?.release()
        player = null
        state.value = RadioState.OFF
    }
}
