package com.alvotro.tablet

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import android.os.SystemClock
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.alvotro.tablet.data.repository.getDataStore
import com.alvotro.tablet.data.repository.getProfileDataStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Moves the main looper's clock on, running the delayed work that falls due. */
fun advance(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/**
 * One server on 127.0.0.1 that plays both the admin server (under /server/) and the gym server,
 * answering each "METHOD /path" from [on]; anything else is a 404. Before each test it empties the
 * app's stores and points the admin URL setting at itself.
 */
class FakeServers : ExternalResource() {
    private val server = MockWebServer()
    private val routes = ConcurrentHashMap<String, MockResponse>()
    val requests = LinkedBlockingQueue<RecordedRequest>()

    val gymUrl get() = "http://127.0.0.1:${server.port}/"
    val adminUrl get() = "${gymUrl}server/"

    fun on(method: String, path: String, body: String, code: Int = 200) {
        routes["$method $path"] = MockResponse().setResponseCode(code).setBody(body)
    }

    /** The requests made so far to [path], in order, leaving the others queued. */
    fun requestsTo(path: String): List<RecordedRequest> = requests.filter { it.requestUrl!!.encodedPath == path }

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return routes["${request.method} ${request.requestUrl!!.encodedPath}"]
                    ?: MockResponse().setResponseCode(404).setBody("{\"error\":\"not found\"}")
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("alvotro.adminUrl", adminUrl)
        // The view model factory is a static singleton that would keep the first test's Application.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        runBlocking {
            getDataStore(app).edit { it.clear() }
            app.getProfileDataStore().edit { it.clear() }
        }
    }

    override fun after() {
        server.shutdown()
        System.clearProperty("alvotro.adminUrl")
    }

    /** Answers the admin server for this device with a server-mode setup and the gym server's login. */
    fun serveServerSetup(androidId: String = "unknown", sensor: String = "HRM-0001") {
        on("GET", "/server/1/$androidId", """{"localUrl":"$gymUrl","screenName":"Bike 1","settings":{"adminUrl":"$adminUrl",
            "refreshPeriod":"day","devicePassword":"pw1","screenId":"s1","bluetoothDevice":"$sensor","pin":"1234",
            "gymId":"1","isLocalMode":false}}""")
        on("POST", "/api/auth/login", """{"token":"t0k","screenId":"s1","equipmentName":"Bike 1"}""")
    }
}

/**
 * Plays a heart-rate strap through Robolectric's Bluetooth shadows: the adapter, the scan results
 * the app's scan receives, the GATT link with the Heart Rate service, and its notifications.
 */
object Strap {
    private val HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
    private val HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val characteristics = mutableMapOf<String, BluetoothGattCharacteristic>()

    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    fun power(on: Boolean = true, granted: Boolean = true) {
        shadowOf(adapter).setEnabled(on)
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
    }

    /** Delivers an advertisement of a named strap to every running scan. */
    fun advertise(name: String, address: String) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        val bytes = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, (name.length + 1).toByte(), 0x09) + name.toByteArray()
        val record = ReflectionHelpers.callStaticMethod<ScanRecord>(
            ScanRecord::class.java, "parseFromBytes", ReflectionHelpers.ClassParameter.from(ByteArray::class.java, bytes)
        )
        val result = ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun gatt(address: String): BluetoothGatt = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last()

    private fun callback(address: String): BluetoothGattCallback = shadowOf(gatt(address)).gattCallback

    /** Answers the app's connectGatt: the link comes up, services are found, notifications enabled. */
    fun acceptConnection(address: String) {
        val service = BluetoothGattService(HR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val characteristic = BluetoothGattCharacteristic(
            HR_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ
        )
        characteristic.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(characteristic)
        characteristics[address] = characteristic
        val gatt = shadowOf(gatt(address))
        gatt.addDiscoverableService(service)
        gatt.allowCharacteristicNotification(characteristic)
        gatt.notifyConnection(address)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sends one Heart Rate Measurement notification with the given raw bytes. */
    fun notify(address: String, value: ByteArray) {
        callback(address).onCharacteristicChanged(gatt(address), characteristics.getValue(address), value)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun beat(address: String, bpm: Int) = notify(address, byteArrayOf(0x00, bpm.toByte()))
}
