/*
 * Singleton that links the ECBLE helper to a uni-app JS callback. Each method forwards a request
 * to ECBLE and reports the result as a named event through CallbackUtil.onKeepAliveCallback with
 * mDataCallback. setDataCallback has to run first, because it stores the callback and registers
 * the write, notification and connection-state handlers. Notifications are either sent one packet
 * at a time or, when outTime and mtype are positive and exactly one GATT connection exists, joined
 * together and flushed by a Timer in one of two modes. Read, write and notify calls use the
 * service id saved by the latest discoverCharacteristics call.
 */
package com.example.zhimible;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class zhimiBLEManager {


    private static zhimiBLEManager instance = null;
    /**
     * Read when each event fires, so replacing it sends all later events to the new callback.
     */
    protected UniJSCallback mDataCallback = null;
    private Context mContext;

    List<DeviceInfo> deviceListData = new ArrayList<>();
    /**
     * Empty until discoverCharacteristics stores a service id; every read, write and notify call
     * sends whatever value it holds.
     */
    private String ecServerId = "";

    private int receiveIntervalTime = 0;//分隔时间
    private String intervalString = ""; //蓝牙设备分隔内容
    private String intervalHex = "";    //蓝牙设备分隔内容
    /**
     * In mode 1 this is the timer period in ms; in mode 2 it is the number of 1 ms silent ticks
     * before a flush. Zero turns batching off.
     */
    private int outTime = 0;
    /**
     * Mode 2 count of timer ticks since the last packet arrived.
     */
    private int idleTicks = 0;
    private  int mtype = 0; //0:不分隔，1：按时间分隔，2：按分包间隔时间分隔
    /**
     * The current batch timer, replaced each time a new batch starts.
     */
    Timer timer;

    /**
     * Address from the latest connect call, reused by the automatic retry after status 133.
     */
    private String mAddress133;

    /**
     * A batched packet starts a new timer, and sends startUpdateValue, only while this is false.
     */
    private boolean timerIsStart;
    /**
     * The null check is repeated inside the lock, so a thread that waited there does not replace
     * an instance another thread has just made.
     */
    public static zhimiBLEManager getInstance() {
        if (instance == null) {
            synchronized (zhimiBLEManager.class) {
                if (instance == null) {
                    instance = new zhimiBLEManager();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * 设置回调
     */
    @JSMethod
    public void setDataCallback(UniJSCallback callback) {
        mDataCallback = callback;

        // Write results go out as didWriteValue, with the value under success or error depending
        // on the flag.
        ECBLE.getBLEWriteCallback((UUID, value, success) -> {

                JSONObject data = new JSONObject();
                data.put("UUID",UUID);
                if (success) {
                    data.put("success",value);
                } else {
                    data.put("error",value);
                }

                CallbackUtil.onKeepAliveCallback("didWriteValue",data,mDataCallback);
        });
        // Every batched packet is appended to the buffers, so data that arrives while a timer is
        // running is collected for its next flush. The packet handler and the timer ticks hold
        // this manager's lock, so no packet falls between a flush and the clearing of the
        // buffers.
        ECBLE.onBLECharacteristicValueChange((hex, str, address) -> { synchronized (zhimiBLEManager.this) {
                currentString = str;

                // Any other case sends the packet at once with its hex, text and address.
                if (outTime > 0 && mtype > 0 && ECBLE.bluetoothGattDic.size() == 1) {
                    intervalHex = intervalHex+hex;
                    intervalString = intervalString + str;

                    if (!timerIsStart) {
                        CallbackUtil.onKeepAliveCallback("startUpdateValue",null,mDataCallback);
                        timerIsStart = true;
                        currentString = str;

                        // Type 1 flushes on a fixed period of outTime ms and stops after a tick
                        // with no new packet. With outTime 100 and packets at 0, 50 and 150 ms:
                        // flush at 100, flush at 200, stop at 300.
                        if (mtype == 1) {
                            timer = new Timer();
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() { synchronized (zhimiBLEManager.this) {
                                    // Empty means no packet arrived since the previous tick, so
                                    // the batch ends and the next packet starts a new one.
                                    if (currentString.length() == 0) {
                                        timer.cancel();
                                        timerIsStart = false;
                                        intervalHex = "";
                                        intervalString = "";
                                        currentString = "";
                                    } else {
                                        // Sends everything joined since the last flush, then
                                        // clears the buffers and the arrival marker.
                                        JSONObject data = new JSONObject();
                                        data.put("hex",intervalHex);
                                        data.put("string",intervalString);
                                        CallbackUtil.onKeepAliveCallback("didUpdateValue",data,mDataCallback);
                                        intervalHex = "";
                                        intervalString = "";
                                        currentString = "";
                                    }

                                }}
                            };

                            // The first tick comes outTime ms after the start, then one every
                            // outTime ms.
                            timer.schedule(timerTask,outTime,outTime);

                        } else if (mtype == 2) {
                            timer = new Timer();
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() { synchronized (zhimiBLEManager.this) {
                                    // With outTime 3 and one packet, the tick at 0 ms sees the
                                    // packet and resets the count, the ticks at 1, 2 and 3 ms
                                    // raise it to 3, and the 3 ms tick flushes. With outTime 1,
                                    // the very first tick flushes.
                                    idleTicks = idleTicks + 1;
                                    // idleTicks starts at 0 and rises by 1, and outTime is above
                                    // 0 here, so the two values meet exactly.
                                    if (outTime == idleTicks) {
                                        // Skips the event when the joined text is empty.
                                        if (intervalString.length() > 0) {
                                            JSONObject data = new JSONObject();
                                            data.put("hex",intervalHex);
                                            data.put("string",intervalString);
                                            CallbackUtil.onKeepAliveCallback("didUpdateValue",data,mDataCallback);
                                        }

                                        timer.cancel();
                                        // Clearing the counter, flag and buffers lets the next
                                        // packet start a fresh batch with a new timer.
                                        idleTicks = 0;
                                        timerIsStart = false;
                                        intervalHex = "";
                                        intervalString = "";
                                    } else {
                                        // A packet since the last tick restarts the silence count.
                                        if (currentString.length() > 0) {
                                            idleTicks = 0;
                                            currentString = "";
                                        }
                                    }

                                }}
                            };
                            // Ticks every 1 ms, starting at once.
                            timer.schedule(timerTask,0,1);
                        }
                    }

                } else  {
                    JSONObject data = new JSONObject();
                    data.put("hex",hex);
                    data.put("string",str);
                    data.put("address",address);
                    CallbackUtil.onKeepAliveCallback("didUpdateValue",data,mDataCallback);
                }
        }});
        ECBLE.onBLEConnectionStateChange((result) -> {
                // The state result is passed to script unchanged.
                CallbackUtil.onKeepAliveCallback("onBLEConnectionStateChange",result,mDataCallback);
        });
    }

    //类初始化完成初始化蓝牙模块
    public void initBLE() {
        // Passes the context from setContext, which is null until that method is called.
        CallbackUtil.onKeepAliveCallback("onBLEStatus",ECBLE.bluetoothAdapterInit(mContext),mDataCallback);
    }

    /**
     * Checks only ECBLE's stored GATT object and its device; the live link state is never queried.
     */
    public boolean hadLine() {
        BluetoothGatt bluetoothGatt = ECBLE.bluetoothGatt;
        if (bluetoothGatt ==null) {
            return false;
        } else if (bluetoothGatt.getDevice() != null ) {
            return true;
        }
        return false;
    }


    //搜索蓝牙设备
    public void startBluetoothDevicesDiscovery() {
        ECBLE.startBluetoothDevicesDiscovery((name,rssi,address) -> {
            JSONObject data = new JSONObject();
            data.put("name",name);
            data.put("rssi",rssi);
            // The address goes out under the key adress, so listeners in script must read it by
            // that spelling.
            data.put("adress",address);
            CallbackUtil.onKeepAliveCallback("onDeviceFounded",data,mDataCallback);
        });
    }

    public void startDiscovery(zhimiBLEManager.QuanxianListener listener) {
        ECBLE.startBluetoothDevicesDiscovery((name,rssi,address) -> {
            // The first result with a non-empty address reports true and stops scanning. The
            // listener is never called with false.
            if (address.length() > 0 && listener != null) {
                listener.onCompleted(true);
                ECBLE.stopBluetoothDevicesDiscovery();
            }
        });

    }


    public interface QuanxianListener {
        void onCompleted(boolean s);
    }


    //连接蓝牙设备
    public void connect(String address) {
        // Saves the address for the 133 retry and clears the retry flag before the attempt.
        mAddress133 = address;
        is133 = false;
        // Success sends onConnectSuccess. Status 0 disconnects, then sends onDisconnect. Status
        // 133 sends onConnectError and sets is133 before calling disconnect, so disconnect
        // schedules a retry. Any other status disconnects, then sends onConnectFailed.
        ECBLE.easyConnect(mContext,address, (result,status) -> {
                if(result){
                    is133 = false;
                    CallbackUtil.onKeepAliveCallback("onConnectSuccess","",mDataCallback);
                }else if(status==0){
                    disconnect();
                    CallbackUtil.onKeepAliveCallback("onDisconnect",status,mDataCallback);

                }else if (status==133){

                    Log.d("~~~~~~~~~~~~~", "connect: 133");
                    CallbackUtil.onKeepAliveCallback("onConnectError",status,mDataCallback);
                    is133 = true;
                    disconnect();

                }else {
                    is133 = false;
                    disconnect();
                    CallbackUtil.onKeepAliveCallback("onConnectFailed",status,mDataCallback);
                }
        });

    }

    /**
     * While true, disconnect schedules a reconnect to mAddress133 after 1500 ms; connect clears
     * it, so only another 133 sets up a further retry.
     */
    public boolean is133 = false;
    //断开连接
    public void disconnect() {

        ECBLE.offBLEConnectionStateChange();
        ECBLE.closeBLEConnection();
        // Ends any batch, so the next batched packet starts a new timer.
        timerIsStart = false;
        if (timer != null) {
            timer.cancel();
        }

        // 状态133时1.5秒后自动重连
        if (is133) {

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    connect(mAddress133);
                }

            };
            // A separate local Timer, so cancelling the batch timer does not cancel the retry;
            // connect then runs on this timer's thread.
            Timer timer = new Timer();
            timer.schedule(task,1500);
        }
    }

    //断开连接
    public void disconnectName(String address) {
        // Closes only the connection for the given address and, unlike disconnect, never schedules
        // a retry.
        ECBLE.offBLEConnectionStateChange();
        ECBLE.closeBLEConnectionName(address);

        timerIsStart = false;
        if (timer != null) {
            timer.cancel();
        }
    }


    //停止搜索蓝牙设备
    public void stopBluetoothDevicesDiscovery() {
       ECBLE.stopBluetoothDevicesDiscovery();
    }


    //获取蓝牙设备所有Service
    public void discoverServices() {
        ECBLE.getBLEDeviceServices((uuids) -> {
            JSONObject data = new JSONObject();
            data.put("services",uuids);
            CallbackUtil.onKeepAliveCallback("didDiscoverServices",data,mDataCallback);
        });
    }

    /**
     * 根据serviceId获取服务下的所有特征值
     * @param serviceId 服务对应的id
     */
    public void discoverCharacteristics(String serviceId) {
        // Stored for the later read, write and notify calls, which take no service id of their
        // own.
        ecServerId = serviceId;
        List<String> uuids = ECBLE.getBLEDeviceCharacteristics(serviceId);
        JSONObject data = new JSONObject();
        data.put("characteristics",uuids);
        CallbackUtil.onKeepAliveCallback("didDiscoverCharacteristicsForService",data,mDataCallback);
    }


    /**
     * 读取特征值。
     */
    public void readValueForCharacteristic(String uuid) {
        // Reports only whether the read request was issued. It uses the didUpdateValue event name
        // that data packets also use, so listeners tell the two apart by the value or error key.
        boolean result = ECBLE.readCharacteristic(ecServerId, uuid);
        JSONObject data = new JSONObject();
        if (result) {
            data.put("value","success");
        } else {
            data.put("error","false");
        }
        CallbackUtil.onKeepAliveCallback("didUpdateValue",data,mDataCallback);
    }

    /**
     * 写入特征值
     * @param value 写入的数据
     * @param characteristicId 特征uuid
     * @param type 写入类型
     * @param isHex 数据是否为十六进制
     */
    public void writeValue(String characteristicId, boolean isHex, String value, int type){
            // Sends ecServerId, so the target service is whatever the latest
            // discoverCharacteristics call stored.
            ECBLE.writeBLECharacteristicValueType(ecServerId,characteristicId,value,isHex,type);
    }
    /**
     * 写入特征值
     * @param value 写入的数据
     * @param characteristicId 特征uuid
     * @param type 写入类型
     * @param isHex 数据是否为十六进制
     */
    public void writeValue(String characteristicId, boolean isHex, String value, int type,String address){
        // Same as the overload above, but aimed at the connection for the given address.
        ECBLE.writeBLECharacteristicValueType(ecServerId,characteristicId,value,isHex,type,address);
    }
    /**
     * 设置特征值通知接收
     */
    public void setNotifyValueforCharacteristic(String uuid) {
        // Reports whether enabling notifications succeeded, as value success or error false.
        boolean result = ECBLE.notifyBLECharacteristicValueChange(ecServerId, uuid, true);
        JSONObject data = new JSONObject();
        if (result) {
            data.put("value","success");
        } else {
            data.put("error","false");
        }

        CallbackUtil.onKeepAliveCallback("didUpdateNotificationStateForCharacteristic",data,mDataCallback);
    }

    /**
     * 取消特征值通知接收
     */
    public void removeNotifyValueforCharacteristic(String uuid) {
        // The result is sent under an event named after this method.
        boolean result = ECBLE.notifyBLECharacteristicValueChange(ecServerId, uuid, false);
        JSONObject data = new JSONObject();
        if (result) {
            data.put("value","success");
        } else {
            data.put("error","false");
        }
        CallbackUtil.onKeepAliveCallback("removeNotifyValueforCharacteristic",data,mDataCallback);
    }

    /**
     * 设置蓝牙分包粘包间隔时间
     */
    public void setReceiveIntervalTime(int time) {
        // A running mode 1 timer keeps the period it was scheduled with; resetReceiveIntervalTime
        // stops it so the new value applies to the next batch.
        outTime = time;
    }

    /**
     * 重设蓝牙分包粘包间隔时间，重设后立即生效
     */
    public void resetReceiveIntervalTime(int time) {
        // Stops the current batch so the next batched packet starts a timer with the new value;
        // the buffers are not cleared here.
        outTime = time;
        timerIsStart = false;
        if (timer != null) {
            timer.cancel();
        }
    }
    /**
     *设置最大包大小
     */
    public void setMtu(int mtu) {
        ECBLE.setMtu(mtu);
    }
    /**
     * 0 sends each packet on its own, 1 selects the fixed-period mode, and 2 selects the
     * silence-gap mode; the choice is read as each packet arrives.
     */
    public void setType(int type) {
        mtype = type;
    }
    public void setOutTime(int outTime) {
        this.outTime = outTime;
    }

    static class DeviceInfo {
        String name;
        int rssi;

        DeviceInfo(String name,int rssi) {
            this.name = name;
            this.rssi = rssi;
        }
    }

    /**
     * Null until the first packet sets it, which happens before any timer task can read it; the
     * tasks use empty versus non-empty as a marker that a packet arrived.
     */
    private String currentString;

}
