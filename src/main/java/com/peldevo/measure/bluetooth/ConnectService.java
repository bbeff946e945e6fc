/*
 * Runs a bound Android service that keeps one Bluetooth measuring device connected and announces
 * each change of its connection state as a broadcast intent. connectDevice resolves an address,
 * bonds if needed, and hands the bonded device to BluetoothConnectManager. That manager reports
 * back through mOnReceiveListener, and those callbacks plus the system receivers drive setState.
 * The first valid frame after connecting is parsed by MeasureParser to decide whether
 * authentication is needed, and later frames are rebroadcast with their raw bytes. A background
 * handler thread, started on each successful connection, drops a silent or non-responding link,
 * and a main-thread handler retries the saved device every 30 seconds.
 */
package com.peldevo.measure.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.peldevo.measure.common.Logger;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.common.SettingUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 蓝牙连接Service
 *
 */
public class ConnectService extends Service {
	
	private static final String TAG = "ConnectService";
	
	public static final int BLUE_STATE_BOND_NONE = 0;// 未绑定
	public static final int BLUE_STATE_BONDING = 1;// 绑定中
	public static final int BLUE_STATE_BONDED = 2;// 绑定完成
	public static final int BLUE_STATE_CONNECTING = 3;// 连接中
	public static final int BLUE_STATE_CONNECTED = 4;// 连接完成
	public static final int BLUE_STATE_AUTHENTICATING = 5;// 验证中
	public static final int BLUE_STATE_AUTHENTICATED = 6;// 验证完成
	public static final int BLUE_STATE_CONNECT_FAILED = 7;
	public static final int BLUE_STATE_CONNECT_LOST = 8;// 连接断开
	public static final int BLUE_STATE_DISCONNECTED = 9;// 已取消连接
	public static final int BLUE_STATE_DISCONNECTING = 10;// 取消连接中
	public static final int BLUE_STATE_DATA_RECEIVED = 11;// 接收数据
	
	public static final String ACTION_CONNECTING = "com.jinke.measure.action_connecting";
	public static final String ACTION_CONNECT_SUCCESSFUL = "com.jinke.measure.action_connect_successful";
	public static final String ACTION_CONNECT_FAILED = "com.jinke.measure.action_connect_failed";
	public static final String ACTION_CONNECT_AUTHEN = "com.jinke.measure.action_connect_authenticate";
	public static final String ACTION_CONNECT_LOST = "com.jinke.measure.action_connect_lost";
	public static final String ACTION_DISCONNECT = "com.jinke.measure.action_disconnect";
	public static final String ACTION_DATA_RECEIVE = "com.jinke.measure.action_data_receive";

	public static final String ACTION_DEVICE_BOND_NONE = "com.jinke.measure.action_device_bond_none";
	public static final String ACTION_DEVICE_BONDING = "com.jinke.measure.action_device_bonding";
	public static final String ACTION_DEVICE_BONDED = "com.jinke.measure.action_device_bonded";
	
	// A signature permission that only this app holds. Below API 33 the receivers of the actions
	// above take broadcasts only from senders that hold it.
	public static final String PERMISSION_CONNECT_STATE = "com.peldevo.measure.permission.CONNECT_STATE";

	public static final String EXTRA_DATA = "com.jinke.measure.extra_data";
	public static final String DEVICE_ADDRESS = "com.jinke.measure.device_address";
	
	private static final int MESSAGE_WRONG_PROTOCOL = 1000;
	private static final int MESSAGE_CONNECT_LOST = 1001;
	
	private HandlerThread mHandlerThread;
	private Handler mHandler;
	
	private BluetoothDevice mDevice;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothConnectManager mConnectManager;
	private int mState;
	private byte[] mBuffer;
	private Date mBufferDate;
	/**
	 * Milliseconds after a successful connection within which a valid frame must arrive; otherwise
	 * MESSAGE_WRONG_PROTOCOL reports a failure and drops the device.
	 */
	private int timeOutDuration = 30 * 1000;
	
