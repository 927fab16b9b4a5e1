/*
 * Connects to the installer box over Bluetooth Low Energy and turns Android's callback-based GATT
 * API into suspending calls. connect scans for the box's advertised name, opens GATT, waits first
 * for the connection and then for service discovery, and finally subscribes to the status
 * characteristic, whose notifications are fed into wifiStatus. Before each request a
 * CompletableDeferred is stored in a pending field, and the shared callback completes it when the
 * reply arrives. When the link is lost, all waiting requests fail at once. connect must run before
 * read or write, and close releases the GATT handle.
 */
package fr.alvoro.installer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import fr.alvoro.core.InstallProtocol
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lint's permission check is silenced for the whole class, so the Bluetooth runtime permissions
 * must already be granted before connect is called.
 */
@SuppressLint("MissingPermission")
class AndroidBoxLink(private val context: Context) : BoxLink {

  /**
   * The adapter is null on a device without Bluetooth; connect turns that case into the same error
   * as Bluetooth being switched off.
   */
  private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE)
      as BluetoothManager).adapter
  private var gatt: BluetoothGatt? = null

  // Sérialise les lectures et écritures GATT : chaque requête garde le verrou jusqu'à sa confirmation.
  private val operations = Mutex()
  /**
   * Each of these is replaced just before its request and completed by the matching callback
   * method.
   */
  private var pendingRead: CompletableDeferred<ByteArray>? = null
  private var pendingWrite: CompletableDeferred<Unit>? = null
  private var pendingDescriptor: CompletableDeferred<Unit>? = null
  /**
   * connect creates connected and services fresh each time, so a deferred completed by an earlier
   * attempt is never awaited again.
   */
  private var connected: CompletableDeferred<Unit>? = null
  private var services: CompletableDeferred<Unit>? = null

  /**
   * The extra buffer lets tryEmit succeed from the callback thread without suspending while up to
   * 8 values wait for slow collectors. With no collectors, values are dropped.
   */
  private val _wifiStatus = MutableSharedFlow<ByteArray>(extraBufferCapacity = 8)
  override val wifiStatus: SharedFlow<ByteArray> = _wifiStatus.asSharedFlow()

  private val callback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
      // Only a connected state with a success status counts. Any other change, including a clean
      // disconnect, fails every waiter with the same cause.
      if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
        connected?.complete(Unit)
      } else {
        val cause = BoxLinkException("Liaison Bluetooth perdue (code $status)")
        connected?.completeExceptionally(cause)
        services?.completeExceptionally(cause)
        pendingRead?.completeExceptionally(cause); pendingWrite?.completeExceptionally(cause)
        pendingDescriptor?.completeExceptionally(cause)
      }
    }

    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
      if (status == BluetoothGatt.GATT_SUCCESS) services?.complete(Unit)
      else services?.completeExceptionally(BoxLinkException("Services du boîtier introuvables (code $status)"))
    }

    override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
      // A null value becomes an empty array, so read never returns null.
      if (status == BluetoothGatt.GATT_SUCCESS) pendingRead?.complete(c.value ?: ByteArray(0))
      else pendingRead?.completeExceptionally(BoxLinkException("Lecture refusée par le boîtier (code $status)"))
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
      if (status == BluetoothGatt.GATT_SUCCESS) pendingWrite?.complete(Unit)
      else pendingWrite?.completeExceptionally(
        BoxLinkException("Écriture refusée par le boîtier (code $status) : configuration fermée ?"),
      )
    }

    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
      if (status == BluetoothGatt.GATT_SUCCESS) pendingDescriptor?.complete(Unit)
      else pendingDescriptor?.completeExceptionally(BoxLinkException("Abonnement refusé (code $status)"))
    }

    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
      // Only notifications from the characteristic that subscribe enables reach wifiStatus; all
      // other notifications are ignored.
      if (c.uuid == UUID.fromString(InstallProtocol.WIFI_STATUS)) {
        _wifiStatus.tryEmit(c.value ?: ByteArray(0))
      }
    }
  }

  override suspend fun connect(labelId: String) {
    val bluetooth = adapter?.takeIf { it.isEnabled }
      ?: throw BoxLinkException("Le Bluetooth est éteint : allume-le puis réessaie")
    val device = findDevice(bluetooth, InstallProtocol.advertisedName(labelId))

    // The deferreds exist before connectGatt, so callbacks that fire early still find something to
    // complete.
    connected = CompletableDeferred()
    services = CompletableDeferred()
    gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    // On expiry this throws TimeoutCancellationException, not BoxLinkException.
    withTimeout(CONNECT_TIMEOUT_MS) { connected!!.await() }
    gatt!!.requestMtu(MTU)
    // A false result means the discovery request could not start. Otherwise the outcome arrives in
    // onServicesDiscovered.
    if (!gatt!!.discoverServices()) throw BoxLinkException("Impossible de lire les services du boîtier")
    withTimeout(CONNECT_TIMEOUT_MS) { services!!.await() }
    subscribe()
  }

  /**
   * Cherche le boîtier par son nom exact ; le premier résultat du filtre de scan est retenu.
   */
  private suspend fun findDevice(bluetooth: BluetoothAdapter, name: String): BluetoothDevice {
    val scanner = bluetooth.bluetoothLeScanner
      ?: throw BoxLinkException("Bluetooth indisponible sur cet appareil")
    val found = CompletableDeferred<BluetoothDevice>()
    val scan = object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) {
        // The first match completes the deferred. Later results call complete on an already
        // completed deferred, which returns false and changes nothing.
        found.complete(result.device)
      }
      override fun onScanFailed(errorCode: Int) {
        found.completeExceptionally(BoxLinkException("Recherche Bluetooth impossible (code $errorCode)"))
      }
    }
    scanner.startScan(
      listOf(ScanFilter.Builder().setDeviceName(name).build()),
      ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
      scan,
    )
    try {
      // A timeout becomes a readable BoxLinkException. The finally block stops the scan on every
      // path, including cancellation.
      return withTimeout(SCAN_TIMEOUT_MS) { found.await() }
    } catch (e: TimeoutCancellationException) {
      throw BoxLinkException(
        "Boîtier $name introuvable : est-il allumé, à portée, et pas déjà attribué ?",
      )
    } finally {
      scanner.stopScan(scan)
    }
  }

  /** Active les notifications d'état du boîtier ; un échec de l'abonnement est ignoré. */
  private suspend fun subscribe() {
    val c = characteristic(InstallProtocol.WIFI_STATUS)
    gatt!!.setCharacteristicNotification(c, true)
    // Without the descriptor, notifications are enabled only on the phone side and subscribe
    // returns quietly.
    val d = c.getDescriptor(UUID.fromString(CCCD)) ?: return
    @Suppress("DEPRECATION")
    d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    pendingDescriptor = CompletableDeferred()
    // runCatching swallows both refusal and timeout, and a false from writeDescriptor skips the
    // wait entirely, so connect never fails here.
    if (gatt!!.writeDescriptor(d)) runCatching { withTimeout(OPERATION_TIMEOUT_MS) { pendingDescriptor!!.await() } }
  }

  /**
   * Every characteristic is looked up in a single service. A missing gatt, service or
   * characteristic all raise the same error.
   */
  private fun characteristic(uuid: String): BluetoothGattCharacteristic =
    gatt?.getService(UUID.fromString(InstallProtocol.SERVICE))?.getCharacteristic(UUID.fromString(uuid))
      ?: throw BoxLinkException("Le boîtier ne propose pas cette fonction (version trop ancienne ?)")

  /**
   * The lock is held across the await, so a second read cannot replace pendingRead before the
   * first reply arrives. An exception thrown inside withLock still releases the lock.
   */
  override suspend fun read(uuid: String): ByteArray = operations.withLock {
    pendingRead = CompletableDeferred()
    if (gatt?.readCharacteristic(characteristic(uuid)) != true) throw BoxLinkException("Lecture impossible")
    withTimeout(OPERATION_TIMEOUT_MS) { pendingRead!!.await() }
  }

  /**
   * WRITE_TYPE_DEFAULT requests an acknowledged write, and that acknowledgement is what triggers
   * onCharacteristicWrite. The wait here is 45 s, against 10 s for reads.
   */
  override suspend fun write(uuid: String, value: ByteArray) = operations.withLock {
    val c = characteristic(uuid)
    c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    @Suppress("DEPRECATION")
    c.value = value
    pendingWrite = CompletableDeferred()
    if (gatt?.writeCharacteristic(c) != true) throw BoxLinkException("Écriture impossible")
    withTimeout(WIFI_TIMEOUT_MS) { pendingWrite!!.await() }
  }

  /**
   * After close, read and write throw from characteristic because gatt is null, until connect
   * assigns a new handle.
   */
  override fun close() {
    gatt?.close()
    gatt = null
  }

  /**
   * All timeouts are in milliseconds.
   */
  private companion object {
    const val CONNECT_TIMEOUT_MS = 15_000L
    const val SCAN_TIMEOUT_MS = 20_000L
    const val OPERATION_TIMEOUT_MS = 10_000L
    const val WIFI_TIMEOUT_MS = 45_000L
    const val MTU = 512
    const val CCCD = "00002902-0000-1000-8000-00805f9b34fb"
  }
}
