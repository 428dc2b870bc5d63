/*
 * Base of the JS-facing module, built on the KDBTFuncManager singleton. connects passes this
 * module, so state changes and RSSI readings come back through onState and onRssi and fan out to
 * listener maps keyed by caller ids. Commands wait in list: the head is written as hex bytes, its
 * reply is returned as hex, and next drops the head and hands the rest back to sendCMD. Firmware
 * is downloaded on a worker thread, then written on the main looper in 20-byte chunks, each
 * waiting for the device's reply.
 */
package com.mivivex.ble_plugin.utils;

import android.Manifest;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mivivex.ble_plugin.bean.UniJSCallbackBean;
import com.mivivex.ble_plugin.ble.KDBTFuncManager;
import com.mivivex.ble_plugin.callback.IBleCallback;
import com.mivivex.ble_plugin.exception.BleException;
import com.mivivex.ble_plugin.logUtils.LogSendCmd;
import com.mivivex.ble_plugin.network.constants.BleKeyConstants;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//插件基类：连接、指令队列、状态/RSSI/WG监听及固件升级
public abstract class KDUniManagersUtils extends UniModule {
    //系统蓝牙是否开启
    public static boolean bleType;
    //设备是否已连接
    public static boolean connect;
    //应用是否在后台
    public static boolean backgroundType;
    /**
     * prefix followed by contentWithMachineId is the device name setDeviceID sets, so "KD" and
     * "0001" give "KD0001".
     */
    protected String prefix;
    protected String contentWithMachineId;
    //指令队列，首项为执行中的指令
    protected final List<UniJSCallbackBean> list = new ArrayList<>();
    //Android 12及以上：附近的设备权限及定位权限
    protected final String[] mPermissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION};
    protected final String[] mPermission = {Manifest.permission.ACCESS_FINE_LOCATION};
    //读写权限
    protected final String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Listener maps keyed by caller id. Registering the same id again replaces its callback, and
     * removing the id stops its updates.
     */
    private final Map<String, UniJSCallback> stateMap = new HashMap<>();
    private final Map<String, UniJSCallback> rssiMap = new HashMap<>();
    private final Map<String, UniJSCallback> wgMap = new HashMap<>();
    //WG是否开启
    private boolean wg;

    //指令分发，由KDUniManager实现
    public abstract void sendCMD(Map<String, Object> map, UniJSCallback success, UniJSCallback failure);

    @Override
    public void onActivityResume() {
        // backgroundType is cleared on resume and set on pause, tracking whether the activity is
        // in front.
        backgroundType = false;
    }

    @Override
    public void onActivityPause() {
        backgroundType = true;
    }

    protected void setDeviceID() {
        KDBTFuncManager.getInstance().setDeviceName(prefix + contentWithMachineId);
    }

    //连接设备，重连时复用同一组回调
    protected void connects(Activity activity, boolean autoConnect, Map<String, Object> map, String machineId, String secret, UniJSCallback success, UniJSCallback failure) {
        // bleType comes from KDBTFuncManager.initialize. When it is false, the failure is 3104 and
        // the adapter is never touched.
        if (!bleType) {
            failure.invokeAndKeepAlive(new BleException(3104, "系统蓝牙未开启").toMap());
            return;
        }
        // Passing this as the module is what routes state and RSSI updates back to the listener
        // maps.
        KDBTFuncManager.getInstance().connect(activity, autoConnect, secret, this, new IBleCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // The success payload is the caller's own map, emptied, so JS receives {}.
                map.clear();
                success.invokeAndKeepAlive(map);
            }

            @Override
            public void onFailure(BleException bleException) {
                failure.invokeAndKeepAlive(bleException.toMap());
            }
        });
    }

    protected void disConnect(UniJSCallback success, UniJSCallback failure) {
        KDBTFuncManager.disConnect(new IBleCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // invoke rather than invokeAndKeepAlive, so the disconnect callbacks are
                // single-use.
                success.invoke(new HashMap<>());
            }

            @Override
            public void onFailure(BleException bleException) {
                failure.invoke(bleException.toMap());
            }
        });
    }

    protected void getContentState(String uuid, UniJSCallback callback) {
        stateMap.put(uuid, callback);
    }

    protected void removeContentState(String uuid) {
        stateMap.remove(uuid);
    }

    protected void getRssiChange(String uuid, UniJSCallback callback) {
        rssiMap.put(uuid, callback);
    }

    protected void rssiBleRemove(String uuid) {
        rssiMap.remove(uuid);
    }

    protected void getWgSignalChange(String uuid, UniJSCallback callback) {
        wgMap.put(uuid, callback);
    }

    protected void wgSignalRemove(String uuid) {
        wgMap.remove(uuid);
    }

    //连接状态变化
    public void onState(int state) {
        // Only state 1 counts as connected; states 0 and 2 both set connect to false.
        connect = state == 1;
        notify(stateMap, "state", state);
    }

    //RSSI读数，WG开启时同时作为WG信号
    public void onRssi(int rssi) {
        notify(rssiMap, "rssi", rssi);
        // WG listeners get the same reading under the same "rssi" key, only while wg is true.
        if (wg) {
            notify(wgMap, "rssi", rssi);
        }
    }

    private static void notify(Map<String, UniJSCallback> listeners, String key, int value) {
        // Iterates over a copy, so a callback that adds or removes listeners cannot disturb the
        // loop.
        for (UniJSCallback callback : new ArrayList<>(listeners.values())) {
            callback.invokeAndKeepAlive(Collections.singletonMap(key, value));
        }
    }

    protected void openWG() {
        wg = true;
        // Writes the queue head, so the WG command must already be at index 0 of list. The flag
        // changes before the write is answered.
        sendCommand();
    }

    protected void closeWG() {
        wg = false;
        sendCommand();
    }

    //发送队首指令，应答后其余指令重新分发
    protected void sendCommand() {
        // The head stays in list while its write is in flight, and next removes it after either
        // outcome.
        UniJSCallbackBean bean = list.get(0);
        // For example, btCmd "0102" is written as {1, 2}, and a reply of {1, 2} reaches JS as
        // {data=0102}.
        KDBTFuncManager.getInstance().write(fromHex(String.valueOf(bean.getMap().get("btCmd"))), new IBleCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                bean.getSuccess().invoke(Collections.singletonMap("data", toHex(bytes)));
                next();
            }

            @Override
            public void onFailure(BleException bleException) {
                bean.getFailure().invoke(bleException.toMap());
                next();
            }
        });
    }

    private void next() {
        list.remove(0);
        // The remaining entries are snapshotted and list is emptied, so afterwards list holds only
        // what sendCMD puts back, in the original order.
        List<UniJSCallbackBean> rest = new ArrayList<>(list);
        list.clear();
        for (UniJSCallbackBean bean : rest) {
            sendCMD(bean.getMap(), bean.getSuccess(), bean.getFailure());
        }
    }

    //下载固件后分包写入设备
    protected void setFirmwareUpgrade(String dir, String url, UniJSCallback progress, UniJSCallback success, UniJSCallback failure) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Network and file I/O run off the main thread, and results are posted back to the main
        // looper where KDBTFuncManager is driven.
        new Thread(() -> {
            try {
                URLConnection connection = new URL(BleKeyConstants.BASE_URL + url).openConnection();
                connection.setRequestProperty("token", BleKeyConstants.BLE_TOKEN);
                connection.setRequestProperty("userID", BleKeyConstants.BLE_USER_ID);
                connection.setRequestProperty("machineID", BleKeyConstants.BLE_MACHINE_ID);
                // The file is saved under dir with the last path segment of url, so "kd.bin"
                // becomes dir/kd.bin.
                File file = new File(dir, new File(url).getName());
                byte[] data;
                try (InputStream in = connection.getInputStream()) {
                    // The whole file is held in memory and sliced into chunks from this array.
                    data = in.readAllBytes();
                }
                Files.write(file.toPath(), data);
                handler.post(() -> upgrade(data, 0, progress, success, failure));
            } catch (IOException e) {
                handler.post(() -> failure.invoke(new BleException(1011, "固件下载失败").toMap()));
            }
        }).start();
    }

    //每次写入20字节，回调进度百分比
    private void upgrade(byte[] data, int offset, UniJSCallback progress, UniJSCallback success, UniJSCallback failure) {
        // For 45 bytes the chunks end at 20, 40 and 45, giving progress 20*100/45=44, then 88,
        // then 100 by integer division.
        int end = Math.min(offset + 20, data.length);
        KDBTFuncManager.getInstance().write(Arrays.copyOfRange(data, offset, end), new IBleCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                progress.invokeAndKeepAlive(Collections.singletonMap("progress", end * 100 / data.length));
                // The next chunk is written only after the device answers this one.
                if (end < data.length) {
                    upgrade(data, end, progress, success, failure);
                } else {
                    success.invoke(new HashMap<>());
                }
            }

            @Override
            public void onFailure(BleException bleException) {
                // Upgrading stops at the failing chunk, and chunks already sent stay sent.
                failure.invoke(bleException.toMap());
            }
        });
    }

    /**
     * Each byte becomes two lowercase digits, with negatives shown unsigned: {10, 11} gives "0a0b"
     * and -1 gives "ff".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Digits are parsed in pairs: "620101" gives {0x62, 1, 1}, "ff" wraps to -1, and a non-hex
     * pair throws NumberFormatException.
     */
    public static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
