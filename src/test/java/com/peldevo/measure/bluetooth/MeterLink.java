package com.peldevo.measure.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.peldevo.measure.common.SettingUtils;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part (binding ConnectService) and the meter's (bond state, frames on the shared
 * Robolectric socket) for the tests that need a linked meter. Tests using it set
 * Config.instrumentedPackages to the app's common and bluetooth packages, so that the app's
 * System.currentTimeMillis() follows Robolectric's clock.
 */
public final class MeterLink {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private MeterLink() {
    }

    /** Creates ConnectService and hands its binder to the next bindService, as Android would. */
    public static ConnectService bindService(Application app) {
        ConnectService service = Robolectric.buildService(ConnectService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectService.class), service.onBind(null));
        return service;
    }

    /** The adapter caches remote devices, so this is the device the app works with. */
    public static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** A bonded meter without password, remembered and connected through the shared adapter. */
    public static void connectRemembered(Context context, String mac, String name) {
        SettingUtils.setValueByKey(context, "bond_device_mac", mac);
        SettingUtils.setValueByKey(context, "bond_device_name", name);
        shadowOf(device(mac)).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothCommonAdapter.getInstance().connectDevice(mac);
        send(mac, MeterFrames.frame("00000000", 0, 0, 200));
        until(() -> BluetoothCommonAdapter.getInstance().isConnected());
    }

    /** The meter sends a frame on the socket every caller shares. */
    public static void send(String mac, byte[] frame) {
        try {
            shadowOf(device(mac).createRfcommSocketToServiceRecord(SPP_UUID)).getInputStreamFeeder().write(frame);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the app's reading threads have brought the condition about. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("not reached within 10 s");
    }
}
