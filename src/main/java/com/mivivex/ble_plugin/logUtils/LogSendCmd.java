/*
 * Logs each message at warning level under tag KDBLE-LOG and, while logCallBack is set, also
 * forwards it to that kept-alive JS callback.
 */
package com.mivivex.ble_plugin.logUtils;

import android.util.Log;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

//日志输出，设置回调时同时传给JS
public class LogSendCmd {
    public static UniJSCallback logCallBack;

    public static void log(String message) {
        Log.w("KDBLE-LOG", message);
        if (logCallBack != null) {
            logCallBack.invokeAndKeepAlive(message);
        }
    }
}
