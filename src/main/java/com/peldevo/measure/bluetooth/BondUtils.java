/*
 * Looks up createBond, setPin and cancelPairingUserInput by name on btClass, invokes them on
 * btDevice and unboxes the Boolean each returns. Failures of the lookup or the call reach the
 * caller as exceptions.
 */
package com.peldevo.measure.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Calls BluetoothDevice's own pairing methods by reflection.
 *
 */
public class BondUtils {

	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		return (Boolean) createBondMethod.invoke(btDevice);
	}

	public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
		Method setPinMethod = btClass.getMethod("setPin", byte[].class);
		// getBytes turns the PIN into the byte array setPin takes, using the platform's default
		// charset.
		return (Boolean) setPinMethod.invoke(btDevice, pin.getBytes());
	}

	public static boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method cancelMethod = btClass.getMethod("cancelPairingUserInput");
		return (Boolean) cancelMethod.invoke(btDevice);
	}
}
