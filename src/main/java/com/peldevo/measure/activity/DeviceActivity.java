/*
 * Lists nearby Bluetooth devices whose names start with MeasureConstants.DEVICE_PRIFIX, connects
 * the one the user taps through the shared BluetoothCommonAdapter singleton, and shows pairing and
 * connection progress. Discovery results arrive in mSearchDevices, which fills mDeviceList and
 * redraws the list adapter. Connection broadcasts from ConnectService arrive in mDeviceConnect,
 * which maps each action to a message code for mConnectHandler; that handler updates mIsConnected,
 * the progress or password dialog and the title bar. The tapped device's MAC and name are saved
 * through SettingUtils, so a later launch restores it as the bound device, and cancelConnect
 * clears them. While a scan runs, mScanHandler ticks once per second and drives a countdown on the
 * search button.
 */
package com.peldevo.measure.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.measure.R;
import com.peldevo.measure.bluetooth.BluetoothCommonAdapter;
import com.peldevo.measure.bluetooth.ConnectService;
import com.peldevo.measure.bluetooth.MeasureParser;
import com.peldevo.measure.common.Logger;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.common.SettingUtils;
import com.peldevo.measure.entity.DeviceData;
import com.peldevo.measure.view.CustomDialog;
import com.peldevo.measure.view.CustomProgressDialog;
import com.peldevo.measure.view.Title;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DeviceActivity extends BaseActivity implements DialogInterface.OnCancelListener {
	private static String TAG = "DeviceActivity";

	/**
	 * Message codes that mDeviceConnect posts to mConnectHandler. Each code stands for one
	 * ConnectService broadcast action.
	 */
	private static final int MESSAGE_BONDING = 0;
	private static final int MESSAGE_BONDED = 1;
	private static final int MESSAGE_CONNECTING = 2;
	private static final int MESSAGE_CONNECTED = 3;
	private static final int MESSAGE_AUTHEENTING = 4;
	private static final int MESSAGE_DISCONNECTED = 5;
	private static final int MESSAGE_CONNECT_FAILED = 6;
	private static final int MESSAGE_CONNECT_LOST = 7;

	/**
	 * Number of countdown ticks, one second apart. From 60, countDown shows 60 down to 0, which is
	 * 61 labels, and stops discovery on the next tick, when the count has reached -1.
	 */
	private static final long SCAN_PERIOD = 60;
	/**
	 * True from startBluetoothDeviceScan until stopBluetoothScan runs or the countdown expires. It
	 * decides whether the search button starts or stops a scan.
	 */
	private boolean mIsScaning;

	private Title mTitleView;
	private ListView mListView;
	private DeviceListAdapter mListAdapter;
	private ArrayList<DeviceData> mDeviceList;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Device last tapped, or restored from settings in onCreate. Rows and the title compare
	 * against it by MAC address.
	 */
	private DeviceData mBondDevice;
	private long mCountdownTime;
	Button mSearchButton;
	Button mConnectButton;

	/**
	 * Set by every mConnectHandler case. It is also true during authentication, because the link
	 * is up while the password is still pending. cancelConnect and the password confirm click
	 * branch on it.
	 */
	private boolean mIsConnected;

	private CustomProgressDialog mProgressDialog;
	private CustomDialog mPasswordDialog;

	/**
	 * Rebuilt from each authentication broadcast's payload. It is null until the first such
	 * broadcast arrives.
	 */
	private MeasureParser mMeasureParser;

	/**
	 * 扫描设备时候倒计时
	 */
	private Handler mScanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each tick calls countDown(false), and countDown posts the next tick itself. A single
			// sendEmptyMessage therefore starts the whole chain. Message code 0 is the only code
			// used.
			countDown(false);
		}
	};

	/**
	 * Registered for ACTION_FOUND, scan mode changes and adapter state changes, but only
	 * ACTION_FOUND adds rows. Every intent's extras are logged first.
	 */
	public final BroadcastReceiver mSearchDevices = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle b = intent.getExtras();
			Object[] objs = b.keySet().toArray();
			if (objs != null) {
				for (int i = 0; i < objs.length; i++) {
					String key = objs[i].toString();
					Log.e(key, String.valueOf(b.get(key)));
				}
			}
			// Scan mode and state broadcasts carry no device, so they stop here.
			BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (dev == null) {
				return;
			}
			ParcelUuid[] ids = dev.getUuids();
			if (ids != null) {
				for (int i = 0; i < ids.length; i++) {
					String key = ids[i].toString();
					Log.e(TAG, "ID:" + key);
				}
			}

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Devices with no name, or with a name lacking the prefix, are skipped.
				if (StringUtils.isEmpty(dev.getName())) {
					return;
				}
				if (!dev.getName().startsWith(MeasureConstants.DEVICE_PRIFIX)) {
					return;
				}
				// Discovery can report the same device more than once. Matching by MAC keeps one
				// row per device. The bound device added by addConnectedDevice also blocks a
				// duplicate row.
				if (mDeviceList != null && mDeviceList.size() > 0) {
					for (int i = 0; i < mDeviceList.size(); i++) {
						if (dev.getAddress().equals(mDeviceList.get(i).getMacAddres())) {
							return;
						}
					}
				}
				DeviceData data = new DeviceData();
				data.setDeviceName(dev.getName());
				data.setDeviceUUID("");
				data.setMacAddres(dev.getAddress());
				mDeviceList.add(data);
				// The same list object is passed again. setData calls notifyDataSetChanged so the
				// new row is drawn.
				mListAdapter.setData(mDeviceList);
				Logger.d(TAG, "ACTION_FOUND:" + dev.getAddress() + " " + dev.getBondState());
			}
		}
	};

	/**
	 * Used with a 1000 ms delay, so a final status text stays readable for one second before the
	 * dialog closes.
	 */
	private Handler mProgressDismisshandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgressDialog.dismiss();
		}
	};

	/**
	 * Every case sets mIsConnected. Only connected, disconnected, failed and lost call
	 * refreshSubView. Failure shows no toast when no progress dialog is open, unlike disconnect
	 * and lost.
	 */
	private Handler mConnectHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.e(TAG, "handleMessage:" + msg.what);
			switch (msg.what) {
			case MESSAGE_BONDING:
				mIsConnected = false;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.setMessage(getResources().getString(R.string.pairing));
				}
				break;
			case MESSAGE_BONDED:
				mIsConnected = false;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.setMessage(getResources().getString(R.string.paired));
				}
				break;
			case MESSAGE_CONNECTING:
				mIsConnected = false;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.setMessage(getResources().getString(R.string.connecting));
				}
				break;
			case MESSAGE_CONNECTED:
				mIsConnected = true;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.setMessage(getResources().getString(R.string.connected));
					mProgressDismisshandler.sendEmptyMessageDelayed(0, 1000);
				} else {
					Toast.makeText(DeviceActivity.this, R.string.connected, Toast.LENGTH_SHORT).show();
				}
				refreshSubView();
				break;
			case MESSAGE_AUTHEENTING:
				mIsConnected = true;
				// The dialog is already open, so it is left as is. showPasswordDialog would clear
				// the typed text.
				if (mPasswordDialog != null && mPasswordDialog.isShowing()) {

				} else {
					showPasswordDialog();
				}
				break;
			case MESSAGE_DISCONNECTED:
				mIsConnected = false;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.setMessage(getResources().getString(R.string.disconnected));
					mProgressDismisshandler.sendEmptyMessageDelayed(0, 1000);
				} else {
					Toast.makeText(DeviceActivity.this, R.string.disconnected, Toast.LENGTH_SHORT).show();
				}
				refreshSubView();
				break;
			case MESSAGE_CONNECT_FAILED:
				mIsConnected = false;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.setMessage(getResources().getString(R.string.connect_failed));
					mProgressDismisshandler.sendEmptyMessageDelayed(0, 1000);
				}
				refreshSubView();
				break;
			case MESSAGE_CONNECT_LOST:
				mIsConnected = false;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.setMessage(getResources().getString(R.string.disconnected));
					mProgressDismisshandler.sendEmptyMessageDelayed(0, 1000);
				} else {
					Toast.makeText(DeviceActivity.this, R.string.disconnected, Toast.LENGTH_SHORT).show();
				}
				refreshSubView();
				break;
			}
		}
	};

	/**
	 * Turns ConnectService actions into mConnectHandler codes. BOND_NONE and DATA_RECEIVE are only
	 * logged, and the address extra is used only in logs.
	 */
	public final BroadcastReceiver mDeviceConnect = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String address = intent.getStringExtra(ConnectService.DEVICE_ADDRESS);
			if (ConnectService.ACTION_DEVICE_BOND_NONE.equals(action)) {
				Logger.d(TAG, "ACTION_DEVICE_BOND_NONE");

			} else if (ConnectService.ACTION_DEVICE_BONDING.equals(action)) {
				Logger.d(TAG, "ACTION_DEVICE_BONDING：" + address);
				mConnectHandler.sendEmptyMessage(MESSAGE_BONDING);

			} else if (ConnectService.ACTION_DEVICE_BONDED.equals(action)) {
				Logger.d(TAG, "ACTION_DEVICE_BONDED：" + address);
				mConnectHandler.sendEmptyMessage(MESSAGE_BONDED);

			} else if (ConnectService.ACTION_CONNECTING.equals(action)) {
				Logger.d(TAG, "ACTION_CONNECTING");
				mConnectHandler.sendEmptyMessage(MESSAGE_CONNECTING);

			} else if (ConnectService.ACTION_CONNECT_SUCCESSFUL.equals(action)) {
				Logger.d(TAG, "ACTION_CONNECT_SUCCESSFUL");
				mConnectHandler.sendEmptyMessage(MESSAGE_CONNECTED);

			} else if (ConnectService.ACTION_CONNECT_FAILED.equals(action)) {
				Logger.d(TAG, "ACTION_CONNECT_FAILED");
				mConnectHandler.sendEmptyMessage(MESSAGE_CONNECT_FAILED);
			} else if (ConnectService.ACTION_CONNECT_LOST.equals(action)) {
				Logger.d(TAG, "ACTION_CONNECT_LOST");
				mConnectHandler.sendEmptyMessage(MESSAGE_CONNECT_LOST);
			} else if (ConnectService.ACTION_CONNECT_AUTHEN.equals(action)) {
				Logger.d(TAG, "ACTION_CONNECT_AUTHEN");
				byte[] data = intent.getByteArrayExtra(ConnectService.EXTRA_DATA);
				// The parser is replaced before the message is posted, so the confirm click checks
				// the password against this broadcast's data.
				mMeasureParser = new MeasureParser(data, getApplicationContext());
				mConnectHandler.sendEmptyMessage(MESSAGE_AUTHEENTING);
			} else if (ConnectService.ACTION_DATA_RECEIVE.equals(action)) {
				Logger.d(TAG, "ACTION_DATA_RECEIVE");

			} else if (ConnectService.ACTION_DISCONNECT.equals(action)) {
				Logger.d(TAG, "ACTION_DISCONNECT");
				mConnectHandler.sendEmptyMessage(MESSAGE_DISCONNECTED);

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_main);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		String deviceMac = SettingUtils.getValueByKey(this, SettingUtils.BOND_DEVICE_MAC, "");
		String deviceName = SettingUtils.getValueByKey(this, SettingUtils.BOND_DEVICE_NAME, "");
		// 如果之前连接过设备，则默认显示已连接设备
		if (deviceMac.length() > 0 && deviceName.length() > 0) {
			mBondDevice = new DeviceData();
			mBondDevice.setDeviceName(deviceName);
			mBondDevice.setMacAddres(deviceMac);

			Logger.d(TAG, "deviceName:" + deviceName);
			Logger.d(TAG, "macAddres:" + deviceMac);

			// mIsConnected is taken from the adapter only when a bound device was restored.
			if (BluetoothCommonAdapter.getInstance().isConnected()) {
				mIsConnected = true;
			}

		} else {
			mBondDevice = null;
		}

		// Views must exist before refreshSubView and addConnectedDevice's later redraw use them.
		initSubView();
		registerReceiverOfBluetooth();
		registerReceiverOfService();

		mDeviceList = new ArrayList<DeviceData>();
		// Adds the bound device only while the adapter reports a live connection.
		addConnectedDevice();// 添加已经连接的设备

		refreshSubView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters both receivers registered in onCreate. stopBluetoothScan then does nothing
		// unless a scan is running.
		unregisterReceiver(mSearchDevices);
		unregisterReceiver(mDeviceConnect);

		stopBluetoothScan();
	}

	private void initSubView() {
		mTitleView = (Title) findViewById(R.id.title_device);
		mTitleView.setTitleName(R.string.bt_device_connect);
		mTitleView.setBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backToHome();
			}
		});
		mTitleView.setRightItemHide(false);

		mListView = (ListView) findViewById(R.id.device_list);
		mListAdapter = new DeviceListAdapter(this);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(mDeviceListItemClickListener);

		mSearchButton = (Button) findViewById(R.id.device_search_button);
		mSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mIsScaning) {
					// After discovery starts, the list is rebuilt with only the connected bound
					// device, so it stays on top of new results.
					startBluetoothDeviceScan();
					mDeviceList.clear();
					addConnectedDevice();// 添加已经连接的设备
					mListAdapter.setData(mDeviceList);
				} else {
					stopBluetoothScan();
				}
			}
		});

		// The disconnect button runs cancelConnect. refreshSubView enables it only while a bound
		// device is connected.
		mConnectButton = (Button) findViewById(R.id.device_disconnect_button);
		mConnectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelConnect();
			}
		});
	}

	private void addConnectedDevice() {
		// A null list is checked because the method may run before mDeviceList is set.
		if (mBondDevice != null && BluetoothCommonAdapter.getInstance().isConnected() && mDeviceList != null) {
			mDeviceList.add(mBondDevice);
		}
	}

	/**
	 * Title and button follow the adapter's isConnected, not mIsConnected. For example, a bound
	 * device with the adapter reporting disconnected shows the unconnected label and a disabled
	 * button. The final setData redraws the rows so their icons follow the same state.
	 */
	private void refreshSubView() {
		if (mBondDevice == null) {
			mTitleView.setRightIcon(R.drawable.link_none);
			mTitleView.setRightItemName(R.string.unconnected);
			mTitleView.setRightTextBlueColor(false);
		} else {
			if (BluetoothCommonAdapter.getInstance().isConnected()) {
				mTitleView.setRightTextBlueColor(true);
				mTitleView.setRightIcon(R.drawable.link);
				mTitleView.setRightItemName(mBondDevice.getDeviceName());
			} else {
				mTitleView.setRightTextBlueColor(false);
				mTitleView.setRightIcon(R.drawable.link_none);
				mTitleView.setRightItemName(R.string.unconnected);
			}
		}

		if (mBondDevice != null && BluetoothCommonAdapter.getInstance().isConnected()) {
			mConnectButton.setEnabled(true);
		} else {
			mConnectButton.setEnabled(false);
		}

		mListAdapter.setData(mDeviceList);
	}

	private void backToHome() {
		stopBluetoothScan();
		onBackPressed();
	}

	private void registerReceiverOfBluetooth() {
		IntentFilter intentFilter = new IntentFilter();
		// System discovery broadcasts, registered without a permission, unlike the service
		// receiver below.
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mSearchDevices, intentFilter);
	}

	private void registerReceiverOfService() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectService.ACTION_DEVICE_BOND_NONE);
		intentFilter.addAction(ConnectService.ACTION_DEVICE_BONDING);
		intentFilter.addAction(ConnectService.ACTION_DEVICE_BONDED);
		intentFilter.addAction(ConnectService.ACTION_CONNECTING);
		intentFilter.addAction(ConnectService.ACTION_CONNECT_SUCCESSFUL);
		intentFilter.addAction(ConnectService.ACTION_CONNECT_FAILED);
		intentFilter.addAction(ConnectService.ACTION_CONNECT_LOST);
		intentFilter.addAction(ConnectService.ACTION_CONNECT_AUTHEN);
		intentFilter.addAction(ConnectService.ACTION_DISCONNECT);
		intentFilter.addAction(ConnectService.ACTION_DATA_RECEIVE);
		// From API 33 the receiver is registered as not exported, and below it senders must hold
		// this app's signature permission, so only broadcasts from this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mDeviceConnect, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mDeviceConnect, intentFilter, ConnectService.PERMISSION_CONNECT_STATE, null);
		}
	}

	private void startBluetoothDeviceScan() {
		Logger.e(TAG, "startBluetoothDeviceScan");
		// Fetches the default adapter again. A discovery already running is cancelled so
		// startDiscovery begins a fresh one.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		// The flag is set before the first tick, so the button already acts as stop while the
		// countdown shows.
		mIsScaning = true;
		perpareForSearch();
		mBluetoothAdapter.startDiscovery();
	}

	private void stopBluetoothScan() {
		// Does nothing when no scan is running, so onDestroy and the list click can call it
		// freely.
		if (mIsScaning) {
			mIsScaning = false;
			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
			}
			countDown(true);
			// Drops the pending tick. If it were left, countDown(false) would run with the count
			// just reset to 60 and show the stop countdown again for another 61 seconds, though no
			// scan is running.
			mScanHandler.removeMessages(0);
		}
	}

	private void perpareForSearch() {
		mCountdownTime = SCAN_PERIOD;
		// The first tick runs at once, so the button shows the countdown without a one-second gap.
		mScanHandler.sendEmptyMessage(0);
	}

	/**
	 * 设置倒计时显示
	 */
	private void countDown(boolean isReset) {
		if (isReset) {
			mCountdownTime = SCAN_PERIOD;
			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
			}
			mSearchButton.setText(R.string.search_device);
		} else if (mCountdownTime >= 0) {
			// Label is stop text + bracket prefix + remaining count + second unit + bracket
			// suffix.
			String countString = getResources().getString(R.string.stop) + getResources().getString(R.string.bracket_prefix) + mCountdownTime + getResources().getString(R.string.second_unit)
					+ getResources().getString(R.string.bracket_suffix);
			mSearchButton.setText(countString);
			mCountdownTime--;
			mScanHandler.sendEmptyMessageDelayed(0, 1000);
		} else {
			// Expiry clears the scanning flag here, because stopBluetoothScan is not called on
			// this path.
			mIsScaning = false;
			mCountdownTime = SCAN_PERIOD;
			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
			}
			mSearchButton.setText(R.string.search_device);
		}
	}

	private void cancelConnect() {
		// When nothing is connected, only an open progress dialog is updated. Otherwise the bound
		// device is disconnected through the adapter, looked up by its MAC. In both cases the
		// saved MAC and name are cleared, but mBondDevice keeps its value.
		if (!mIsConnected) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.setMessage(getResources().getString(R.string.disconnected));
				mProgressDismisshandler.sendEmptyMessageDelayed(0, 1000);
			}
		} else if (mBondDevice != null) {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mBondDevice.getMacAddres());
			BluetoothCommonAdapter.getInstance().disconnectDevice(device, true);
		}
		SettingUtils.setValueByKey(this, SettingUtils.BOND_DEVICE_MAC, "");
		SettingUtils.setValueByKey(this, SettingUtils.BOND_DEVICE_NAME, "");
	}

	/**
	 * Holds a reference to the activity's list, not a copy. Row state reads the activity's
	 * mBondDevice.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private Context mContext;
		private List<DeviceData> mDataList;

		public DeviceListAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			// A null or empty list counts as zero rows.
			if (mDataList != null && mDataList.size() > 0) {
				return mDataList.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0. The click listener looks rows up by position.
			return 0;
		}

		public void setData(List<DeviceData> data) {
			mDataList = data;
			DeviceListAdapter.this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mDataList != null && mDataList.size() > 0) {
				// A new row is inflated on every call and convertView is not reused. The holder
				// only groups the row's views for this call.
				convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.device_list_item, null);
				DeviceData device = mDataList.get(position);
				ViewHolder holder = new ViewHolder();
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.device_list_item_icon);
				holder.txtName = (TextView) convertView.findViewById(R.id.device_item_name);
				holder.markIcon = (ImageView) convertView.findViewById(R.id.device_img_arrow);
				// The link icon and the arrow are shown only for the bound device's MAC, and only
				// while the adapter reports connected.
				if (mBondDevice != null && device.getMacAddres().equals(mBondDevice.getMacAddres()) && BluetoothCommonAdapter.getInstance().isConnected()) {
					holder.imgIcon.setImageResource(R.drawable.link);
				} else {
					holder.imgIcon.setImageResource(R.drawable.link_none);
				}
				if (mBondDevice != null && device.getMacAddres().equals(mBondDevice.getMacAddres()) && BluetoothCommonAdapter.getInstance().isConnected()) {
					holder.markIcon.setVisibility(View.VISIBLE);
				} else {
					holder.markIcon.setVisibility(View.INVISIBLE);
				}
				holder.txtName.setText(device.getDeviceName());
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView imgIcon;
			TextView txtName;
			ImageView markIcon;
		}
	}

	private AdapterView.OnItemClickListener mDeviceListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

			// Discovery is stopped before the connection attempt starts.
			stopBluetoothScan();

			DeviceData device = mDeviceList.get(index);

			BluetoothCommonAdapter.getInstance().connectDevice(device.getMacAddres());

			// The tapped device becomes the bound device and is saved before any connection result
			// arrives. A failed attempt still leaves it saved until cancelConnect runs.
			mBondDevice = device;

			SettingUtils.setValueByKey(DeviceActivity.this, SettingUtils.BOND_DEVICE_MAC, mBondDevice.getMacAddres());
			SettingUtils.setValueByKey(DeviceActivity.this, SettingUtils.BOND_DEVICE_NAME, mBondDevice.getDeviceName());

			refreshSubView();
			// The dialog opens with the pairing text. Later mConnectHandler messages replace that
			// text.
			showProgressDialog();
		}
	};

	private void showProgressDialog() {
		// Each call creates a new dialog and replaces the field. Passing this as the cancel
		// listener makes cancelling the dialog run cancelConnect.
		mProgressDialog = CustomProgressDialog.show(DeviceActivity.this, getResources().getString(R.string.pairing), true, false, this);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelConnect();
	}

	private DialogInterface.OnCancelListener mPasswodCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			// Dismisses the password dialog and shows a progress dialog with the connecting text.
			// cancelConnect then disconnects, and the resulting broadcast updates that dialog.
			mPasswordDialog.dismiss();
			showProgressDialog();
			mProgressDialog.setMessage(getResources().getString(R.string.connecting));
			cancelConnect();
		}
	};

	private View.OnClickListener mPasswordCancelClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same steps as mPasswodCancelListener, started by the dialog's cancel button.
			mPasswordDialog.dismiss();
			showProgressDialog();
			mProgressDialog.setMessage(getResources().getString(R.string.connecting));
			cancelConnect();
		}
	};

	private View.OnClickListener mPasswordConfirmClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// If the link dropped while the dialog was open, a failure text shows for one second
			// instead of checking the password.
			if (mIsConnected) {
				String password = mPasswordDialog.getEditText();
				if (password == null || password.length() == 0) {
					Toast.makeText(DeviceActivity.this, R.string.input_password, Toast.LENGTH_SHORT).show();
					return;
				}
				boolean flag = false;
				// With no parser, the flag stays false and the user sees the wrong-password toast.
				if(mMeasureParser!=null){
					flag= mMeasureParser.authenticae(password);
				}
				if (flag) {
					mPasswordDialog.dismiss();
					showProgressDialog();
					mProgressDialog.setMessage(getResources().getString(R.string.connected));
					// Only after the local check passes is the adapter told that authentication
					// succeeded.
					BluetoothCommonAdapter.getInstance().authenticate(true);
				} else {
					Toast.makeText(DeviceActivity.this, R.string.mistake_password, Toast.LENGTH_SHORT).show();
				}
			} else {
				mPasswordDialog.dismiss();
				showProgressDialog();
				mProgressDialog.setMessage(getResources().getString(R.string.connect_failed));
				mProgressDismisshandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	private void showPasswordDialog() {
		// The progress dialog is closed before the password prompt appears.
		mProgressDialog.dismiss();
		// Created once and reused. It cannot be cancelled with back, and input length is capped at
		// MeasureConstants.PASSWORD_LENGHT.
		if (mPasswordDialog == null) {
			mPasswordDialog = new CustomDialog(this, getResources().getString(R.string.input_password), mPasswordCancelClick, mPasswordConfirmClick, CustomDialog.DIALOG_TYPE_EDIT);
			mPasswordDialog.setCancelable(false);
			mPasswordDialog.setOnCancelListener(mPasswodCancelListener);
			mPasswordDialog.setEditTextMaxLength(MeasureConstants.PASSWORD_LENGHT);
		}
		// Cleared on every prompt, so an earlier wrong password is not shown again.
		mPasswordDialog.setEditText("");
		
		if (!mPasswordDialog.isShowing()) {
			mPasswordDialog.show();
		}
	}
}
