/*
 * Runs one full session of the module's JS-facing calls in order, printing every reply through
 * Reply. It configures prefix, environment, token, user id, listeners and logging, then connects
 * to machine 0001 and answers its permission request. It then sends two commands, upgrades
 * firmware from the local file server, passes through background and foreground, and disconnects.
 */
package com.mivivex.ble_plugin;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import kd.FileServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: the app's calls against the stand-ins, printing every reply. mvn -B test -Dtest=KDExample
@RunWith(RobolectricTestRunner.class)
public class KDExample extends UniHost {
    @Test
    public void run() throws Exception {
        // Fifty bytes are sent in three 20-byte chunks, so progress reads 40, 80, then 100.
        FileServer server = server(new byte[50]);

        module.initWithPrefix("KD", new Reply("initWithPrefix"), new Reply("initWithPrefix failure"));
        module.configEnvironment(1);
        module.configToken("token-1");
        module.configSDK(Collections.singletonMap("userID", "user-1"));
        module.contentStateChange("state-1", new Reply("contentStateChange"));
        module.rssiChange("rssi-1", new Reply("rssiChange"));
        module.wgSignalChange("wg-1", new Reply("wgSignalChange"));
        module.debugLog(new Reply("debugLog"));

        module.contentWithMachineId("0001", SECRET, new Reply("contentWithMachineId"), new Reply("contentWithMachineId failure"));
        // Each 0 grants the permission at that position in the request with code 1.
        answerPermissions(1, 0, 0, 0, 0);
        idleFor(1);

        module.sendCMD(cmd("CMD_GETINFO", "0102"), new Reply("sendCMD"), new Reply("sendCMD failure"));
        module.sendCMD(cmd("CMD_SETWUGAN", "620101"), new Reply("sendCMD WG"), new Reply("sendCMD WG failure"));
        // The second command is written only after the first is answered. One second also lets the
        // one-second RSSI poll deliver a reading.
        idleFor(1);

        Reply done = new Reply("firmwareUpgrade");
        module.firmwareUpgrade("kd.bin", new Reply("firmwareUpgrade progress"), done, new Reply("firmwareUpgrade failure"));
        answerPermissions(2, 0, 0);
        // await polls because the download runs on its own thread before posting back to the main
        // looper.
        assertEquals("{}", await(done));

        module.onActivityPause();
        module.onActivityResume();
        module.disContent(new Reply("disContent"), new Reply("disContent failure"));
        idle();
        server.stop();
    }
}
