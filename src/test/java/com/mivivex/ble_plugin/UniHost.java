/*
 * Shared fixture for the tests. Before each test it builds a Robolectric Activity, enables
 * Bluetooth, creates machine KD0001 holding SECRET and a fresh module bound to that activity.
 * After each test it disconnects if the KDBTFuncManager singleton still holds a link, because that
 * state survives between tests. Helpers drive the main looper, wait for replies from worker
 * threads, serve firmware, build command maps and answer permission requests.
 */
package com.mivivex.ble_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.mivivex.ble_plugin.ble.KDBTFuncManager;
import com.mivivex.ble_plugin.network.constants.BleKeyConstants;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.FileServer;
import kd.KDMachine;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

// uni-app's part for the start and the tests: an Activity, the module, Bluetooth on, machine KD0001.
public abstract class UniHost {
    static final String SECRET = "kd-secret";
    Activity activity;
    BluetoothAdapter adapter;
    KDMachine machine;
    KDUniManager module;

    // A JavaScript callback: prints and keeps what it gets.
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
            // Idles first, so posted main-looper work has delivered its replies; returns null when
            // nothing has arrived.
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
        // The singleton outlives the test, so a link left at state 0 or 1 is ended here.
        Integer state = KDBTFuncManager.getInstance().getState();
        if (state != null && state != 2) {
            module.disContent(new Reply("disContent"), new Reply("disContent failure"));
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String await(Reply reply) throws InterruptedException {
        // Makes up to 500 rounds of idling plus 10 ms sleep, about five seconds, for replies
        // posted from the download thread.
        for (int i = 0; i < 500 && reply.got.isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        return reply.last();
    }

    // The server stand-in with kd.bin as the test server.
    static FileServer server(byte[] firmware) throws IOException {
        File folder = Files.createTempDirectory("firmware").toFile();
        Files.write(new File(folder, "kd.bin").toPath(), firmware);
        FileServer server = new FileServer(folder, "token-1");
        BleKeyConstants.TEST_URL = server.url();
        return server;
    }

    static Map<String, Object> cmd(String netCmd, String btCmd) {
        // Map.of is immutable, so its entries are copied into a HashMap.
        return new HashMap<>(Map.of("netCmd", netCmd, "btCmd", btCmd));
    }

    // Answers the last permission request as a user would; the host forwards it.
    void answerPermissions(int requestCode, int... results) {
        // results needs at least as many entries as permissions were asked. Each 0 is granted on
        // the shadow application before the result is forwarded to the module and the looper is
        // idled.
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
