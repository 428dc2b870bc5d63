/*
 * Exception carrying a numeric code beside its message, so each failure reaches JS by code; for
 * example, 3103 marks a link that is not connected.
 */
package com.mivivex.ble_plugin.exception;

import java.util.HashMap;
import java.util.Map;

//蓝牙错误：错误码及说明
public class BleException extends Exception {
    private final int code;

    public BleException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    //返回给JS的错误信息 {code, message}
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("message", getMessage());
        return map;
    }
}
