/*
 * Finds nearby copies of the app over Bluetooth and over DNS-SD on Wi-Fi, and publishes the
 * results in MeshRegistry's state flows. restart tears down any earlier listeners, checks which
 * radios are usable and starts one discovery per radio. Every hit goes through found, which
 * replaces that id's peer with a fresh timestamp and stores the time in PresenceTracker. running
 * is true while at least one discovery has started, and within this code only pruneStale drops
 * peers. The listener handles are kept in the object so that stop can undo them, using the
 * application context saved by an earlier restart.
 */
package com.example.chessapp.mesh

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import androidx.core.content.ContextCompat
import com.example.chessapp.network.NetworkRequirements
import com.example.chessapp.presence.PresenceTracker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

enum class MeshSource { BLUETOOTH, WIFI }

data class MeshPeer(val id: String, val name: String, val source: MeshSource, val lastSeen: Long)

object MeshRegistry {
    const val STALE_MS = 60_000L
    val peers = MutableStateFlow<List<MeshPeer>>(emptyList())
    val running = MutableStateFlow(false)

    /** Drops the peers not seen for [STALE_MS]. */
    fun pruneStale(now: Long = System.currentTimeMillis()) = peers.update { list -> list.filter { now - it.lastSeen < STALE_MS } }
}

/** Finds other copies of the app nearby: Bluetooth discovery and Wi-Fi service discovery (NSD). */
object MeshService {
    const val SERVICE_TYPE = "_chessapp._tcp"
    private const val PORT = 47123
    private var app: Context? = null
    private var receiver: BroadcastReceiver? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    private var registration: NsdManager.RegistrationListener? = null
    private var ownName: String? = null
    /**
     * These record which discoveries actually started; update folds them into
     * MeshRegistry.running.
     */
    private var bluetooth = false
    private var wifi = false

    /** Stops what runs, then starts discovery on each radio that is on. */
    fun restart(context: Context) {
        stop()
        val ctx = context.applicationContext.also { app = it }
        val status = NetworkRequirements.check(ctx)
        // && short-circuits, so nothing starts on a radio that is off or disconnected, and a start
        // that throws SecurityException counts as false.
        bluetooth = status.bluetoothOn && startBluetooth(ctx)
        wifi = status.wifiConnected && startWifi(ctx)
        update()
    }

    private fun stop() {
        // Before the first restart app is null and there is nothing to undo.
        val ctx = app ?: return
        // Each teardown step is wrapped on its own, so a failure in one step does not skip the
        // others.
        receiver?.let { runCatching { ctx.unregisterReceiver(it) } }
        runCatching { adapter(ctx)?.cancelDiscovery() }
        nsd(ctx).run {
            discovery?.let { runCatching { stopServiceDiscovery(it) } }
            registration?.let { runCatching { unregisterService(it) } }
        }
        receiver = null; discovery = null; registration = null
    }

    private fun startBluetooth(ctx: Context): Boolean = try {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // A device whose name is null or cannot be read is listed under its hardware
                // address, which is also its peer id.
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                found(c, device.address, runCatching { device.name }.getOrNull() ?: device.address, MeshSource.BLUETOOTH)
            }
        }
        ContextCompat.registerReceiver(ctx, r, IntentFilter(BluetoothDevice.ACTION_FOUND), ContextCompat.RECEIVER_EXPORTED)
        receiver = r
        // The function returns startDiscovery's result, so a refused start leaves bluetooth false
        // while the receiver stays registered until the next stop.
        adapter(ctx)!!.startDiscovery()
    } catch (e: SecurityException) {
        false
    }

    private fun startWifi(ctx: Context): Boolean = try {
        val reg = object : NsdManager.RegistrationListener {
            // The registered name can differ from the requested one, so the name reported here is
            // kept for recognising this device's own advert.
            override fun onServiceRegistered(info: NsdServiceInfo) { ownName = info.serviceName }
            override fun onRegistrationFailed(info: NsdServiceInfo, error: Int) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, error: Int) {}
        }
        val disc = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                // The service name serves as both id and display name, and an advert matching
                // ownName is this device and is skipped.
                if (info.serviceName != ownName) found(ctx, info.serviceName, info.serviceName, MeshSource.WIFI)
            }
            // A failed start clears wifi and republishes running, so the flag can drop after
            // restart has already returned.
            override fun onStartDiscoveryFailed(type: String, error: Int) { wifi = false; update() }
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onStopDiscoveryFailed(type: String, error: Int) {}
        }
        // Advertises under the device model name on the fixed port, with the same type that
        // discovery searches for.
        val self = NsdServiceInfo().apply { serviceName = Build.MODEL; serviceType = SERVICE_TYPE; port = PORT }
        val nsd = nsd(ctx)
        nsd.registerService(self, NsdManager.PROTOCOL_DNS_SD, reg)
        registration = reg
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, disc)
        discovery = disc
        true
    } catch (e: SecurityException) {
        false
    }

    private fun found(ctx: Context, id: String, name: String, source: MeshSource) {
        val now = System.currentTimeMillis()
        // Removing any entry with the same id before appending keeps ids unique and moves a
        // re-seen peer to the end with its new time.
        MeshRegistry.peers.update { list -> list.filter { it.id != id } + MeshPeer(id, name, source, now) }
        // The time is also persisted, so presence can fall back to it after the peer is pruned or
        // the app restarts.
        PresenceTracker(ctx).markSeen(id, now)
    }

    private fun update() {
        MeshRegistry.running.value = bluetooth || wifi
    }

    private fun adapter(ctx: Context) = ctx.getSystemService(BluetoothManager::class.java)?.adapter

    private fun nsd(ctx: Context) = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
}
