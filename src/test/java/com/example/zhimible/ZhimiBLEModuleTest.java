/*
 * Runs ZhimiBLEModule against Robolectric's Bluetooth shadows, covering permission and adapter
 * status, scanning, connecting with a retry after status 133, discovery, reads, notifications,
 * batched receive, writes, MTU and key checking. Every module result lands in the shared answers
 * list as a JSON object with a type and data, and the helpers filter it by type. setUp clears
 * static state in zhimiBLEManager, ECBLE and ZMUtil, then builds the module under the name the app
 * proxy registers with WXSDKEngine. Most tests call ready(), connect through connected() or
 * withServices(), and drive gatt callbacks directly to play the remote device.
 */
package com.example.zhimible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.LocationManager;

import com.alibaba.fastjson.JSONObject;
import com.elrorex.Page;
import com.taobao.weex.WXSDKEngine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZhimiBLEModuleTest {
    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String READ = "0000fff1-0000-1000-8000-00805f9b34fb";
    private static final String WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
    private static final String ADDRESS = "11:22:33:44:55:66";

    private Activity activity;
    private ZhimiBLEModule module;
    /**
     * Collects every answer of a test in arrival order; types() and data() read from it.
     */
    private final Page.Answers answers = new Page.Answers();
    private BluetoothAdapter adapter;
    private BluetoothGattService service;

    @Before
    public void setUp() throws Exception {
        // Static state can carry over from an earlier test. So the manager singleton and ECBLE's
        // adapter, gatt, gatt map and device list are reset, and key checking is switched off,
        // before each test.
        Field instance = zhimiBLEManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ECBLE.bluetoothAdapter = null;
        ECBLE.bluetoothGatt = null;
        ECBLE.bluetoothGattDic = new JSONObject();
        ECBLE.deviceList = new ArrayList<>();
        ZMUtil.enable = false;

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs first so the "Zhimi-BLE" module class is available to the WXSDKEngine lookup below.
        new zhimiBLEAppProxy().onCreate(activity.getApplication());
        module = new Page(activity).attach((ZhimiBLEModule) WXSDKEngine.getModuleClass("Zhimi-BLE").getDeclaredConstructor().newInstance());
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on, GPS is on and the Bluetooth permissions are granted. Location
        // permission is left out so that each test decides through grantLocation.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);

        // A primary FFF0 service holding READ (read and notify, plus the 0x2902 client
        // configuration descriptor that notification toggling writes to) and WRITE (write with and
        // without response), added in that order.
        service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(UUID.fromString(READ),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
    }

    private void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Type of each answer, in arrival order.
     */
    private List<String> types() {
        return answers.values.stream().map(a -> ((JSONObject) a).getString("type")).collect(Collectors.toList());
    }

    /**
     * Data of the answers whose type matches, in arrival order.
     */
    private List<Object> data(String type) {
        return answers.values.stream().map(a -> (JSONObject) a).filter(a -> type.equals(a.getString("type")))
                .map(a -> a.get("data")).collect(Collectors.toList());
    }

    private void ready() {
        grantLocation();
        module.setBLECallback(answers);
        module.permissionsInit();
        // With location granted, Bluetooth on and GPS on, the status reported is 0.
        assertEquals(List.of(0), data("onBLEStatus"));
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void scan(BluetoothDevice... devices) {
        module.startBluetoothDevicesDiscovery();
        for (BluetoothDevice device : devices) {
            // Feeds each device to the one LE scan callback the module registered, with RSSI -60
            // and an empty scan record.
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        }
    }

    /** Scans and connects a device that offers the FFF0 service, and returns its gatt. */
    private BluetoothGatt connected(String address) {
        BluetoothDevice device = device(address, "Zhimi");
        scan(device);
        module.connect(address);
        // connect stores its gatt in ECBLE.bluetoothGattDic keyed by address. The service is made
        // discoverable before the connection is reported so that later discovery finds it.
        BluetoothGatt gatt = (BluetoothGatt) ECBLE.bluetoothGattDic.get(address);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(address);
        return gatt;
    }

    private BluetoothGatt withServices() {
        BluetoothGatt gatt = connected(ADDRESS);
        module.discoverServices();
        module.discoverCharacteristics(SERVICE);
        return gatt;
    }

    private void receive(BluetoothGatt gatt, String value) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(READ));
        characteristic.setValue(value.getBytes());
        // Plays a notification by setting the READ value and calling the gatt callback's
        // onCharacteristicChanged directly.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    @Test
    public void permissionsInitReportsBluetoothStatus() {
        module.setBLECallback(answers);
        module.permissionsInit();
        // Without location permission, the first answer of type "type" carries the failure
        // message, a prompt goes out with request code 0, and no status is sent.
        assertEquals("获取权限失败，第一次运行app需重新调用一次初始化方法", data("type").get(0));
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(data("onBLEStatus").isEmpty());

        grantLocation();
        module.permissionsInit();
        // After granting, the answer types so far read type, type, onBLEStatus.
        assertEquals(List.of("type", "type", "onBLEStatus"), types());
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        module.permissionsInit();
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(adapter).setEnabled(false);
        module.permissionsInit();
        // The statuses read 0 with GPS on, then 2 once GPS is off, then 3 with NETWORK on but the
        // adapter disabled; the module also turned the adapter back on.
        assertEquals(List.of(0, 2, 3), data("onBLEStatus"));
        assertTrue("asked to enable", adapter.isEnabled());

        // openBluetoothAdapter adds no status answer of its own.
        module.openBluetoothAdapter();
        assertEquals(3, data("onBLEStatus").size());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        module.permissionsInit();
        // Only the missing BLUETOOTH_SCAN is requested, and no status comes until the prompt is
        // answered.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("no status before the answer", 3, data("onBLEStatus").size());
    }

    @Test
    public void scanReportsEachNamedDeviceOnce() {
        ready();
        BluetoothDevice first = device("AA:00:00:00:00:01", "One");
        // Four scan results arrive: One, Two, One again, and a device with no name. Only the first
        // two are reported.
        scan(first, device("AA:00:00:00:00:02", "Two"), first, ShadowBluetoothDevice.newInstance("AA:00:00:00:00:03"));
        List<Object> found = data("onDeviceFounded");
        assertEquals(2, found.size());
        JSONObject two = (JSONObject) found.get(1);
        // rssi passes through from the scan callback; the key is spelled adress as the module
        // writes it.
        assertEquals(List.of("Two", -60, "AA:00:00:00:00:02"), List.of(two.get("name"), two.get("rssi"), two.get("adress")));
        module.stopBluetoothDevicesDiscovery();
        // Stopping discovery unregisters the LE scan callback.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectReportsSuccessFailuresAndRetriesOn133() throws Exception {
        ready();
        module.connect("D4:3A:09:7E:00:EE");
        // An address the scan never found fails at once with -1.
        assertEquals("not seen by the scan, no link yet", List.of(-1), data("onConnectFailed"));
        BluetoothGatt gatt = connected(ADDRESS);
        assertEquals(List.of(""), data("onConnectSuccess"));
        assertTrue("scan stops once connected", shadowOf(adapter).getLeScanCallbacks().isEmpty());
        module.disconnect();
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals(List.of(0), data("onDisconnect"));

        String address133 = "11:22:33:44:55:77";
        BluetoothDevice device = device(address133, "Retry");
        scan(device);
        module.connect(address133);
        BluetoothGatt failing = (BluetoothGatt) ECBLE.bluetoothGattDic.get(address133);
        // Status 133 with a disconnected state is reported through onConnectError and closes the
        // gatt. A second connect follows on a delay, seen as the device's second gatt.
        shadowOf(failing).getGattCallback().onConnectionStateChange(failing, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of(133), data("onConnectError"));
        assertTrue("a failed gatt is closed", shadowOf(failing).isClosed());
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        Page.await(() -> shadowOf(device).getBluetoothGatts().size() == 2);

        BluetoothGatt retried = (BluetoothGatt) ECBLE.bluetoothGattDic.get(address133);
        // Any other status, here 8, goes to onConnectFailed. Waiting 1.7 s shows no third gatt is
        // opened.
        shadowOf(retried).getGattCallback().onConnectionStateChange(retried, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of(-1, 8), data("onConnectFailed"));
        Thread.sleep(1700);
        assertEquals("no retry after another status", 2, shadowOf(device).getBluetoothGatts().size());

        // disconnect() turned the state handler off; the page registers again, and the link's
        // next state change reaches it.
        module.setBLECallback(answers);
        shadowOf(retried).getGattCallback().onConnectionStateChange(retried, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of(false), data("onBLEConnectionStateChange"));

        BluetoothGatt named = connected("11:22:33:44:55:88");
        connected("11:22:33:44:55:99");
        // disconnectName targets the link by address even though another device connected after
        // it.
        module.disconnectName("11:22:33:44:55:88");
        assertFalse(shadowOf(named).isConnected());
        assertTrue("the gatt that reported is closed, not the current one", shadowOf(named).isClosed());
    }

    @Test
    public void discoversServicesAndCharacteristics() {
        ready();
        withServices();
        assertEquals(List.of(SERVICE), ((JSONObject) data("didDiscoverServices").get(0)).get("services"));
        // Characteristics come back in the order the service holds them.
        assertEquals(List.of(READ, WRITE), ((JSONObject) data("didDiscoverCharacteristicsForService").get(0)).get("characteristics"));
    }

    @Test
    public void readNotifyAndReceivedValues() {
        ready();
        BluetoothGatt gatt = withServices();
        BluetoothGattCharacteristic read = service.getCharacteristic(UUID.fromString(READ));
        read.setValue("v1".getBytes());
        // A read yields two didUpdateValue answers: first the value itself, then a success marker.
        module.readValueForCharacteristic(READ);
        List<Object> updates = data("didUpdateValue");
        assertEquals("v1", ((JSONObject) updates.get(0)).get("string"));
        assertEquals("success", ((JSONObject) updates.get(1)).get("value"));

        // Lets the shadow gatt accept notification changes on READ.
        shadowOf(gatt).allowCharacteristicNotification(read);
        module.setNotifyValueforCharacteristic(READ);
        module.removeNotifyValueforCharacteristic(READ);
        // Removing notification leaves the 0x2902 descriptor holding the disable value.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, read.getDescriptors().get(0).getValue());
        assertEquals("success", ((JSONObject) data("didUpdateNotificationStateForCharacteristic").get(0)).get("value"));
        assertEquals("success", ((JSONObject) data("removeNotifyValueforCharacteristic").get(0)).get("value"));

        receive(gatt, "hi");
        JSONObject value = (JSONObject) data("didUpdateValue").get(2);
        // "hi" is bytes 0x68 0x69, so hex reads 6869, tagged with the sending device's address.
        assertEquals(List.of("6869", "hi", ADDRESS), List.of(value.get("hex"), value.get("string"), value.get("address")));

        shadowOf(gatt).removeDiscoverableService(service);
        module.discoverServices();
        module.setNotifyValueforCharacteristic(READ);
        // With the service gone from the gatt and discovery run again, enabling notification
        // reports error "false".
        assertEquals("false", ((JSONObject) data("didUpdateNotificationStateForCharacteristic").get(1)).get("error"));
    }

    /**
     * Sends two packets back to back and expects exactly one new didUpdateValue that joins them:
     * "A1" and "B2" become string A1B2 and hex 41314232 (0x41 0x31 0x42 0x32).
     */
    private void assertBatched(BluetoothGatt gatt, int waitMillis) throws Exception {
        int before = data("didUpdateValue").size();
        receive(gatt, "A1");
        receive(gatt, "B2");
        Thread.sleep(waitMillis);
        List<Object> updates = data("didUpdateValue");
        assertEquals(before + 1, updates.size());
        assertEquals("41314232", ((JSONObject) updates.get(before)).get("hex"));
        assertEquals("A1B2", ((JSONObject) updates.get(before)).get("string"));
    }

    @Test
    public void batchingReportsEachBurstOnce() throws Exception {
        ready();
        connected("11:22:33:44:55:AA");
        module.disconnect();
        BluetoothGatt gatt = withServices();
        // Sent before batching is set, so it is reported on its own and must not leak into the
        // first batch.
        receive(gatt, "01");
        module.setReceiveTime(1, 300);
        assertBatched(gatt, 450);
        // Exactly one startUpdateValue answer for that burst.
        assertEquals(1, data("startUpdateValue").size());
        // Lets the batch window close before the settings change.
        Thread.sleep(400);

        module.setReceiveTime(2, 5000);
        // Even with 5000 passed to setReceiveTime, the burst is reported within 600 ms once a 50
        // ms interval is set, and again after resetReceiveIntervalTime(100).
        module.setReceiveIntervalTime(50);
        assertBatched(gatt, 600);
        module.resetReceiveIntervalTime(100);
        assertBatched(gatt, 600);

        // Packets keep coming while the 1 ms timer flushes: none is lost or repeated.
        int before = data("didUpdateValue").size();
        module.setReceiveTime(1, 1);
        StringBuilder sent = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            receive(gatt, String.valueOf(i % 10));
            sent.append(i % 10);
        }
        Thread.sleep(200);
        // Joining every reported string after the mark must reproduce all 2000 digits exactly, so
        // their order is checked too.
        assertEquals(sent.toString(), data("didUpdateValue").stream().skip(before)
                .map(update -> ((JSONObject) update).getString("string")).collect(Collectors.joining()));
    }

    @Test
    public void writesReachTheGattAndMtuIsAsked() {
        ready();
        BluetoothGatt gatt = withServices();
        // The true flag makes "A1B2" parse as hex bytes 0xA1 0xB2; with false below, "hi" is
        // written as its raw bytes.
        module.writeValue(WRITE, true, "A1B2", 1);
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2}, shadowOf(gatt).getLatestWrittenBytes());
        JSONObject written = (JSONObject) data("didWriteValue").get(0);
        assertEquals(List.of(WRITE, "success"), List.of(written.get("UUID"), written.get("success")));
        module.writeValue(WRITE, false, "hi", 0);
        assertArrayEquals("hi".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        // A write callback with status 133 is reported as error. It is the third didWriteValue
        // because each of the two writes above produced one.
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, service.getCharacteristic(UUID.fromString(WRITE)), 133);
        assertEquals("error", ((JSONObject) data("didWriteValue").get(2)).get("error"));

        BluetoothGatt other = connected("11:22:33:44:55:99");
        // writeValueName picks the gatt by address, so ADDRESS receives 0xC3 and the newer link
        // receives nothing.
        module.writeValueName(WRITE, true, "C3", 0, ADDRESS);
        assertArrayEquals(new byte[]{(byte) 0xC3}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(null, shadowOf(other).getLatestWrittenBytes());

        module.setMTU(185);
        // The MTU result is logged under the BLEService tag.
        assertEquals("onMtuChanged success MTU = 185", ShadowLog.getLogsForTag("BLEService").get(0).msg);
    }

    @Test
    public void initAuthRefusesKeysThatDoNotCheck() {
        // Base64 of "T1" followed by 32 '0' characters, with no line wrap.
        String wrong = android.util.Base64.encodeToString(("T1" + "0".repeat(32)).getBytes(), android.util.Base64.NO_WRAP);
        // Three rejected keys: a short plain string, a string that is not Base64, and a Base64
        // body with its last two characters replaced by yy behind a Tx prefix.
        for (String key : new String[]{"abc", "T!not-base64!!", "Tx" + wrong.substring(0, wrong.length() - 2) + "yy"}) {
            module.initAuth(key, answers);
            assertEquals(false, answers.last());
        }
        // No failed check may switch the module on.
        assertFalse(ZMUtil.enable);
    }
}
