/*
 * Bridges a uni-app JavaScript layer to a Bluetooth device through @UniJSMethod methods, handing
 * the real work to helpers inherited from KDUniManagersUtils and to KDBTFuncManager.
 * initWithPrefix has to run first: it publishes the static instance that the broadcast receiver
 * calls back into, initializes the SDK and registers the receiver that onActivityDestroy later
 * unregisters. Connection and firmware-upgrade calls keep their arguments and callbacks in fields,
 * so that when a runtime permission is missing, onRequestPermissionsResult can replay the same
 * call under request code 1 or 2 once the user answers. sendCMD queues commands in the inherited
 * list and starts only the one at its head.
 */
package com.mivivex.ble_plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.mivivex.ble_plugin.bean.UniJSCallbackBean;
import com.mivivex.ble_plugin.ble.KDBTFuncManager;
import com.mivivex.ble_plugin.broadcast.BluetoothStateBroadcastReceive;
import com.mivivex.ble_plugin.logUtils.LogSendCmd;
import com.mivivex.ble_plugin.network.constants.BleKeyConstants;
import com.mivivex.ble_plugin.utils.CheckPermissionUtils;
import com.mivivex.ble_plugin.utils.KDUniManagersUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

public class KDUniManager extends KDUniManagersUtils {
    /**
     * Static so BluetoothStateBroadcastReceive can call reconnection(); it is assigned only in
     * initWithPrefix and stays null until then.
     */
    public static KDUniManager instance;
    private String url;
    /**
     * Cached target of the last connection attempt, read back by reconnection() and by the
     * permission-result replay.
     */
    private String machineId, secret;
    /**
     * Both contentWithMachineId and firmwareUpgrade overwrite success and failure, so a permission
     * replay uses the callbacks from whichever of the two ran last.
     */
    private UniJSCallback progress, success, failure;
    private BluetoothStateBroadcastReceive bluetoothReceiver;

    /**
     * 初始化及设置文件路径
     *
     * @param prefix 文件路径
     */
    @UniJSMethod(uiThread = true)
    public void initWithPrefix(String prefix, UniJSCallback success, UniJSCallback failure) {
        // The prefix and the static instance are stored before validation, so they are set even
        // when the prefix is empty.
        this.prefix = prefix;
        instance = this;
        //创建对象
        Map<String, Object> map = new HashMap<>();
        // A null or empty prefix skips SDK initialization and reports code 3101, but the receiver
        // below is still registered.
        if (!TextUtils.isEmpty(prefix)) {
            //SDK初始化
            KDBTFuncManager.getInstance().initialize(mWXSDKInstance.getContext());
            map.clear();
            success.invoke(map);
        } else {
            map.clear();
            map.put("code", 3101);
            map.put("message", "初始化参数错误");
            failure.invoke(map);
        }
        //避免重复注册蓝牙状态广播
        if (bluetoothReceiver==null) {
            // onActivityDestroy resets this field to null, so a later initWithPrefix call can
            // register a fresh receiver.
            bluetoothReceiver = new BluetoothStateBroadcastReceive();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mWXSDKInstance.getContext().registerReceiver(bluetoothReceiver, filter);
        }
    }

    /**
     * 预留方法
     *
     * @param params 入参类型
     */
    @UniJSMethod(uiThread = true)
    public void configSDK(Map<String, String> params) {
        // Only the userID key is read; every other key in params is ignored.
        if (params.containsKey("userID")) {
            BleKeyConstants.BLE_USER_ID = params.get("userID");
        }
    }

    /**
     * 设置调用环境
     *
     * @param env 环境
     */
    @UniJSMethod(uiThread = true)
    public void configEnvironment(int env) {
        //设置接口地址
        BleKeyConstants.setBaseUrl(env);
    }

    /**
     * 设置token
     *
     * @param token token
     */
    @UniJSMethod(uiThread = true)
    public void configToken(String token) {
        BleKeyConstants.BLE_TOKEN = token;
    }

