/*
 * Holds, in final fields, one queued command map with the success and failure callbacks that
 * answer it. KDUniManagersUtils reads btCmd from the map and calls one of the two callbacks when
 * the write is answered or fails.
 */
package com.mivivex.ble_plugin.bean;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Map;

//指令队列中的一条指令及其回调
public class UniJSCallbackBean {
    private final Map<String, Object> map;
    private final UniJSCallback success, failure;

    public UniJSCallbackBean(Map<String, Object> map, UniJSCallback success, UniJSCallback failure) {
        this.map = map;
        this.success = success;
        this.failure = failure;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public UniJSCallback getSuccess() {
        return success;
    }

    public UniJSCallback getFailure() {
        return failure;
    }
}
