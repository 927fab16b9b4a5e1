/*
 * Stands in for the home box's Bluetooth LE side: the installation service that
 * installer/AndroidBoxLink talks to (core/InstallProtocol), played on Robolectric's Bluetooth
 * shadows so that android.bluetooth code runs unchanged. The box advertises "HAA-<label>"; on a GATT
 * connection it offers the service a4c20000-… whose characteristics 0001-0008 answer one JSON text
 * each, computed from the box's state: the Wi-Fi networks it hears, the network it is on, its last
 * join, and the server stand-in (diagnostic, Wi-Fi change authorization). A successful join puts
 * the HTTP box on line for the server. The phone side (Bluetooth permissions granted) is the
 * caller's; install turns the phone's Bluetooth on. The device's own controls are here too: its
 * reset button (the server then holds the box in quarantine) and its power plug (unplugged, the
 * box is off line; plugged back, it joins again the Wi-Fi it was on).
 */
package fr.alvoro.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

object BoxRadio {
    /** A Wi-Fi network the box hears: signal in percent, password null for an open network. */
    class Network(val ssid: String, val signal: Int, val password: String?)

    /** The networks around the box: the house's, a neighbour's, an open one. */
    val air = listOf(
        Network("Maison-Martin", 82, "Soleil-2026"),
        Network("Livebox-7A31", 47, "voisin-7a31"),
        Network("Cafe-Invite", 23, null),
    )

    private val boxes = HashMap<String, Box>()

    /** Presses the reset button of the box of [labelId] by hand. */
    fun pressReset(labelId: String) = boxes.getValue(labelId).server.boxReset(labelId)

    /** Pulls the power plug of the box of [labelId] ([plugged] false) or plugs it back. */
    fun plug(labelId: String, plugged: Boolean) {
        val box = boxes.getValue(labelId)
        box.server.setBoxPowered(labelId, plugged)
        if (plugged && box.network != null) box.server.setBoxOnline(labelId, true)
    }

    /**
     * Puts the box of [labelId] within the phone's Bluetooth range. [online]: the box is already on
     * the house's Wi-Fi (as the seed says of it). Call inside the Robolectric run, once a box.
     */
    fun install(server: StubServer, labelId: String, online: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
        val box = Box(server, labelId, if (online) air.first { it.password != null }.ssid else null).also { boxes[labelId] = it }
        val name = "HAA-$labelId"
        val device = adapter.getRemoteDevice("02:48:41:" + "%06X".format(labelId.hashCode() and 0xFFFFFF).chunked(2).joinToString(":"))
        Shadow.extract<ShadowBluetoothDevice>(device).apply {
            setName(name)
            setGattConnectionInterceptor { gatt -> box.connect(gatt) }
        }
        // Advertising data: one "complete local name" field.
        val record = ScanRecord.parseFromBytes(byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray())
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
            .addScanResult(ScanResult(device, record, -55, SystemClock.elapsedRealtimeNanos()))
    }

