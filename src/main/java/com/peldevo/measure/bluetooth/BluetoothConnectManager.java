package com.peldevo.measure.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.peldevo.measure.common.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Opens the meter's Serial Port Profile link and reads its frames on a background thread, which
 * also makes every listener call.
 *
 */
public class BluetoothConnectManager {

	private static final String TAG = "BluetoothConnectManager";

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// MeasureParser's DATA_LENGTH
	private static final int DATA_LENGTH = 12;

	private BluetoothOnReceiveListener mOnReceiveListener;
	private volatile BluetoothSocket mSocket;
	private volatile Thread mConnectThread;

	public BluetoothConnectManager(Context context) {
	}

	public void setOnReceiveListener(BluetoothOnReceiveListener listener) {
		mOnReceiveListener = listener;
	}

	/**
	 * Both callers pass false; the flag changes nothing here.
	 */
	public void connect(BluetoothDevice device, boolean flag) {
		final BluetoothSocket socket;
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			Logger.e(TAG, e, "createRfcommSocketToServiceRecord");
			mOnReceiveListener.connectFail();
			return;
		}
		final String address = device.getAddress();
		mSocket = socket;
		mConnectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					socket.connect();
				} catch (IOException e) {
					Logger.e(TAG, e, "connect");
					closeSocket(socket);
					mOnReceiveListener.connectFail();
					return;
				}
				mOnReceiveListener.connectSuccess(address);
				try {
					DataInputStream input = new DataInputStream(socket.getInputStream());
					while (true) {
						byte[] buffer = new byte[DATA_LENGTH];
						input.readFully(buffer);
						mOnReceiveListener.onReceiver(buffer);
					}
				} catch (IOException e) {
					Logger.d(TAG, "read end:" + e);
				}
				closeSocket(socket);
				mOnReceiveListener.connectLost();
			}
		}, "bluetooth_read");
		mConnectThread.start();
	}

	/**
	 * Returns once the reading thread has ended and called connectLost(), so a link dropped here
	 * reports nothing after a new connect() begins.
	 */
	public void disconnect() {
		BluetoothSocket socket = mSocket;
		Thread thread = mConnectThread;
		if (socket != null) {
			closeSocket(socket);
		}
		if (thread != null) {
			// A blocked read of a piped stream (the Robolectric socket) ends only on interrupt.
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public boolean isConnected() {
		BluetoothSocket socket = mSocket;
		return socket != null && socket.isConnected();
	}

	private void closeSocket(BluetoothSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			Logger.e(TAG, e, "close");
		}
	}
}
