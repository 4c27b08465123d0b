package com.alvotro.tablet.ble

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID

/**
 * Finds heart-rate straps by scanning and reads the Heart Rate Measurement notifications of the
 * one connected. A link is CONNECTED only once notifications are enabled, so the first reading can
 * follow at once.
 */
class BleManager(private val context: Context) {

    companion object {
        private val HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        private val HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        private val CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    private val _state = MutableStateFlow(BleState.IDLE)
    val state: StateFlow<BleState> = _state.asStateFlow()

    private val _discoveredDevices = MutableStateFlow<List<BleDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<BleDevice>> = _discoveredDevices.asStateFlow()

    private val _heartRate = MutableStateFlow<Int?>(null)
    val heartRate: StateFlow<Int?> = _heartRate.asStateFlow()

    // Every reading, equal ones included: heartRate, a StateFlow, drops a value equal to the last.
    private val _readings = MutableSharedFlow<Int>(extraBufferCapacity = 64)
    val readings: SharedFlow<Int> = _readings.asSharedFlow()

    private val _connectedDevice = MutableStateFlow<BleDevice?>(null)
    val connectedDevice: StateFlow<BleDevice?> = _connectedDevice.asStateFlow()

    private var scanning = false
    private var scanTarget: String? = null
    private var gatt: BluetoothGatt? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Unnamed devices are skipped, and a device seen again keeps its first entry.
            val name = result.device.name ?: return
            if (_discoveredDevices.value.any { it.address == result.device.address }) return
            val device = BleDevice(name, result.device.address)
            _discoveredDevices.value = _discoveredDevices.value + device
            if (scanTarget?.let { it.isNotEmpty() && name.contains(it, ignoreCase = true) } == true) {
                connectToDevice(device)
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close()
                this@BleManager.gatt = null
                _state.value = BleState.DISCONNECTED
            }
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val characteristic = gatt.getService(HR_SERVICE)?.getCharacteristic(HR_MEASUREMENT) ?: return
            gatt.setCharacteristicNotification(characteristic, true)
            val descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR) ?: return
            val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, enable)
            } else {
                descriptor.value = enable
                gatt.writeDescriptor(descriptor)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            _state.value = BleState.CONNECTED
        }

        // API 33+ calls this one; its default would call the old overload too, so super is not called.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            onReading(parseHeartRate(value))
        }

        @Deprecated("Called before API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            onReading(parseHeartRate(characteristic.value))
        }
    }

    /**
     * With a target, the first device whose name contains it (ignoring case) is connected as soon
     * as it is seen; an empty target, as a strap name left unset, connects none. A call while a scan runs, or while its link is open, only replaces the target
     * when one is given: ConnectingScreen calls startScan() as it opens, after the view model
     * started one with the session's sensor.
     */
    fun startScan(target: String? = null) {
        val adapter = bluetoothManager.adapter
        if (adapter == null || !adapter.isEnabled) {
            _state.value = BleState.BLUETOOTH_OFF
            return
        }
        val granted = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            .all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) {
            _state.value = BleState.NO_PERMISSION
            return
        }
        if (scanning || gatt != null) {
            if (target != null) scanTarget = target
            return
        }
        scanTarget = target
        _discoveredDevices.value = emptyList()
        // Set before startScan, which may report cached results before it returns.
        scanning = true
        _state.value = BleState.SCANNING
        adapter.bluetoothLeScanner.startScan(scanCallback)
    }

    fun stopScan() {
        if (!scanning) return
        scanning = false
        bluetoothManager.adapter.bluetoothLeScanner?.stopScan(scanCallback)
        // connectToDevice has already moved the state on to CONNECTING.
        _state.compareAndSet(BleState.SCANNING, BleState.IDLE)
    }

    /**
     * Stops any scan first. The device becomes connectedDevice at once, before the link is up.
     */
    fun connectToDevice(device: BleDevice) {
        _connectedDevice.value = device
        _state.value = BleState.CONNECTING
        stopScan()
        gatt = bluetoothManager.adapter.getRemoteDevice(device.address)
            .connectGatt(context, false, gattCallback)
    }

    /**
     * Closes the link without waiting for the stack's answer, so no DISCONNECTED follows: the
     * state returns to IDLE.
     */
    fun disconnect() {
        gatt?.close()
        gatt = null
        _connectedDevice.value = null
        _heartRate.value = null
        if (!scanning) _state.value = BleState.IDLE
    }

    private fun onReading(hr: Int) {
        _heartRate.value = hr
        _readings.tryEmit(hr)
    }

    /**
     * Flags bit 0 set means a 16-bit little-endian value follows, else an 8-bit one.
     */
    private fun parseHeartRate(value: ByteArray): Int =
        if (value[0].toInt() and 0x01 != 0) {
            (value[1].toInt() and 0xFF) or ((value[2].toInt() and 0xFF) shl 8)
        } else {
            value[1].toInt() and 0xFF
        }
}
