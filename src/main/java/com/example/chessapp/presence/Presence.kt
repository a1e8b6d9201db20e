/*
 * Turns a user id into an online, recent or offline state. An id in the live mesh peer list is
 * ONLINE, with that peer's time. Otherwise the last time stored by markSeen decides between RECENT
 * and OFFLINE. Every instance opens the same "presence" preferences, so separate instances share
 * their data.
 */
package com.example.chessapp.presence

import android.content.Context
import com.example.chessapp.mesh.MeshRegistry
import java.text.DateFormat
import java.util.Date

enum class PresenceState { ONLINE, RECENT, OFFLINE }

data class Presence(val state: PresenceState, val lastSeenAt: Long)

/** When each id was last seen on the mesh, kept in SharedPreferences across restarts. */
class PresenceTracker(context: Context) {
    private val prefs = context.getSharedPreferences("presence", Context.MODE_PRIVATE)

    fun markSeen(userId: String, at: Long) {
        prefs.edit().putLong(userId, at).apply()
    }

    fun presenceOf(userId: String, now: Long = System.currentTimeMillis()): Presence {
        MeshRegistry.peers.value.find { it.id == userId }?.let { return Presence(PresenceState.ONLINE, it.lastSeen) }
        val last = prefs.getLong(userId, 0L)
        // A stored 0 means the id was never seen. With RECENT_MS at 300,000, a last of 1,000,000
        // is RECENT at now 1,299,999 and OFFLINE from 1,300,000 on.
        val state = if (last > 0 && now - last < RECENT_MS) PresenceState.RECENT else PresenceState.OFFLINE
        return Presence(state, last)
    }

    companion object {
        const val RECENT_MS = 5 * 60_000L

        fun formatLastSeen(ms: Long): String =
            if (ms <= 0L) "никогда" else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))
    }
}