    private fun uuid(n: Int) = UUID.fromString("a4c2000$n-6f0e-4c1b-9d52-4841415f0001")
    private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    @Suppress("DEPRECATION")
    private class Box(val server: StubServer, val labelId: String, var network: String?) {
        val service = BluetoothGattService(uuid(0), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val links = ArrayList<Link>()
        var status: JSONObject = if (network != null) connected(network!!) else JSONObject().put("state", "disconnected")
        var nonce: String? = null
        /** A Wi-Fi change signed by the server opens the configuration until the next join. */
        var authorized = false
        var clockOffset = 0L

        init {
            val read = BluetoothGattCharacteristic.PROPERTY_READ to BluetoothGattCharacteristic.PERMISSION_READ
            val write = BluetoothGattCharacteristic.PROPERTY_WRITE to BluetoothGattCharacteristic.PERMISSION_WRITE
            listOf(1 to read, 2 to read, 3 to write, 4 to read, 5 to read, 6 to read, 7 to write, 8 to write).forEach { (n, p) ->
                val notify = if (n == 4) BluetoothGattCharacteristic.PROPERTY_NOTIFY else 0
                val c = BluetoothGattCharacteristic(uuid(n), p.first or notify, p.second)
                c.value = ByteArray(0)
                if (n == 4) c.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                service.addCharacteristic(c)
            }
        }

        val configurable get() = network == null || authorized

        fun connect(gatt: BluetoothGatt) {
            val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
            links.removeAll { Shadow.extract<ShadowBluetoothGatt>(it.gatt).isClosed }
            val link = Link(this, gatt, shadow.gattCallback).also { links += it }
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(service.getCharacteristic(uuid(4)))
            shadow.gattCallback = link
            shadow.notifyConnection(gatt.device.address)
        }

        fun read(n: Int): Any = when (n) {
            1 -> JSONObject().put("labelId", labelId).put("configurable", configurable)
                // The server signs a change only for a box of a household.
                .put("reconfigurable", server.boxDiagnostic(labelId).getJSONArray("checks").length() > 0)
                .put("ssid", network ?: JSONObject.NULL).put("time", System.currentTimeMillis() + clockOffset)
            2 -> JSONArray(air.map { JSONObject().put("ssid", it.ssid).put("signal", it.signal).put("secured", it.password != null) })
            4 -> status
            5 -> server.boxDiagnostic(labelId)
            else -> JSONObject().put("nonce", ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }.also { nonce = it })
        }

        /** Answers a write with its GATT status; a join holds the answer until its outcome is known. */
        fun write(n: Int, value: ByteArray): Int {
            val json = runCatching { JSONObject(String(value, Charsets.UTF_8)) }.getOrNull() ?: return BluetoothGatt.GATT_FAILURE
            when (n) {
                3 -> {
                    if (!configurable) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED
                    join(json.optString("ssid"), if (json.isNull("password")) null else json.optString("password"))
                }
                7 -> {
                    val asked = nonce
                    if (asked == null || !server.wifiAuthorized(labelId, asked, json.optString("authorization"))) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED
                    authorized = true
                    nonce = null
                }
                8 -> clockOffset = (json.optLong("epochMs", -1).takeIf { it >= 0 } ?: return BluetoothGatt.GATT_FAILURE) - System.currentTimeMillis()
            }
            return BluetoothGatt.GATT_SUCCESS
        }

        private fun join(ssid: String, password: String?) {
            report(JSONObject().put("state", "connecting").put("ssid", ssid))
            val net = air.firstOrNull { it.ssid == ssid }
            report(when {
                net == null -> failed(ssid, "not_found", 53)
                net.password != null && password == null -> failed(ssid, "wrong_password", 7)
                net.password != null && net.password != password -> failed(ssid, "wrong_password", 8)
                else -> {
                    network = ssid
                    authorized = false
                    server.setBoxOnline(labelId, true)
                    connected(ssid)
                }
            })
        }

        private fun report(json: JSONObject) {
            status = json
            val bytes = json.toString().toByteArray()
            val c = service.getCharacteristic(uuid(4))
            links.filter { it.notifying && !Shadow.extract<ShadowBluetoothGatt>(it.gatt).isClosed }.forEach {
                c.value = bytes
                it.app.onCharacteristicChanged(it.gatt, c, bytes)
            }
        }

        // The box's HTTP stand-in answers on loopback.
        fun connected(ssid: String) = JSONObject().put("state", "connected").put("ssid", ssid).put("ip", "127.0.0.1")

        fun failed(ssid: String, reason: String, nm: Int) =
            JSONObject().put("state", "failed").put("ssid", ssid).put("reason", reason).put("nmReason", nm)
    }

    /** One GATT connection, box side: passes the phone's callbacks through, answering reads and writes. */
    @Suppress("DEPRECATION")
    private class Link(val box: Box, val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        var notifying = false

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            notifying = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            app.onDescriptorWrite(g, d, status)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            val answer = box.read(c.uuid.toString()[7].digitToInt()).toString().toByteArray()
            c.value = answer
            app.onCharacteristicRead(g, c, answer, status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            app.onCharacteristicWrite(g, c, box.write(c.uuid.toString()[7].digitToInt(), c.value))
    }
}