    /**
     * 蓝牙连接
     *
     * @param contentWithMachineId 连接设备id
     * @param secret               连接密钥
     * @param success              成功CallBack
     * @param failure              失败CallBack
     */
    @UniJSMethod(uiThread = true)
    public void contentWithMachineId(String contentWithMachineId, String secret, UniJSCallback success, UniJSCallback failure) {
        //当前状态为0或1时不再执行连接
        if (KDBTFuncManager.getInstance().getState()!=null) {
            // getState() returns an object type, which is why it is null-checked before the == 0
            // unboxing; returning here invokes neither callback.
            if (KDBTFuncManager.getInstance().getState() == 0 || KDBTFuncManager.getInstance().getState() == 1) {
                return;
            }
        }
        // These fields are stored before the arguments are validated, so an empty secret is
        // remembered too; reconnection() then skips because it checks the secret first.
        this.machineId = contentWithMachineId;
        this.secret = secret;
        this.success = success;
        this.failure = failure;
        //设置设备id
        BleKeyConstants.BLE_MACHINE_ID = contentWithMachineId;
        // When either callback is null, nothing further happens and no error is reported.
        if (success != null && failure != null) {
            Map<String, Object> map = new HashMap<>();
            //验证数据的有效性
            if (!TextUtils.isEmpty(contentWithMachineId) && !TextUtils.isEmpty(secret)) {
                //设置设备id
                this.contentWithMachineId = contentWithMachineId;
                setDeviceID();
                //检测权限列表中是否有未授权的权限
                if (!CheckPermissionUtils.lacksPermissions(mWXSDKInstance.getContext(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? mPermissions : mPermission)) {
                    this.contentWithMachineId = contentWithMachineId;
                    connects((Activity) mUniSDKInstance.getContext(), true, map, contentWithMachineId, secret, success, failure);
                } else {
                    // Request code 1 sends the user's answer to the first case of
                    // onRequestPermissionsResult, which calls this method again once permission is
                    // granted.
                    ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? mPermissions : mPermission, 1);
                }
            } else {
                map.clear();
                map.put("code", 3102);
                map.put("message", "连接参数错误");
                // invokeAndKeepAlive keeps the JS callback alive so it can fire again, unlike the
                // plain invoke used elsewhere.
                failure.invokeAndKeepAlive(map);
            }
        }
    }

    //缓存重连需求
    public void reconnection() {
        //验证重连密钥
        if (!TextUtils.isEmpty(this.secret)) {
            // The replay passes the top-of-method state check again, so a reconnection requested
            // while the state is 0 or 1 does nothing.
            contentWithMachineId(this.machineId, this.secret, this.success, this.failure);
        }
    }

