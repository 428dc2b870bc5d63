/*
 * Handles the three broadcasts that KDUniManager.initWithPrefix registers. ACL connect and
 * disconnect events show a toast with the device name, while adapter state changes update static
 * flags in KDUniManagersUtils. When the adapter is turning off, bleType is cleared and
 * KDBTFuncManager disconnects, with only a log entry for the outcome. When it turns on, bleType is
 * set and KDUniManager.instance reconnects, but only if neither connect nor backgroundType is
 * true.
 */
package com.mivivex.ble_plugin.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.mivivex.ble_plugin.KDUniManager;
import com.mivivex.ble_plugin.ble.KDBTFuncManager;
import com.mivivex.ble_plugin.callback.IBleCallback;
import com.mivivex.ble_plugin.exception.BleException;
import com.mivivex.ble_plugin.utils.KDUniManagersUtils;

public class BluetoothStateBroadcastReceive  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The device is used only by the two ACL cases.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                //蓝牙链接提示信息
                Toast.makeText(context, "蓝牙设备:" + device.getName() + "已链接", Toast.LENGTH_SHORT).show();
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                //断开蓝牙连接
                Toast.makeText(context, "蓝牙设备:" + device.getName() + "已断开", Toast.LENGTH_SHORT).show();
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing extra yields 0, which matches neither handled state; STATE_OFF and
                // STATE_TURNING_ON are also ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    // The disconnect runs on STATE_TURNING_OFF, not on STATE_OFF, so it starts
                    // while the adapter is still shutting down.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.w("KDBLE-LOG", "状态变化：系统蓝牙关闭：" + state);
                        KDUniManagersUtils.bleType = false;
                        //断开连接
                        KDBTFuncManager.disConnect(new IBleCallback() {
                            @Override
                            public void onSuccess(byte[] bytes) {
                                Log.w("KDBLE-LOG", "断开连接成功");
                            }

                            @Override
                            public void onFailure(BleException bleException) {
                                Log.w("KDBLE-LOG", "断开连接失败");
                            }
                        });
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.w("KDBLE-LOG", "状态变化：系统蓝牙开启：" + state);
                        KDUniManagersUtils.bleType = true;
                        // This relies on initWithPrefix having set the static instance;
                        // reconnection() itself does nothing when no secret is cached.
                        if (!KDUniManagersUtils.connect && !KDUniManagersUtils.backgroundType) {
                            KDUniManager.instance.reconnection();
                        }
                        break;
                }
                break;
        }
    }
}
