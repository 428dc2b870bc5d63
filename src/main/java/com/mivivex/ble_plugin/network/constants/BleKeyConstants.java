/*
 * Static server settings for the plugin. setBaseUrl copies TEST_URL or RELEASE_URL into BASE_URL
 * at call time, so later edits to either take effect only after another call.
 */
package com.mivivex.ble_plugin.network.constants;

public class BleKeyConstants {
    //正式及测试服务器地址，由集成方设置
    public static String RELEASE_URL = "https://release.invalid/";
    public static String TEST_URL = "https://test.invalid/";
    //当前接口地址
    public static String BASE_URL = RELEASE_URL;
    public static String BLE_USER_ID = "";
    public static String BLE_TOKEN = "";
    public static String BLE_MACHINE_ID = "";

    //设置环境：1为测试环境，其他为正式环境
    public static void setBaseUrl(int env) {
        BASE_URL = env == 1 ? TEST_URL : RELEASE_URL;
    }
}
