package com.peldevo.measure.bluetooth;

/**
 * Callbacks of BluetoothConnectManager, made from its reading thread (connectFail also from
 * connect() when no socket can be made).
 *
 */
public interface BluetoothOnReceiveListener {

	/**
	 * One frame of MeasureParser's length, read from the meter.
	 */
	void onReceiver(byte[] buffer);

	void connectSuccess(String address);

	/**
	 * The link ended, also after disconnect().
	 */
	void connectLost();

	void connectFail();
}
