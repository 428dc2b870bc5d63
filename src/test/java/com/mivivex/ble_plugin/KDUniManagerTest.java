/*
 * Robolectric tests of the module against the KDMachine peripheral built in UniHost. They cover
 * arguments, permissions, unlock, timeouts, disconnect, the command queue, listeners, logging,
 * Bluetooth broadcasts and firmware upgrade. Each test gets fresh ok, fail and state Replies, and
 * link brings machine KD0001 to state 1.
 */
package com.mivivex.ble_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.Collections;

import kd.FileServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KDUniManagerTest extends UniHost {
    /**
     * Replies are reused across steps within a test, so assertions read the latest entry or the
     * whole got list.
     */
    final Reply ok = new Reply("success"), fail = new Reply("failure"), state = new Reply("state");

    /**
     * The prefix "KD" and id "0001" form the name KD0001 that the machine advertises.
     */
    void link(String secret) {
        module.initWithPrefix("KD", ok, fail);
        module.contentStateChange("s", state);
        module.contentWithMachineId("0001", secret, ok, fail);
        answerPermissions(1, 0, 0, 0, 0);
    }

    /**
     * Matches the code entry of a toMap reply by its text; the comma keeps 310 from matching
     * inside 3101.
     */
    static void assertCode(int code, String reply) {
        assertTrue(reply, reply.contains("code=" + code + ","));
    }

    /**
     * Sends the adapter state broadcast that the system would send when Bluetooth turns on or off.
     */
    void bluetooth(int state) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Test
    public void initWithPrefixNeedsPrefix() {
        module.initWithPrefix("", ok, fail);
        assertCode(3101, fail.last());
        module.initWithPrefix("KD", ok, fail);
        assertEquals("{}", ok.last());
    }

    @Test
    public void connectAsksPermissionThenUnlocksAndReportsStates() {
        link(SECRET);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // State 0 comes when scanning starts and state 1 when the secret is answered with 01.
        assertEquals("[{state=0}, {state=1}]", state.got.toString());
        // One {} is from initWithPrefix and one is from the connect success.
        assertEquals("[{}, {}]", ok.got.toString());
        module.contentStateRemove("s");
        module.disContent(ok, fail);
        // With the listener removed, the disconnect's state 2 is not recorded, so the count stays
        // at 2.
        assertEquals(2, state.got.size());
    }

    @Test
    public void connectRejectsBadArgumentsDeniedPermissionsAndBluetoothOff() {
        module.initWithPrefix("KD", ok, fail);
        module.contentWithMachineId("0001", "", ok, fail);
        assertCode(3102, fail.last());
        module.contentWithMachineId("0001", SECRET, ok, fail);
        // -1 marks a denied permission: a denial in third place expects 3109, and one in fifth
        // place expects 3108.
        answerPermissions(1, 0, -1, 0, 0);
        assertCode(3109, fail.last());
        answerPermissions(1, 0, 0, 0, -1);
        assertCode(3108, fail.last());
        shadowOf(adapter).setEnabled(false);
        module.initWithPrefix("KD", ok, fail);
        module.contentWithMachineId("0001", SECRET, ok, fail);
        // 3104 comes from the bleType check in connects() once the adapter is disabled.
        assertCode(3104, fail.last());
    }

    @Test
    public void wrongSecretOrAbsentMachineFailsAndLeavesStateTwo() {
        // A secret the machine rejects gets a reply other than 01, so unlock fails with 3107 and
        // state falls to 2.
        link("wrong");
        assertCode(3107, fail.last());
        assertEquals("{state=2}", state.last());
        module.initWithPrefix("KX", ok, fail);
        module.contentWithMachineId("0001", SECRET, ok, fail);
        // Nine seconds is inside the ten-second scan window, so the state is still 0; one more
        // second triggers 3105.
        idleFor(9);
        assertEquals("{state=0}", state.last());
        idleFor(1);
        assertCode(3105, fail.last());
        assertEquals("{state=2}", state.last());
    }

    @Test
    public void disContentEndsTheLinkOnceThenCommandsFail() {
        link(SECRET);
        module.disContent(ok, fail);
        // The three {} entries are from init, connect and disconnect.
        assertEquals("[{}, {}, {}]", ok.got.toString());
        assertEquals("{state=2}", state.last());
        module.disContent(ok, fail);
        // The link is already at state 2, so both the second disconnect and the later command fail
        // with 3103.
        assertCode(3103, fail.last());
        module.sendCMD(cmd("CMD_GETINFO", "0102"), ok, fail);
        assertCode(3103, fail.last());
    }

    @Test
    public void queuedCommandsAreAnsweredInOrder() {
        link(SECRET);
        Reply answers = new Reply("answers");
        module.sendCMD(cmd("CMD_GETINFO", "0102"), answers, fail);
        module.sendCMD(cmd("CMD_GETINFO", "0a0b"), answers, fail);
        // last() is called only to idle the looper until both replies have arrived.
        answers.last();
        assertEquals("[{data=0102}, {data=0a0b}]", answers.got.toString());
        // The machine received the frames back to back in queue order: 0102 then 0a0b gives {1, 2,
        // 10, 11}.
        assertArrayEquals(new byte[] {1, 2, 10, 11}, machine.received.toByteArray());
    }

    @Test
    public void rssiListenerGetsReadingsUntilRemoved() {
        link(SECRET);
        Reply rssi = new Reply("rssi");
        module.rssiChange("r", rssi);
        idleFor(1);
        // The machine reports -50 as its RSSI, and the poll delivers it one second after
        // registering.
        assertEquals("{rssi=-50}", rssi.last());
        module.rssiChangeRemove("r");
        rssi.got.clear();
        idleFor(2);
        assertTrue(rssi.got.isEmpty());
    }

    @Test
    public void setWuganSendsReadingsToWgListenersUntilClosed() {
        link(SECRET);
        Reply wg = new Reply("wg");
        module.wgSignalChange("w", wg);
        // The test expects 620101 to start WG readings and 620100 to stop them.
        module.sendCMD(cmd("CMD_SETWUGAN", "620101"), ok, fail);
        idleFor(1);
        assertEquals("{rssi=-50}", wg.last());
        module.sendCMD(cmd("CMD_SETWUGAN", "620100"), ok, fail);
        assertEquals("{data=620100}", ok.last());
        wg.got.clear();
        idleFor(2);
        assertTrue(wg.got.isEmpty());
    }

    @Test
    public void debugLogGetsFramesSentAndReceived() {
        Reply log = new Reply("log");
        module.debugLog(log);
        link(SECRET);
        module.sendCMD(cmd("CMD_GETINFO", "0102"), ok, fail);
        log.last();
        // Frames are logged as 发送： or 接收： followed by the hex of the bytes written or notified.
        assertTrue(log.got.contains("发送：0102"));
        assertTrue(log.got.contains("接收：0102"));
    }

    @Test
    public void bluetoothOffDisconnectsAndOnReconnectsInForeground() {
        link(SECRET);
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals("{state=2}", state.last());
        // Bluetooth turning back on while in the background leaves the state at 2; after resume,
        // the same broadcast reconnects to state 1.
        module.onActivityPause();
        bluetooth(BluetoothAdapter.STATE_ON);
        assertEquals("{state=2}", state.last());
        module.onActivityResume();
        bluetooth(BluetoothAdapter.STATE_ON);
        assertEquals("{state=1}", state.last());
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        // An ACL connection broadcast is expected to show a toast naming device KD0001.
        assertEquals("蓝牙设备:KD0001已链接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareUpgradeSendsTheTestServersFileWithProgress() throws Exception {
        byte[] firmware = "forty-five bytes of firmware for machine KD01".getBytes();
        FileServer server = server(firmware);
        module.configEnvironment(1);
        module.configToken("token-1");
        module.configSDK(Collections.singletonMap("userID", "user-1"));
        link(SECRET);
        Reply progress = new Reply("progress"), done = new Reply("done");
        module.firmwareUpgrade("kd.bin", progress, done, fail);
        answerPermissions(2, 0, 0);
        assertEquals("{}", await(done));
        // The 45-byte file gives 44, 88, then 100 percent.
        assertEquals("[{progress=44}, {progress=88}, {progress=100}]", progress.got.toString());
        assertArrayEquals(firmware, machine.received.toByteArray());
        assertEquals("user-1", server.headers.getFirst("userID"));
        // The request headers carry the user id and the machine id given at connect.
        assertEquals("0001", server.headers.getFirst("machineID"));
        server.stop();
    }

    @Test
    public void firmwareUpgradeFailsOnDeniedStorageOrWrongToken() throws Exception {
        FileServer server = server(new byte[20]);
        module.configEnvironment(1);
        module.configToken("token-2");
        module.firmwareUpgrade("kd.bin", ok, ok, fail);
        // Storage permissions use request code 2, and a denial there expects 1010.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(2, 0, -1);
        assertCode(1010, fail.last());
        Reply download = new Reply("download");
        module.firmwareUpgrade("kd.bin", ok, ok, download);
        answerPermissions(2, 0, 0);
        // token-2 does not match the server's token-1, so the download fails with 1011.
        assertCode(1011, await(download));
        server.stop();
    }
}
