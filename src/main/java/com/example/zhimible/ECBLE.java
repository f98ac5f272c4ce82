/*
 * Static Bluetooth LE helper for Android. All state lives in static fields, so the whole process
 * shares one device list, one current gatt and one of each listener. bluetoothAdapterInit fetches
 * the adapter and checks its state. startBluetoothDevicesDiscovery fills deviceList, and
 * createBLEConnection connects to an address from that list, storing the gatt both as
 * bluetoothGatt and in bluetoothGattDic. The single bluetoothGattCallback reports connection,
 * services, reads, writes and notifications through the listener fields, which default to no-ops,
 * so events arriving before registration are dropped. Methods that call getService on
 * bluetoothGatt need a connected gatt with services discovered.
 */
package com.example.zhimible;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ECBLE {

    /**
     * One scanned device. name and address are fixed when it is first seen, while rssi and
     * bluetoothDevice are refreshed on later advertisements.
     */
    static class BLEDevice {

        String name;

        int rssi;

        String address;

        BluetoothDevice bluetoothDevice;

        BLEDevice(String name, int rssi, String address, BluetoothDevice bluetoothDevice) {
            this.name = name;
            this.rssi = rssi;
            this.address = address;
            this.bluetoothDevice = bluetoothDevice;
        }
    }

    /**
     * Replaced by a new list at each scan start. createBLEConnection only connects to addresses
     * found here.
     */
    static List<BLEDevice> deviceList = new ArrayList<>();

    static BluetoothAdapter bluetoothAdapter = null;

    static ScanCallback scanCallback = (name, rssi, deviceId) -> {
    };

    /**
     * Devices with no name are skipped. A known address only gets its rssi and device refreshed
     * and is not reported again, so scanCallback fires once per address per scan. For example, ads
     * from one address at -60 and then -55 report -60, and then store -55 silently.
     */
    static BluetoothAdapter.LeScanCallback leScanCallback = (bluetoothDevice, rssi, scanRecord) -> {

        if (bluetoothDevice.getName() == null) {
            return;
        }
        for (BLEDevice device : deviceList) {
            if (device.address.equals(bluetoothDevice.getAddress())) {
                device.rssi = rssi;
                device.bluetoothDevice = bluetoothDevice;
                return;
            }
        }


        deviceList.add(new BLEDevice(bluetoothDevice.getName(), rssi, bluetoothDevice.getAddress(), bluetoothDevice));

        scanCallback.callback(bluetoothDevice.getName(), rssi, bluetoothDevice.getAddress());
    };

    static boolean scanFlag = false;

    //当前连接的蓝牙
    static BluetoothGatt bluetoothGatt = null;


    /**
     * Maps each device address to its BluetoothGatt. Entries are added when connecting and removed
     * when the disconnected state arrives.
     */
    static JSONObject bluetoothGattDic = new JSONObject();

    static BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        /**
         * 特征值变化通知时回调，返回十六进制数据、文本和设备地址
         */
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            if (data != null) {
                // The hex form uses two uppercase digits per byte, and the text form decodes the
                // same bytes with the platform charset.
                characteristicChangedCallback.callback(bytesToHexString(data),
                        new String(data),
                        gatt.getDevice().getAddress());
            }
        }

        public void onCharacteristicRead(BluetoothGatt bluetoothGatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(bluetoothGatt, characteristic, status);
            // Makes the gatt that completed the read the current one.
            ECBLE.bluetoothGatt = bluetoothGatt;
            if (characteristic.getValue() != null) {
                // Uses the notification listener with an empty hex string, so read values reach it
                // only as text.
                characteristicChangedCallback.callback("",
                        new String(characteristic.getValue()),
                        bluetoothGatt.getDevice().getAddress());
            }
        }

        /**
         * 写入硬件，通过返回值status来判断是否写入成功 status = BluetoothGatt.GATT_SUCCESS
         */
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            try {
                super.onCharacteristicWrite(gatt, characteristic, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    //写入成功
                    characteristicWriteCallback.callback(characteristic.getUuid().toString(), "success", true);
                } else {
                    //写入失败
                    characteristicWriteCallback.callback(characteristic.getUuid().toString(), "error", false);
                }
            } catch (AssertionError e) {

            }

        }

        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.e("onConnectionStateChange", "status=" + status + "|newState=" + newState);
            // A link that is gone leaves the per-address map, so its size counts open links.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                bluetoothGattDic.remove(gatt.getDevice().getAddress());
            }
            // A non-zero status is a GATT failure. The failed gatt is closed, and connectCallback is
            // then swapped for a no-op, so later state changes do not report to the same caller
            // again.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                //连接失败
                gatt.close();
                connectCallback.callback(false, status);
                connectCallback = (res, errCode) -> {
                };
                connectionStateChangeCallback.callback(false);
            } else {
                // On success status, only the connected and disconnected states are handled. Other
                // states, such as connecting, report nothing.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Scanning stops once a link is up. This needs bluetoothAdapter to have been
                    // set by bluetoothAdapterInit.
                    stopBluetoothDevicesDiscovery();
                    connectCallback.callback(true, 0);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    // An ordinary disconnect also reaches connectCallback with false and code 0,
                    // after the gatt is closed.
                    connectCallback.callback(false, 0);
                    connectionStateChangeCallback.callback(false);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Only logs the result; no listener is told about the new MTU.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("BLEService", "onMtuChanged success MTU = " + mtu);
            } else {
                Log.e("BLEService", "onMtuChanged fail ");
            }
        }

        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            super.onServicesDiscovered(bluetoothGatt, status);
            // The gatt that most recently discovered services becomes the target of every call
            // that takes no deviceId.
            ECBLE.bluetoothGatt = bluetoothGatt;
            List<BluetoothGattService> services = bluetoothGatt.getServices();
            List<String> uuids = new ArrayList<>();
            if (services == null) {
                // Null services are reported as an empty list, so the listener always gets a list.
                getServicesCallback.callback(uuids);
            } else {
                for (BluetoothGattService service : services) {
                    Log.e("ble-service", "UUID=:" + service.getUuid().toString());
                    uuids.add(service.getUuid().toString());
                }
                getServicesCallback.callback(uuids);
            }
        }
    };

    /**
     * Set by each createBLEConnection call, and reset to a no-op after a failure status.
     */
    static ConnectCallback connectCallback = (result, errorCode) -> {
    };

    /**
     * easyConnect sets this to 0 after a successful connect.
     */
    static int reconnectTime = 0;

    static ConnectionStateChangeCallback connectionStateChangeCallback = (result) -> {
    };

    static GetServicesCallback getServicesCallback = (services) -> {

    };

    static CharacteristicChangedCallback characteristicChangedCallback = (hex, normal, deviceId) -> {
    };

    static CharacteristicWriteCallback characteristicWriteCallback = (characteristicId, errMsg, result) -> {
    };

    /**
     * Full 128-bit forms of 16-bit UUIDs on the Bluetooth base UUID. easySendData writes to this
     * service and its write characteristic.
     */
    static String ecServerId = "0000FFF0-0000-1000-8000-00805F9B34FB";

    static String ecWriteCharacteristicId = "0000FFF2-0000-1000-8000-00805F9B34FB";

    static String ecReadCharacteristicId = "0000FFF1-0000-1000-8000-00805F9B34FB";

    /**
     * 蓝牙初始化
     */
    public static int bluetoothAdapterInit(Context context) {
        // The default adapter is fetched once and kept for later calls.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothGatt != null) {
            // Re-initialising closes the current gatt, which ends its link.
            bluetoothGatt.close();
        }

        //设备上没有蓝牙功能
        if (bluetoothAdapter == null) return 1;
        //定位服务未打开
        if (!isLocServiceEnable(context)) return 2;
        //系统蓝牙未开启
        if (!getBluetoothAdapterState()) {
            openBluetoothAdapter();
            return 3;
        }
        return 0;
    }


    private static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either the GPS or the network location provider being enabled counts as on.
        if (gps || network) {
            return true;
        }
        return false;
    }

    /**
     * Renders each byte as two uppercase hex digits; Formatter treats a negative byte as unsigned
     * here. For example, {0x0A, (byte) 0xFF} gives "0AFF". Null gives an empty string.
     */
    static String bytesToHexString(byte[] src) {
        if (src == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static void closeBLEConnection() {
        // Only asks the current gatt to disconnect. The gatt is closed later, in
        // onConnectionStateChange.
        if (bluetoothGatt != null) bluetoothGatt.disconnect();
    }

    /**
     * deviceId must have been connected through createBLEConnection and not have reported
     * disconnected since, or the map lookup returns nothing.
     */
    static void closeBLEConnectionName(String deviceId) {
        ((BluetoothGatt) bluetoothGattDic.get(deviceId)).disconnect();
    }


    static void closeBluetoothAdapter() {
        // Turns the system Bluetooth adapter off.
        if (bluetoothAdapter != null) bluetoothAdapter.disable();
    }

    /**
     * 连接低功耗蓝牙设备。
     */
    private static void createBLEConnection(Context context, String deviceId, ConnectCallback callback) {
        // The callback is stored before the search, so both the not-found report and later
        // connection events reach it.
        connectCallback = callback;

        for (BLEDevice bleDevice : deviceList) {
            if (bleDevice.bluetoothDevice.getAddress().equals(deviceId)) {
                // autoConnect false tries a direct connection.
                bluetoothGatt = bleDevice.bluetoothDevice.connectGatt(context, false, ECBLE.bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
                bluetoothGattDic.put(deviceId, bluetoothGatt);
                return;
            }
        }
        // An address not seen in the latest scan fails at once, with code -1, on the calling
        // thread.
        connectCallback.callback(false, -1);
    }

    static void easyConnect(Context context, String id, ConnectCallback callback) {
        // Passes the result through unchanged, and resets reconnectTime on success.
        easyOneConnect(context, id, (result, errCode) -> {
            if (result) {
                reconnectTime = 0;
                callback.callback(true, errCode);
            } else {
                callback.callback(false, errCode);
            }
        });
    }

    static void easyOneConnect(Context context, String id, ConnectCallback callback) {

        createBLEConnection(context, id, (result, errCode) -> {
            // Logs every connect result before passing it on.
            Log.e("Connection", "res:" + result + "|" + errCode);
            if (result) {
                callback.callback(true, errCode);
            } else {
                callback.callback(false, errCode);
            }
        });
    }

    static void easySendData(String data, boolean isHex) {
        // Writes to the fixed FFF0 service and FFF2 characteristic on the current gatt, with no
        // response.
        writeBLECharacteristicValue(ecServerId, ecWriteCharacteristicId, data, isHex);
    }

    /**
     * 获取蓝牙设备某个服务中所有特征 (characteristic)。
     */
    static List<String> getBLEDeviceCharacteristics(String serviceId) {
        // Services must already be discovered on the current gatt for getService to find
        // serviceId.
        List<BluetoothGattCharacteristic> characteristics =
                bluetoothGatt.getService(UUID.fromString(serviceId)).getCharacteristics();
        List<String> uuids = new ArrayList<>();
        if (characteristics == null) {
            return uuids;
        }
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            Log.e("ble-characteristic", "UUID=:" + characteristic.getUuid().toString());
            uuids.add(characteristic.getUuid().toString());
        }
        return uuids;
    }

    /**
     * 获取蓝牙设备所有服务(service)。
     */
    static void getBLEDeviceServices(GetServicesCallback callback) {
        // The listener is stored before the request, so it is already in place when
        // onServicesDiscovered reports.
        getServicesCallback = callback;
        bluetoothGatt.discoverServices();
    }

    /**
     * 写入回调
     */
    static void getBLEWriteCallback(CharacteristicWriteCallback callback) {
        // Only registers the listener that onCharacteristicWrite reports to.
        characteristicWriteCallback = callback;
    }


    /**
     * 检测当前蓝牙适配器状态
     */
    static boolean getBluetoothAdapterState() {
        if (bluetoothAdapter == null) return false;
        return bluetoothAdapter.isEnabled();
    }

    static void openBluetoothAdapter() {
        if (bluetoothAdapter != null) bluetoothAdapter.enable();
    }

    static void offBLEConnectionStateChange() {
        // Swaps the state listener for a no-op, so later disconnects are not reported.
        connectionStateChangeCallback = (res) -> {
        };
    }

    static void onBLECharacteristicValueChange(CharacteristicChangedCallback callback) {
        characteristicChangedCallback = callback;
    }

    /**
     * 监听低功耗蓝牙连接状态的改变事件,包括开发者主动连接或断开连接
     */
    static void onBLEConnectionStateChange(ConnectionStateChangeCallback callback) {
        connectionStateChangeCallback = callback;
    }

    /**
     * 启用低功耗蓝牙设备特征值变化时的 notify 功能,订阅特征值, 订阅成功后 characteristic值改变,会触发onCharacteristicChanged
     */
    static boolean notifyBLECharacteristicValueChange(String serviceId, String characteristicId, boolean state) {
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(serviceId));
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicId));
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, state)) {
            return false;
        }
        // Every descriptor of the characteristic gets the enable or disable value, not just one.
        List<BluetoothGattDescriptor> list = characteristic.getDescriptors();
        // setCharacteristicNotification only sets local delivery. The descriptor write makes
        // the peripheral start or stop sending notifications.
        for (BluetoothGattDescriptor des : list) {
            des.setValue(state ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(des);
        }
        return true;
    }

    /**
     * 读取蓝牙设备某个特征值。读取值后, 会触发onCharacteristicRead
     */
    static boolean readCharacteristic(String serviceId, String characteristicId) {
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(serviceId));
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicId));
        // The value arrives later in onCharacteristicRead. After the read request, every
        // descriptor is also written with the enable-notification value.
        if (!bluetoothGatt.readCharacteristic(characteristic)) {
            return false;
        }
        List<BluetoothGattDescriptor> list = characteristic.getDescriptors();
        for (BluetoothGattDescriptor des : list) {
            des.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(des);
        }
        return true;
    }


    static void setMtu(int size) {
        // Only asks for the MTU; the result is logged in onMtuChanged.
        bluetoothGatt.requestMtu(size);
    }

    /**
     * 开始扫描蓝牙外设。
     */
    static void startBluetoothDevicesDiscovery(ScanCallback callback) {
        // A fresh list means devices from earlier scans must be seen again before they can be
        // connected.
        deviceList = new ArrayList<>();
        scanCallback = callback;
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    /**
     * 停止扫描蓝牙外设。
     */
    static void stopBluetoothDevicesDiscovery() {
        // Stops the same leScanCallback instance that the start call registered.
        bluetoothAdapter.stopLeScan(leScanCallback);
    }


    static byte[] toByteArray(String hexString) {
        final int len = hexString.length();
        byte[] data = new byte[len / 2];
        // Two hex characters make each byte, high nibble first. For example, "1A" gives (1 << 4) +
        // 10 = 26. An odd length makes charAt(i + 1) throw on the last character.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * 向蓝牙设备特征值中写入二进制数据。
     */
    static void writeBLECharacteristicValue(String serviceId, String characteristicId, String data, boolean isHex) {
        // With isHex true, data is parsed as hex. Otherwise its platform-charset bytes are sent as
        // is.
        byte[] valueByte = isHex ? toByteArray(data) : data.getBytes();
        BluetoothGattCharacteristic characteristic =
                bluetoothGatt.getService(UUID.fromString(serviceId)).getCharacteristic(UUID.fromString(characteristicId));
        characteristic.setValue(valueByte);
        // The write is sent with no response. Its result is reported through
        // onCharacteristicWrite.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        bluetoothGatt.writeCharacteristic(characteristic);
    }


    /**
     * 向蓝牙设备特征值中写入二进制数据。
     */
    static void writeBLECharacteristicValueType(String serviceId,
                                                String characteristicId,
                                                String data,
                                                boolean isHex,
                                                int type) {
        byte[] valueByte = isHex ? toByteArray(data) : data.getBytes();
        BluetoothGattCharacteristic characteristic =
                bluetoothGatt.getService(UUID.fromString(serviceId)).getCharacteristic(UUID.fromString(characteristicId));
        characteristic.setValue(valueByte);
        // A type of 0 asks for a write with response, and any other value sends it without a
        // response.
        if (type == 0) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        bluetoothGatt.writeCharacteristic(characteristic);
    }


    /**
     * 向蓝牙设备特征值中写入二进制数据。
     */
    static void writeBLECharacteristicValueType(String serviceId,
                                                String characteristicId,
                                                String data,
                                                boolean isHex,
                                                int type,
                                                String deviceId) {
        byte[] valueByte = isHex ? toByteArray(data) : data.getBytes();
        // Targets the gatt stored for deviceId rather than the current one, so several links can
        // be written to. deviceId must be connected and not yet reported disconnected.
        BluetoothGatt gatt = (BluetoothGatt) bluetoothGattDic.get(deviceId);
        BluetoothGattCharacteristic characteristic =
                gatt.getService(UUID.fromString(serviceId)).getCharacteristic(UUID.fromString(characteristicId));
        characteristic.setValue(valueByte);
        if (type == 0) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        gatt.writeCharacteristic(characteristic);
    }

}
