/*
 * Runs one BLE link at a time through a shared singleton, and initialize must run first because
 * connect uses the adapter it sets. connect scans for a device whose name equals deviceName and
 * opens GATT. It then finds the characteristic, enables its notifications, writes the secret and
 * waits for a one-byte 01 reply before reporting success. GATT callbacks are handled on the main
 * looper. Each write is answered by the next notification, kept in a single writeCallback slot.
 * Failures and disconnects go through fail and release, which stop the scan, GATT and timers, set
 * state 2 and notify pending callbacks. State and RSSI changes go to the module passed to connect.
 */
package com.mivivex.ble_plugin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivivex.ble_plugin.callback.IBleCallback;
import com.mivivex.ble_plugin.exception.BleException;
import com.mivivex.ble_plugin.logUtils.LogSendCmd;
import com.mivivex.ble_plugin.utils.KDUniManagersUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

//蓝牙连接管理：扫描、连接、解锁、收发指令及读取RSSI
public class KDBTFuncManager {
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Created eagerly, so the static getConnectStatus and disConnect can reach the same instance
     * as getInstance.
     */
    private static final KDBTFuncManager manager = new KDBTFuncManager();

    /**
     * One handler carries the scan timeout, RSSI polling and every posted GATT callback, so
     * release clears all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private KDUniManagersUtils module;
    private String deviceName;
    /**
     * UTF-8 bytes of the secret string, written as the first frame once notifications are on.
     */
    private byte[] secret;
    private boolean autoConnect;
    //连接状态：0连接中 1已连接 2已断开，首次连接前为null
    private Integer state;
    private IBleCallback connectCallback, writeCallback;

    public static KDBTFuncManager getInstance() {
        return manager;
    }

    public void initialize(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // bleType is false when there is no adapter or it is off, and connects() checks it before
        // connect dereferences the adapter.
        KDUniManagersUtils.bleType = adapter != null && adapter.isEnabled();
    }

    public Integer getState() {
        return state;
    }

    public static boolean getConnectStatus() {
        // A null state (never connected), 0 and 2 all give false.
        return manager.state != null && manager.state == 1;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    //扫描设备，连接后写入密钥
    public void connect(Context context, boolean autoConnect, String secret, KDUniManagersUtils module, IBleCallback callback) {
        this.context = context;
        this.autoConnect = autoConnect;
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
        this.module = module;
        connectCallback = callback;
        // module is assigned before this call because setState forwards every change to
        // module.onState.
        setState(0);
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
        // If no matching device is seen within 10000 ms, scanTimeout fails the connect with 3105.
        handler.postDelayed(scanTimeout, 10000);
    }

    public static void disConnect(IBleCallback callback) {
        // States 0 and 1 are both ended. Ending a link that is still connecting also fails its
        // pending connect callback with 3106, before this caller gets an empty success.
        if (manager.state == null || manager.state == 2) {
            callback.onFailure(new BleException(3103, "蓝牙未连接"));
            return;
        }
        manager.fail(3106, "蓝牙连接断开");
        callback.onSuccess(new byte[0]);
    }

    //写入一帧数据，下一次通知为其应答
    public void write(byte[] data, IBleCallback callback) {
        // characteristic is null until services are discovered and again after release, so writes
        // outside that window fail at once with 3103.
        if (characteristic == null) {
            callback.onFailure(new BleException(3103, "蓝牙未连接"));
            return;
        }
        // Only one write may be outstanding, since the slot holds a single callback. Callers wait
        // for the reply before writing again, as the command queue and firmware chunking do.
        writeCallback = callback;
        LogSendCmd.log("发送：" + KDUniManagersUtils.toHex(data));
        characteristic.setValue(data);
        gatt.writeCharacteristic(characteristic);
    }

    private void setState(int state) {
        this.state = state;
        module.onState(state);
    }

    //连接失败或断开：释放连接并回调失败
    private void fail(int code, String message) {
        // The connect callback is taken and cleared before release, so it is reported at most
        // once.
        IBleCallback callback = connectCallback;
        connectCallback = null;
        release();
        if (callback != null) {
            callback.onFailure(new BleException(code, message));
        }
    }

    //停止扫描及读取RSSI，断开连接，状态置为2，未应答的写入回调失败
    private void release() {
        // A null token removes every pending post on this handler: the scan timeout, the next RSSI
        // read and any queued GATT callback runnables.
        handler.removeCallbacksAndMessages(null);
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            // With gatt nulled, callbacks still posted from the old connection fail their g ==
            // gatt checks.
            gatt = null;
        }
        characteristic = null;
        // State 2 is set before the pending write is failed, so that callback already sees a
        // released link.
        setState(2);
        IBleCallback callback = writeCallback;
        writeCallback = null;
        if (callback != null) {
            callback.onFailure(new BleException(3103, "蓝牙未连接"));
        }
    }

