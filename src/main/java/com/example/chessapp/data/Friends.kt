/*
 * Reads the saved friends list from a JSON file in app storage. init only fixes the file path and
 * must come before list. list rereads the whole file on every call and returns an empty list when
 * the file is missing. userId and name are required, since getString throws without them; a
 * missing elo or lastPlayedMs reads as 0, and the image fields become null when absent or JSON
 * null.
 */
package com.example.chessapp.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

data class FriendEntry(
    val userId: String,
    val name: String,
    val elo: Int,
    val lastPlayedMs: Long,
    val avatarBase64: String? = null,
    val backgroundBase64: String? = null
)

/** The saved friends: a JSON array of [FriendEntry] objects in files/friends.json. */
object FriendsStore {
    private lateinit var file: File

    fun init(context: Context) {
        file = File(context.filesDir, "friends.json")
    }

    fun list(): List<FriendEntry> {
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            FriendEntry(
                o.getString("userId"), o.getString("name"), o.optInt("elo"), o.optLong("lastPlayedMs"),
                o.text("avatarBase64"), o.text("backgroundBase64")
            )
        }
    }

    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)
}
