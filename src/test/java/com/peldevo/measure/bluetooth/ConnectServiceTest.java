/*
 * Tests ConnectService against a meter simulated through MeterLink and MeterFrames, with
 * Robolectric instrumenting the app's common and bluetooth packages. Setup binds the service,
 * starts the Bluetooth service, idles the main looper and connects the remembered meter at MAC,
 * and teardown stops both. The first test checks that a silent meter is dropped with
 * ACTION_CONNECT_LOST, reconnected after it sends a frame again, and that no extra thread named
 * bluetooth_connect remains. The second test checks that only an ACL disconnect of the meter's own
 * address drops the link.
 */
package com.peldevo.measure.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;

/** A meter that falls silent is dropped and the remembered one is connected again. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.peldevo.measure.common", "com.peldevo.measure.bluetooth"})
public class ConnectServiceTest {

    // The address of the remembered meter. The disconnect test sends it back in
    // ACTION_ACL_DISCONNECTED to stand for the meter's own link going down.
    private static final String MAC = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothCommonAdapter link = BluetoothCommonAdapter.getInstance();
    private ConnectService service;

    @Before
    public void connectRememberedMeter() {
        service = MeterLink.bindService(app);
        link.startBluetoothService(app);
        // Idled between starting the Bluetooth service and connecting, so work posted by the start
        // runs first.
        shadowOf(Looper.getMainLooper()).idle();
        MeterLink.connectRemembered(app, MAC, "FLY-2001");
    }

    @After
    public void stopService() {
        service.stop();
        link.stopBluetoothService(app);
    }

    @Test
    public void silentMeterIsDroppedAndConnectedAgain() {
        // Baseline count of connect threads while the first connection is still up.
        long connectThreads = connectThreads();
        // Advances the main looper by three seconds with no frame from the meter, after which the
        // link must be down and the lost broadcast sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MeterLink.until(() -> !link.isConnected());
        assertTrue(sent(ConnectService.ACTION_CONNECT_LOST));

        // The meter is back: a new socket for the next connection.
        ShadowBluetoothDevice.reset();
        // Advances a further 30 seconds before the meter sends a frame. The frame carries the
        // all-zero password, a blowing rate of 0 and a temperature of 20.0, read in tenths as in
        // the parser test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        MeterLink.send(MAC, MeterFrames.frame("00000000", 0, 0, 200));
        MeterLink.until(link::isConnected);
        assertEquals(MAC, service.getmDevice().getAddress());
        // the first connection's thread has ended, and the service's last one ends with it
        MeterLink.until(() -> connectThreads() == connectThreads);
        service.onDestroy();
        MeterLink.until(() -> connectThreads() == connectThreads - 1);
    }

    private static long connectThreads() {
        // Counts live threads in the whole JVM by name, so the count covers threads started inside
        // the service.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("bluetooth_connect")).count();
    }

    @Test
    public void theMetersLinkDownIsALostLink() {
        // Cleared so a lost-link broadcast from before this point cannot satisfy the final check.
        shadowOf(app).clearBroadcastIntents();
        BluetoothDevice other = MeterLink.device("00:11:22:33:44:66");
        // A disconnect for a different address leaves the meter's link up.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(link.isConnected());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, MeterLink.device(MAC)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(link.isConnected());
        assertTrue(sent(ConnectService.ACTION_CONNECT_LOST));
    }

    private boolean sent(String action) {
        // Scans every broadcast the shadow application has recorded since the last clear, and
        // returns true at the first intent with this action.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
