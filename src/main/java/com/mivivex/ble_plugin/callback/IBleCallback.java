/*
 * Result of one Bluetooth operation: reply bytes on success, or a coded BleException.
 */
package com.mivivex.ble_plugin.callback;

import com.mivivex.ble_plugin.exception.BleException;

//蓝牙操作结果回调
public interface IBleCallback {
    void onSuccess(byte[] bytes);

    void onFailure(BleException bleException);
}
