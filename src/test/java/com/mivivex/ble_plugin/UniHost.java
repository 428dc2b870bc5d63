package com.mivivex.ble_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.mivivex.ble_plugin.logUtils.LogSendCmd;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.KDMachine;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

// uni-app's part, shared by the start and the tests: an Activity, the module with its instance,
// Bluetooth on, and the machine KD0001 in range.
public abstract class UniHost {
    static final String SECRET = "kd-secret";
    Activity activity;
    BluetoothAdapter adapter;
    KDMachine machine;
    KDUniManager module;

    // A JavaScript callback that prints and keeps what it gets.
    static class Reply implements UniJSCallback {
        final String name;
        final List<Object> got = new ArrayList<>();

        Reply(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println(name + ": " + data);
            got.add(data);
        }

        String last() {
            idle();
            return got.isEmpty() ? null : String.valueOf(got.get(got.size() - 1));
        }
    }

    @Before
    public void setUpHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        machine = new KDMachine(adapter, "KD0001", SECRET);
        module = new KDUniManager();
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(activity);
    }

    @After
    public void tearDownHost() {
        module.disContent(new Reply("disContent"), new Reply("disContent failure"));
        idle();
        LogSendCmd.logCallBack = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Waits for a reply that comes from another thread.
    static String await(Reply reply) throws InterruptedException {
        for (int i = 0; i < 500 && reply.got.isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        return reply.last();
    }

    static Map<String, Object> cmd(String netCmd, String btCmd) {
        Map<String, Object> map = new HashMap<>();
        map.put("netCmd", netCmd);
        map.put("btCmd", btCmd);
        return map;
    }

    // Answers the last permission request as a user would and forwards it as the host does.
    void answerPermissions(int requestCode, int... results) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        for (int i = 0; i < asked.length; i++) {
            if (results[i] == 0) {
                shadowOf(activity.getApplication()).grantPermissions(asked[i]);
            }
        }
        module.onRequestPermissionsResult(requestCode, asked, results);
        idle();
    }
}