    @Override
    public void onActivityDestroy() {
        // The null check and the reset make a second destroy call a no-op.
        if (bluetoothReceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Map<String, Object> map = new HashMap<>();
        // Request codes other than 1 and 2 are ignored.
        switch (requestCode) {
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On S and newer at least four results are required: if any of the first three
                    // is denied the code is 3109, otherwise the fourth decides. For example,
                    // {granted, granted, granted, denied} reports 3108, and all four granted
                    // replays the connection.
                    if (grantResults.length > 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                        if (grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                            contentWithMachineId(this.machineId, this.secret, this.success, this.failure);
                        } else {
                            map.put("code", 3108);
                            map.put("message", "应用定位未开启");
                            failure.invoke(map);
                        }
                    } else {
                        map.put("code", 3109);
                        map.put("message", "附近的设备权限未开启");
                        failure.invoke(map);
                    }
                } else {
                    // Before S only the first result is checked.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        contentWithMachineId(this.contentWithMachineId, this.secret, this.success, this.failure);
                    } else {
                        map.put("code", 3108);
                        map.put("message", "应用定位未开启");
                        failure.invoke(map);
                    }
                }
                break;
            case 2:
                // Request code 2 comes from firmwareUpgrade; both of the first two results must be
                // granted to replay it with the stored url and callbacks, otherwise code 1010 is
                // reported.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    firmwareUpgrade(this.url, this.progress, this.success, this.failure);
                } else {
                    map.put("code", 1010);
                    map.put("message", "系统读写权限未开启");
                    failure.invoke(map);
                }
                break;
        }

    }

    /**
     * 监听设备连接状态
     *
     * @param uuid 自定义的uuid
     */
    @UniJSMethod(uiThread = true)
    public void contentStateChange(String uuid, UniJSCallback changeStateCall) {
        //存储回调的uuid值
        getContentState(uuid, changeStateCall);
    }

    @UniJSMethod(uiThread = true)
    public void contentStateRemove(String uuid) {
        removeContentState(uuid);
    }

    /**
     * 断开连接
     *
     * @param success 成功的回调
     * @param failure 失败回调
     */
    @UniJSMethod(uiThread = true)
    public void disContent(UniJSCallback success, UniJSCallback failure) {
        disConnect(success,failure);
    }

    @UniJSMethod(uiThread = true)
    public void sendCMD(Map<String, Object> map, UniJSCallback success, UniJSCallback failure) {
        //验证可执行发送命令的连接状态
        if (!KDBTFuncManager.getConnectStatus()) {
            // The error fields are written into the caller's own command map, and that same map is
            // returned through failure.
            map.put("code", 3103);
            map.put("message", "蓝牙未连接");
            failure.invoke(map);
            return;
        }
        // Each command is wrapped together with its callbacks and appended to the inherited list.
        UniJSCallbackBean bean = new UniJSCallbackBean(map, success, failure);
        list.add(bean);
        //已有指令在执行时只加入队列
        if (list.size() > 1) {
            return;
        }
        // Only the head is examined. If it has no netCmd, or has a netCmd but no btCmd, this
        // method starts nothing for it.
        if (list.size() > 0) {
            if (list.get(0).getMap().containsKey("netCmd")) {
                if (TextUtils.equals("CMD_SETWUGAN", String.valueOf(list.get(0).getMap().get("netCmd")))) {
                    //验证{}中是否有相关命令
                    if (list.get(0).getMap().containsKey("btCmd")) {
                        // A btCmd of exactly "620100" calls closeWG; any other btCmd value calls
                        // openWG.
                        if (TextUtils.equals("620100", String.valueOf(list.get(0).getMap().get("btCmd")))) {
                            this.closeWG();
                        } else {
                            this.openWG();
                        }
                    }
                } else {
                    if (list.get(0).getMap().containsKey("btCmd")) {
                        // Any netCmd other than CMD_SETWUGAN, when paired with a btCmd, goes
                        // through the inherited sendCommand.
                        sendCommand();
                    }
                }
            }
        }
    }

    /**
     * WG信号监听
     *
     * @param uuid 自定义的uuid
     */
    @UniJSMethod(uiThread = true)
    public void wgSignalChange(String uuid, UniJSCallback changeStateCall) {
        //存储回调的uuid值
        getWgSignalChange(uuid, changeStateCall);
    }

    @UniJSMethod(uiThread = true)
    public void wgSignalChangeRemove(String uuid) {
        wgSignalRemove(uuid);
    }

    //================================================RSSI回调方法=========================================================
    @UniJSMethod(uiThread = true)
    public void rssiChange(String key, UniJSCallback changeStateCall) {
        getRssiChange(key, changeStateCall);
    }

    @UniJSMethod(uiThread = true)
    public void rssiChangeRemove(String uuid) {
        rssiBleRemove(uuid);
    }
    //================================================END=========================================================

    /**
     * @param urlFile  升级文件地址
     * @param progress 执行进度回调
     * @param success  成功回调
     * @param failure  失败回调
     */
    @UniJSMethod(uiThread = true)
    //远程升级-返回升级进度
    public void firmwareUpgrade(String urlFile, UniJSCallback progress, UniJSCallback success, UniJSCallback failure) {
        this.url = urlFile;
        this.progress = progress;
        this.success = success;
        this.failure = failure;
        //检测权限列表中是否有未授权的权限
        if (!CheckPermissionUtils.lacksPermissions(mWXSDKInstance.getContext(), permission)) {
            //已授权
            setFirmwareUpgrade(mWXSDKInstance.getContext().getFilesDir().getAbsolutePath(), urlFile, progress, success, failure);
        } else {
            // Request code 2 sends the answer to the second case of onRequestPermissionsResult.
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), permission, 2);
        }
    }

    //输出日志信息
    @UniJSMethod(uiThread = true)
    public void debugLog(UniJSCallback logCallBack) {
        // A static assignment, so each call replaces the previous log callback for every instance.
        LogSendCmd.logCallBack = logCallBack;
    }
}
