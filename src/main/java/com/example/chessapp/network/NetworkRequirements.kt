/*
 * Takes a live snapshot of what mesh play depends on: runtime permissions, the Bluetooth adapter,
 * a Wi-Fi transport on the active network and notification permission. check queries Android
 * afresh on every call and returns the results in Status, whose onlineBlocked combines them.
 * MeshService uses bluetoothOn and wifiConnected to decide which discoveries to start.
 */
package com.example.chessapp.network

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.ContextCompat

/** What online play needs, read live from Android on each [check]. */
object NetworkRequirements {
    data class Status(
        val permissionsGranted: Boolean,
        val bluetoothSupported: Boolean,
        val bluetoothOn: Boolean,
        val wifiConnected: Boolean,
        val notificationsGranted: Boolean
    ) {
        /**
         * Play is blocked unless every mesh permission is granted and at least one of Bluetooth or
         * Wi-Fi is up; for example, full permissions with only Wi-Fi connected gives false.
         * bluetoothSupported and notificationsGranted do not affect it.
         */
        val onlineBlocked get() = !permissionsGranted || !(bluetoothOn || wifiConnected)
    }

    /** The runtime permissions the manifest asks for the mesh, at the running SDK level. */
    private fun meshPermissions(): List<String> {
        val bluetooth = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // SDK 31 added the Bluetooth scan and connect permissions, and from SDK 33
        // NEARBY_WIFI_DEVICES takes the place of location; below 31 only fine location is needed.
        return when {
            Build.VERSION.SDK_INT >= 33 -> bluetooth + Manifest.permission.NEARBY_WIFI_DEVICES
            Build.VERSION.SDK_INT >= 31 -> bluetooth + Manifest.permission.ACCESS_FINE_LOCATION
            else -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    fun check(context: Context): Status {
        fun granted(p: String) = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return Status(
            permissionsGranted = meshPermissions().all(::granted),
            bluetoothSupported = adapter != null,
            bluetoothOn = adapter?.isEnabled == true,
            wifiConnected = cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
            notificationsGranted = Build.VERSION.SDK_INT < 33 || granted(Manifest.permission.POST_NOTIFICATIONS)
        )
    }
}