    /**
     * Posted ten seconds after connect and removed when a matching device is found or the link is
     * released.
     */
    private final Runnable scanTimeout = () -> fail(3105, "未找到设备");

    //每秒读取一次RSSI
    private void readRssi() {
        // The polling stops once release nulls gatt and removes the next queued read.
        if (gatt != null) {
            gatt.readRemoteRssi();
            handler.postDelayed(this::readRssi, 1000);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A null scanner means scanning already stopped, so results arriving after a match or
            // a release are dropped. Names are compared exactly, and a null name is handled.
            if (scanner == null || !TextUtils.equals(deviceName, result.getDevice().getName())) {
                return;
            }
            handler.removeCallbacks(scanTimeout);
            scanner.stopScan(this);
            scanner = null;
            // connectGatt runs inside a main-looper post, so gatt is assigned before any GATT
            // callback posted afterward compares against it.
            handler.post(() -> gatt = result.getDevice().connectGatt(context, autoConnect, gattCallback));
        }
    };

    //系统回调切换到主线程处理
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                // Ignores callbacks from a released connection, so its late disconnect cannot call
                // fail a second time.
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    g.discoverServices();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    fail(3106, "蓝牙连接断开");
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                BluetoothGattService service = g.getService(SERVICE_UUID);
                // A missing service or characteristic ends the connect with 3106.
                characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
                if (characteristic == null) {
                    fail(3106, "蓝牙连接断开");
                    return;
                }
                //开启通知
                g.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(descriptor);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            //写入密钥，应答01为解锁成功
            handler.post(() -> write(secret, new IBleCallback() {
                @Override
                public void onSuccess(byte[] bytes) {
                    // A reply of {0x01} unlocks. {0x00} or {0x01, 0x00} fails with 3107.
                    if (bytes.length == 1 && bytes[0] == 1) {
                        IBleCallback callback = connectCallback;
                        connectCallback = null;
                        setState(1);
                        // The first RSSI read comes one second after unlock, then readRssi repeats
                        // every second.
                        handler.postDelayed(manager::readRssi, 1000);
                        callback.onSuccess(bytes);
                    } else {
                        fail(3107, "设备密钥错误");
                    }
                }

                @Override
                public void onFailure(BleException bleException) {
                    //连接失败由fail()回调
                }
            }));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Copied on the callback thread before posting, so later changes to the
            // characteristic's value cannot alter what the posted handler sees.
            byte[] value = c.getValue().clone();
            handler.post(() -> {
                LogSendCmd.log("接收：" + KDUniManagersUtils.toHex(value));
                // A notification that arrives with no write pending is only logged.
                IBleCallback callback = writeCallback;
                writeCallback = null;
                if (callback != null) {
                    callback.onSuccess(value);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            handler.post(() -> {
                if (g == gatt) {
                    // Readings from a connection that has since been released are dropped by the g
                    // == gatt check.
                    module.onRssi(rssi);
                }
            });
        }
    };
}
