/*
 * Keeps one process-wide binding to ConnectService and forwards connection commands to it.
 * startBluetoothService binds with BIND_AUTO_CREATE. The ServiceConnection fills mService once the
 * binder arrives, and mService is cleared on disconnect or by stopBluetoothService. Each
 * forwarding call does nothing while mService is null, so commands sent before the binding
 * completes are dropped.
 */
package com.peldevo.measure.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.peldevo.measure.common.Logger;

/**
 * The one ConnectService binding that every screen shares.
 *
 */
public class BluetoothCommonAdapter {

	private static final String TAG = "BluetoothCommonAdapter";

	private static BluetoothCommonAdapter mInstance;

	private ConnectService mService;

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.d(TAG, "onServiceConnected");
			// The cast holds only if ConnectService hands back its IBinderImple, whose getService
			// gives the service object itself.
			mService = ((ConnectService.IBinderImple) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.d(TAG, "onServiceDisconnected");
			mService = null;
		}
	};

	private BluetoothCommonAdapter() {
	}

	/**
	 * Synchronized so that two threads making the first call cannot create two adapters with two
	 * separate bindings.
	 */
	public static synchronized BluetoothCommonAdapter getInstance() {
		if (mInstance == null) {
			mInstance = new BluetoothCommonAdapter();
		}
		return mInstance;
	}

	public void startBluetoothService(Context context) {
		Intent intent = new Intent(context, ConnectService.class);
		context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void stopBluetoothService(Context context) {
		context.unbindService(mServiceConnection);
		// Cleared here because unbindService does not call onServiceDisconnected, which fires only
		// when the service is lost.
		mService = null;
	}

	public boolean isConnected() {
		// False while unbound or before onServiceConnected has run.
		return mService != null && mService.isConnected();
	}

	public void connectDevice(String address) {
		if (mService != null) {
			mService.connectDevice(address);
		}
	}

	public void connectSaveDevice() {
		if (mService != null) {
			mService.connectSaveDevice();
		}
	}

	public void disconnectDevice(BluetoothDevice device, boolean disconnectByMainUI) {
		if (mService != null) {
			mService.disconnectDevice(device, disconnectByMainUI);
		}
	}

	public void authenticate(boolean success) {
		if (mService != null) {
			mService.authentication(success);
		}
	}
}