	/**
	 * Polls every 30 seconds: each message runs autoConnect and schedules the next one, so the
	 * loop lasts until stop or onDestroy removes message 0. It is built with no looper argument
	 * while the service is constructed, so it runs on the main thread.
	 */
	private Handler mAutoConnectHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			autoConnect();
			mAutoConnectHandler.sendEmptyMessageDelayed(0, 30*1000);
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder whose only job is to give clients the service instance
		// for direct method calls.
		return new IBinderImple();
	}

	public class IBinderImple extends Binder {
		
		public ConnectService getService() {
			return ConnectService.this;
		}
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// Adapter on/off, bond changes and ACL disconnects all feed mBTStateReceiver, while
		// pairing requests go to a separate receiver that answers with a fixed PIN.
		registerReceiver(mBTStateReceiver, filter);
		registerReceiver(mBTPairingReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
		// The first automatic attempt runs 30 seconds after creation.
		mAutoConnectHandler.sendEmptyMessageDelayed(0, 30*1000);
		setState(BLUE_STATE_BOND_NONE);
	}
	
	private void autoConnect() {
		Logger.e(TAG, "autoConnect begin");
		// mAutoConnecting stays true from here until the first frame is handled or the link is
		// lost or fails, so overlapping polls don't start a second connection.
		if (mAutoConnecting) {
			return;
		}
		// Proceeds only from BOND_NONE, BONDED, CONNECT_FAILED or CONNECT_LOST. After a disconnect
		// from the main UI (DISCONNECTING/DISCONNECTED), retries stay blocked until something
		// resets the state.
		if (mState == BLUE_STATE_DISCONNECTED || mState == BLUE_STATE_DISCONNECTING ||
				mState == BLUE_STATE_AUTHENTICATING || mState == BLUE_STATE_AUTHENTICATED
				|| mState == BLUE_STATE_BONDING || mState == BLUE_STATE_CONNECTING
				|| mState == BLUE_STATE_CONNECTED || mState == BLUE_STATE_DATA_RECEIVED) {
			return;
		}
		// The MAC of the last bonded device comes from settings; an empty value means there is
		// nothing to reconnect to.
		String address = SettingUtils.getValueByKey(this, SettingUtils.BOND_DEVICE_MAC, "");
		if (address != null && address.length() > 0) {
			mAutoConnecting = true;
			connectDevice(address);
		}
	}
	
	/**
	 * A manual retry passes the same guards as the timer.
	 */
	public void connectSaveDevice() {
		autoConnect();
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(mBTStateReceiver);
		unregisterReceiver(mBTPairingReceiver);
		// Ends the retry loop and quits the watchdog thread's looper, if one was started.
		mAutoConnectHandler.removeMessages(0);
		if (mHandlerThread != null) {
			mHandlerThread.quit();
		}
		super.onDestroy();
	}
	
	/**
	 * Only the authenticated states count; CONNECTED means the link is up but no valid frame has
	 * been accepted yet.
	 */
	public boolean isConnected() {
		return (mState == BLUE_STATE_AUTHENTICATED 
				|| mState == BLUE_STATE_DATA_RECEIVED);
	}
	
	private void setState(int state) {
		// A repeated state is dropped so listeners see each change once. DATA_RECEIVED is the
		// exception, because it must broadcast every new frame.
		if (state == mState && state != BLUE_STATE_DATA_RECEIVED) return;
		this.mState = state;
		Logger.e(TAG, "setState:" + state);
		String action = null;
		
		// Every state maps to an action except DISCONNECTING, which sends nothing; CONNECTED
		// reuses the connecting action.
		switch (mState) {
		case BLUE_STATE_BOND_NONE:
			action = ACTION_DEVICE_BOND_NONE;
			break;
		case BLUE_STATE_BONDING:
			action = ACTION_DEVICE_BONDING;
			break;
		case BLUE_STATE_BONDED:
			action = ACTION_DEVICE_BONDED;
			break;
		case BLUE_STATE_CONNECTING:
			action = ACTION_CONNECTING;
			break;
		case BLUE_STATE_CONNECTED:
			action = ACTION_CONNECTING;
			break;
		case BLUE_STATE_AUTHENTICATING:
			action = ACTION_CONNECT_AUTHEN;
			break;
		case BLUE_STATE_AUTHENTICATED:
			action = ACTION_CONNECT_SUCCESSFUL;
			break;
		case BLUE_STATE_CONNECT_FAILED:
			action = ACTION_CONNECT_FAILED;
			break;
		case BLUE_STATE_DISCONNECTED:
			action = ACTION_DISCONNECT;
			break;
		case BLUE_STATE_CONNECT_LOST:
			action = ACTION_CONNECT_LOST;
			break;
		case BLUE_STATE_DATA_RECEIVED:
			action = ACTION_DATA_RECEIVE;
			break;
		default:
			break;
		}
		
		if (action != null) {
			Intent intent = new Intent(action);
			// Each broadcast carries the latest frame and the device address when they are known.
			if (mBuffer != null) {
				intent.putExtra(EXTRA_DATA, mBuffer);
			}
			if (mDevice != null) {
				intent.putExtra(DEVICE_ADDRESS, mDevice.getAddress());
			}
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Applies an external authentication result; a result that arrives while the service is not in
	 * AUTHENTICATING counts as a failure.
	 */
	public void authentication(boolean success) {
		if (mState == BLUE_STATE_AUTHENTICATING) {
			if (success) {
				setState(BLUE_STATE_AUTHENTICATED);
				Logger.e(TAG, "BLUE_STATE_AUTHENTICATED  authentication");
			} else {
				setState(BLUE_STATE_CONNECT_FAILED);
			}
		} else {
			setState(BLUE_STATE_CONNECT_FAILED);
		}
	}
	
	/**
	 * Assigns BOND_NONE directly, so no broadcast is sent. If the manager then reports
	 * connectLost, that callback also stays silent because it ignores BOND_NONE.
	 */
	public void stop() {
		Logger.d(TAG, "disconnect");
		mAutoConnectHandler.removeMessages(0);
		mState = BLUE_STATE_BOND_NONE;
		if (null != mDevice && null != mConnectManager) {
			mConnectManager.disconnect();
		}
		if(mHandler != null){
			if(mHandler.hasMessages(MESSAGE_CONNECT_LOST)){
				mHandler.removeMessages(MESSAGE_CONNECT_LOST);
			}
			if(mHandler.hasMessages(MESSAGE_WRONG_PROTOCOL)){
				mHandler.removeMessages(MESSAGE_WRONG_PROTOCOL);
			}
		}
		mDevice = null;
		mBuffer = null;
		mBufferDate = null;
	}
	
	public void disconnectDevice(BluetoothDevice device, Boolean disconnectByMainUI) {
		Logger.d(TAG, "disconnectDevice");
		if (null == device) {
			return;
		}
		
		// Requests for any device other than the current one are ignored.
		if (null == mDevice || !mDevice.getAddress().equals(device.getAddress())) {
			return;
		}
		
		// The state chosen here decides what connectLost or connectFail broadcasts next.
		// DISCONNECTING becomes DISCONNECTED and also blocks autoConnect; BOND_NONE stays silent.
		if (disconnectByMainUI) {
			mState = BLUE_STATE_DISCONNECTING;
		} else {
			mState = BLUE_STATE_BOND_NONE;
		}
		
		if (null != mConnectManager) {
			mConnectManager.disconnect();
		}
		
		if(mHandler != null){
			if(mHandler.hasMessages(MESSAGE_CONNECT_LOST)){
				mHandler.removeMessages(MESSAGE_CONNECT_LOST);
			}
			if(mHandler.hasMessages(MESSAGE_WRONG_PROTOCOL)){
				mHandler.removeMessages(MESSAGE_WRONG_PROTOCOL);
			}
		}
		
		
		// With no current device, mBTStateReceiver ignores later system events until another
		// connection starts.
		mDevice = null;
		mBuffer = null;
		mBufferDate = null;
	}
	
	/**
	 * While true, a device with a non-default password counts as authenticated without the
	 * remembered-password check.
	 */
	private boolean mAutoConnecting;
	
	private BroadcastReceiver mBTPairingReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {  
			// Answers any pairing request for the current device through BondUtils: it sets a
			// fixed PIN and cancels pairing user input. The intent's own device is not checked.
			if (mDevice != null) {
				try
				{
					BondUtils.setPin(mDevice.getClass(), mDevice, "000000");
					BondUtils.cancelPairingUserInput(mDevice.getClass(), mDevice);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private BroadcastReceiver mBTStateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Events other than adapter on/off must name a device, and every event is dropped when
			// no device is current.
			if ((null == device && !BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) || null == mDevice) return;
			if (null != device && !device.getAddress().equals(mDevice.getAddress())) {
				Logger.d(TAG, "device.getAddress() :" + device.getAddress());
				Logger.d(TAG, "mDevice.getAddress():" + mDevice.getAddress());
				return;
			}
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						-1);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					mOnReceiveListener.connectLost();
					break;
				case BluetoothAdapter.STATE_ON:
					break;
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
					.equals(action)) {
				if (null != mDevice) {
					// The bond state is read from mDevice itself, not from the intent extras.
					if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
						mOnReceiveListener.connectLost();
						setState(BLUE_STATE_BOND_NONE);
					} else if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						// Bonding has finished, so connecting starts at once, as in
						// connectDevice's bonded case.
						setState(BLUE_STATE_BONDED);
						setState(BLUE_STATE_CONNECTING);
						mConnectManager.connect(mDevice, false);
					} else if (mDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
						setState(BLUE_STATE_BONDING);
					}
				}
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
					.equals(action)) 
			{
				Logger.d(TAG, "ACTION_ACL_DISCONNECTED");
				if (null != mConnectManager) {
					Logger.d(TAG, "mConnectManager isConnected:" + mConnectManager.isConnected());
				}
				// Any ACL drop ends the session. connectLost first broadcasts CONNECT_LOST, or
				// DISCONNECTED after a UI disconnect; the state then returns to BOND_NONE so
				// autoConnect may retry.
				mOnReceiveListener.connectLost();
				setState(BLUE_STATE_BOND_NONE);
			}
		}

	};
	
	public void connectDevice(String address) {
		if (null == address) {
			return;
		}
		
		// The manager is created once and reused for every later connection.
		if (null == mConnectManager) {
			mConnectManager = new BluetoothConnectManager(getApplicationContext());
			mConnectManager.setOnReceiveListener(mOnReceiveListener);
		}
		
		// Any current device is dropped quietly as BOND_NONE first, so its lost callback
		// broadcasts nothing.
		if (null != mDevice) {
			disconnectDevice(mDevice, false);
		}
		
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			setState(BLUE_STATE_CONNECT_FAILED);
		}
		mDevice = device;
		// An unbonded device gets a bond request and waits for the BONDED broadcast. A device that
		// is already bonding just waits, and a bonded device connects now.
		switch (device.getBondState()) {
		case BluetoothDevice.BOND_NONE:
			try {
				setState(BLUE_STATE_BONDING);
				BondUtils.createBond(device.getClass(), device);
			} catch (Exception e) {
				// A failed bond request appends its stack trace to ErrorLog.txt in the cache
				// directory, creating the file if needed.
				String errorFileName=MeasureConstants.CACHE_DIR+"/ErrorLog.txt"; 
				File file_log=new File(errorFileName); 
				try { 
					if(!file_log.exists()) {
						file_log.createNewFile(); 
					}
					//FileWriter 对象，以追加的形式将异常信息写入ErrorLog.txt 
					FileWriter fw=new FileWriter(errorFileName,true); 
					PrintWriter pw=new PrintWriter(fw); 
					e.printStackTrace(pw); 
					pw.flush(); 
					pw.close(); 
					fw.close(); 
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				e.printStackTrace();
			}
			break;
		case BluetoothDevice.BOND_BONDING:
			setState(BLUE_STATE_BONDING);
			break;
		case BluetoothDevice.BOND_BONDED:
			setState(BLUE_STATE_BONDED);
			setState(BLUE_STATE_CONNECTING);
			mConnectManager.connect(device, false);
			break;
		}
		
	}
	
	private BluetoothOnReceiveListener mOnReceiveListener = new BluetoothOnReceiveListener() {

		@Override
		public void onReceiver(byte[] buffer) {
			// The time and bytes are stored before the null check, so the inactivity watchdog
			// counts even a null delivery as traffic.
			mBufferDate = new Date(System.currentTimeMillis());
			mBuffer = buffer;
			if (buffer == null) {
				return;
			}
			// Only frames arriving in CONNECTED are parsed. An invalid frame leaves the state
			// unchanged and the protocol timeout keeps running.
			if (mState == BLUE_STATE_CONNECTED) {
				MeasureParser parser = new MeasureParser(buffer, getApplicationContext());
				if (parser.isValid()) {
					if (null != mHandler && mHandler.hasMessages(MESSAGE_WRONG_PROTOCOL)) {
						mHandler.removeMessages(MESSAGE_WRONG_PROTOCOL);
					}
					
					// A non-default password is accepted at once if it is remembered or this is an
					// automatic reconnect; otherwise the state waits in AUTHENTICATING for
					// authentication().
					if (parser.isNeedAuthenticate()) {
						if (parser.isRememberedPassword()) {
							setState(BLUE_STATE_AUTHENTICATED);
						} else if (mAutoConnecting) {
							setState(BLUE_STATE_AUTHENTICATED);
						} else {
							setState(BLUE_STATE_AUTHENTICATING);
						}
					} else {
						setState(BLUE_STATE_AUTHENTICATED);
					}
				}
				// Cleared after the first parsed frame, whether or not it was valid.
				mAutoConnecting = false;
			} else if (mState == BLUE_STATE_AUTHENTICATED
					|| (mState == BLUE_STATE_DATA_RECEIVED && mBuffer != null)) {
				// Once authenticated, each frame rebroadcasts DATA_RECEIVED with the new bytes.
				// Frames arriving in AUTHENTICATING are stored but not broadcast.
				setState(BLUE_STATE_DATA_RECEIVED);
			}
			
			if (buffer != null) {
				// Prints each frame as uppercase two-digit hex; for example, bytes 0x0A,0xFF print
				// as 0AFF.
				for (int i = 0; i < buffer.length; i++) {
					String hex = Integer.toHexString(buffer[i] & 0xff);
					if (hex.length() == 1) {
						hex = '0' + hex;
					}
					System.out.print(hex.toUpperCase());
				}
			}
			System.out.println();
		}

		@Override
		public void connectSuccess(String address) {
			// Each successful connection replaces the watchdog thread, quitting the old one first.
			if (mHandlerThread != null) {
				mHandlerThread.quit();
			}
			mHandlerThread = new HandlerThread("bluetooth_connect");
			mHandlerThread.start();
			mHandler = new Handler(mHandlerThread.getLooper()) {
				public void handleMessage(final android.os.Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case MESSAGE_CONNECT_LOST:
						Date date = new Date(System.currentTimeMillis());
						// Once a frame has arrived and the link is in use, two or more whole
						// seconds without a callback trigger a disconnect. For example, a last
						// frame at 10.4 s checked at 12.5 s gives 2100/1000 = 2.
						if (null != mBufferDate && (mState == BLUE_STATE_DATA_RECEIVED
								|| mState == BLUE_STATE_CONNECTED 
								|| mState == BLUE_STATE_AUTHENTICATED || mState == BLUE_STATE_AUTHENTICATING)) {
							int duration = (int) ((date.getTime() - mBufferDate.getTime()) / 1000);
							if (duration >= 2) {
								mConnectManager.disconnect();
							}
						}
						// Reschedules itself, so the check repeats every second until connectLost,
						// connectFail, stop or disconnectDevice removes it.
						mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_LOST, 1000);
						break;
					case MESSAGE_WRONG_PROTOCOL:
						// No valid frame arrived within timeOutDuration, so this is reported as a
						// failure and the device is then dropped quietly.
						mOnReceiveListener.connectFail();
						disconnectDevice(mDevice, false);
						break;
					}
				}
			};
			mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_LOST, 1000);
			// The watchdog is queued before the CONNECTED broadcast, and the protocol timeout
			// after it.
			setState(BLUE_STATE_CONNECTED);
			mHandler.sendEmptyMessageDelayed(MESSAGE_WRONG_PROTOCOL, timeOutDuration);
		}

		@Override
		public void connectLost() {
			// Cancels the watchdog and timeout and ends any auto-connect. DISCONNECTING becomes
			// DISCONNECTED, BOND_NONE stays silent, and any other state reports CONNECT_LOST.
			if (null != mHandler) {
				if (mHandler.hasMessages(MESSAGE_CONNECT_LOST)) {
					mHandler.removeMessages(MESSAGE_CONNECT_LOST);
				}
				if (mHandler.hasMessages(MESSAGE_WRONG_PROTOCOL)) {
					mHandler.removeMessages(MESSAGE_WRONG_PROTOCOL);
				}
			}
			mAutoConnecting = false;
			if (mState == BLUE_STATE_DISCONNECTING) {
				setState(BLUE_STATE_DISCONNECTED);
			} else {
				if (mState != BLUE_STATE_BOND_NONE) {
					setState(BLUE_STATE_CONNECT_LOST);
				}
			}
		}

		@Override
		public void connectFail() {
			// Same handling as connectLost, except that it reports CONNECT_FAILED.
			if (null != mHandler) {
				if (mHandler.hasMessages(MESSAGE_CONNECT_LOST)) {
					mHandler.removeMessages(MESSAGE_CONNECT_LOST);
				}
				if (mHandler.hasMessages(MESSAGE_WRONG_PROTOCOL)) {
					mHandler.removeMessages(MESSAGE_WRONG_PROTOCOL);
				}
			}
			mAutoConnecting = false;
			if (mState == BLUE_STATE_DISCONNECTING) {
				setState(BLUE_STATE_DISCONNECTED);
			} else {
				if (mState != BLUE_STATE_BOND_NONE) {
					setState(BLUE_STATE_CONNECT_FAILED);
				}
			}
		}
	};
	
	/**
	 * Null after stop or disconnectDevice.
	 */
	public BluetoothDevice getmDevice() {
		return mDevice;
	}

	public void setmDevice(BluetoothDevice mDevice) {
		this.mDevice = mDevice;
	}

}
