/*
 * Shows live wind and temperature readings from the saved Bluetooth device and adds them to a
 * Measurement passed in the launching intent. onCreate loads that measurement, the saved device
 * and the save mode from settings, then registers mDeviceConnect. That receiver reacts to
 * connection broadcasts by enabling or graying the screen and retrying lost connections, and it
 * passes valid data frames to operateOnData. operateOnData updates the display and may call
 * saveCurrentData, which stores the record and updates the statistics on a serial executor, then
 * reports back through mSaveSuccessfulHandler. Several Handlers repost themselves every second
 * (save countdown, wind arrow, reconnect counter) and run until their messages are removed.
 */
package com.peldevo.measure.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.measure.R;
import com.peldevo.measure.bluetooth.BluetoothCommonAdapter;
import com.peldevo.measure.bluetooth.ConnectService;
import com.peldevo.measure.bluetooth.MeasureParser;
import com.peldevo.measure.common.Logger;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.common.SettingUtils;
import com.peldevo.measure.common.TranformUtils;
import com.peldevo.measure.db.access.RecordAccess;
import com.peldevo.measure.entity.DeviceData;
import com.peldevo.measure.entity.MeasureData;
import com.peldevo.measure.entity.Measurement;
import com.peldevo.measure.view.CustomProgressDialog;
import com.peldevo.measure.view.Title;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the cancel listener so that cancelling the reconnect progress dialog calls onCancel,
 * which stops retrying and disconnects.
 */
public class MeasureActivity extends BaseActivity implements DialogInterface.OnCancelListener{

	/**
	 * Built from the saved MAC and name; null unless both are non-empty.
	 */
	private DeviceData mBondDevice;
	private Measurement mMeasurement;

	private TextView mTimerTextView;
	private TextView mWindText;
	private TextView mWindUnitText;
	private TextView mTemperatureText;
	private TextView mTemperatureUnitText;
	private TextView mNameText;
	private TextView mNumberText;
	private RelativeLayout mRightTopLayout;
	private RelativeLayout mRightMiddleLayout;
	private RelativeLayout mLeftTopLayout;

	private Button mSaveButton;

	private ImageView mArrowImage;
	private ImageView mWindImage;
	private ImageView mTemperatureImage;

	private Title mTitleView;

	/**
	 * True while the mArrowHandler loop is running, so a second loop is never started on top of
	 * it.
	 */
	private boolean mIsReceiveing;
	/**
	 * Latest valid reading; saves and the arrow animation read it, so it is null until the first
	 * valid frame arrives.
	 */
	private MeasureParser mCurrentParser;
	/**
	 * Only while this is true do failure or lost broadcasts start reconnecting; it is cleared
	 * after about 30 seconds of failures or when the dialog is cancelled.
	 */
	private boolean mIsConnected;

	private final static String TAG = "MeasureActivity";

	/**
	 * ACTIVE means manual saving by button; AUTO_STOP means auto mode is chosen but idle;
	 * AUTO_START means the countdown is running and flagged readings are not saved directly.
	 */
	private int mSaveStatus;
	private static final int SAVE_STATUS_ACTIVE = 0x0;
	private static final int SAVE_STATUS_AUTO_START = 0x1;
	private static final int SAVE_STATUS_AUTO_STOP = 0x2;

	/**
	 * Seconds left before the next automatic save, counted down by mSaveTimerHandler.
	 */
	private int mTimerCount;
	/**
	 * Time of the last save triggered by an incoming reading, used only for the 600 ms throttle in
	 * operateOnData.
	 */
	private Date mLastSaveDate;

	private CustomProgressDialog mProgressDialog;

	/*
	 * flash number text controls
	 */
	private int mNumberFlash = 0;
	/**
	 * Non-null only while a count flash is running.
	 */
	private Timer mFlashTimer;

	/**
	 * Incremented once per second by mProgressCounthandler during reconnection; reaching 30 ends
	 * the retries.
	 */
	private int mFailedTimerCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.measure_main);

		/*
		 * ready for the controllers on the page
		 */
		mMeasurement = (Measurement) getIntent().getSerializableExtra(MeasureConstants.KEY_MEASUREMENT);
		// An empty default for either setting means no device, and mBondDevice stays null.
		String bondMacAddres = SettingUtils.getValueByKey(this, SettingUtils.BOND_DEVICE_MAC, "");
		String bondDeviceName = SettingUtils.getValueByKey(this, SettingUtils.BOND_DEVICE_NAME, "");
		if (bondMacAddres.length() > 0 && bondDeviceName.length() > 0) {
			mBondDevice = new DeviceData();
			mBondDevice.setDeviceName(bondDeviceName);
			mBondDevice.setMacAddres(bondMacAddres);
		} else {
			mBondDevice = null;
		}

		// Any stored save period index selects auto mode, starting idle; the -1 default selects
		// manual saving.
		int index = SettingUtils.getIntByKey(this, SettingUtils.SAVE_PERIOD_UNIT_INDEX, -1);
		Logger.d(TAG, "oncreate:index:"+index);
		if (index != -1) {
			mSaveStatus = SAVE_STATUS_AUTO_STOP;
		} else {
			mSaveStatus = SAVE_STATUS_ACTIVE;
		}

		// Must run before setSubViewDisable or setSubViewEnable, which use the views looked up
		// here; it also reads mBondDevice, which is set just above.
		initSubView();
		
		
		if (mBondDevice == null) {// not bonded a device
			Toast.makeText(this, R.string.no_connected_device, Toast.LENGTH_LONG).show();
			setSubViewDisable();
			mIsConnected = false;
		} else {

			// A bonded device that is not currently connected is treated the same as having no
			// device.
			if ( BluetoothCommonAdapter.getInstance().isConnected() == false ) {
				Toast.makeText(this, R.string.no_connected_device, Toast.LENGTH_LONG).show();
				setSubViewDisable();
				mIsConnected = false;
			} else {
				setSubViewEnable();
				mIsConnected = true;
			}
		}

		// Registered after the views exist, because every handled broadcast touches them.
		registerReceiverOfService();
		
		// Unlike initSubView, this dereferences mMeasurement directly, so a measurement must have
		// been passed in.
		dataCountUptoMax();
	}

	/**
	 * When the measurement is full, stops auto mode, disables the save button and shows the count
	 * in red. It is called at the end of both setSubView methods, so the full state overrides
	 * their enabling of the button.
	 */
	private void dataCountUptoMax(){
		if (mMeasurement.getDataCount() >= MeasureConstants.MAX_MEASURE_COUNT) {
			if (mSaveStatus == SAVE_STATUS_AUTO_START) {
				mSaveStatus = SAVE_STATUS_AUTO_STOP;
			}

			mSaveButton.setEnabled(false);
			mSaveButton.setText(R.string.save_full);
			mNumberText.setTextColor(getResources().getColor(R.color.red));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration done in onCreate.
		unregisterReceiver(mDeviceConnect);
		// The self-posting handlers would otherwise keep running for the destroyed screen.
		stopTimer();
		mArrowHandler.removeMessages(0);
		mProgressCounthandler.removeMessages(0);
	}

	/**
	 * Stops the save countdown and the arrow loop; the reconnect counter is removed in onDestroy.
	 */
	public void onBackPressed() {
		stopTimer();
		mArrowHandler.removeMessages(0);
		super.onBackPressed();
	}

	/**
	 * Listens for the six ConnectService actions handled in mDeviceConnect.
	 */
	private void registerReceiverOfService() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectService.ACTION_CONNECT_FAILED);
		filter.addAction(ConnectService.ACTION_CONNECT_LOST);
		filter.addAction(ConnectService.ACTION_CONNECT_SUCCESSFUL);
		filter.addAction(ConnectService.ACTION_CONNECTING);
		filter.addAction(ConnectService.ACTION_DEVICE_BONDING);
		filter.addAction(ConnectService.ACTION_DATA_RECEIVE);
		// The three-argument overload with RECEIVER_NOT_EXPORTED exists only from API 33. The flag,
		// and below it the signature permission, keep the receiver from getting broadcasts sent by
		// other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mDeviceConnect, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mDeviceConnect, filter, ConnectService.PERMISSION_CONNECT_STATE, null);
		}
	}

	/**
	 * Runs each broadcast on the main thread and updates the screen according to connection state
	 * or incoming data.
	 */
	public final BroadcastReceiver mDeviceConnect = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ConnectService.ACTION_CONNECT_SUCCESSFUL.equals(action)) {
				// Ends the reconnect counter, shows the connected message, and dismissProgress
				// hides it one second later.
				mProgressCounthandler.removeMessages(0);
				showProgress(getResources().getString(R.string.connected));
				dismissProgress();
				mIsConnected = true;
				setSubViewEnable();
				setTitleRightText();
				Log.e(TAG, "ACTION_CONNECT_SUCCESSFUL");
			} else if (ConnectService.ACTION_CONNECTING.equals(action)) {
				// nothing to do while connecting
			} else if (ConnectService.ACTION_DEVICE_BONDING.equals(action)) {
				// nothing to do while bonding
			} else if (ConnectService.ACTION_CONNECT_FAILED.equals(action)
					|| ConnectService.ACTION_CONNECT_LOST.equals(action)) {
				/*
				 * when connect failed we should try to connect after sometime
				 * that's why we call the connect again.
				 */
				if (mIsConnected) {
					// The first failure with no dialog showing starts a reconnect session; later
					// failures while the dialog is up skip this block and only check the count
					// below.
					if (mProgressDialog == null || !mProgressDialog.isShowing()) {
						mFailedTimerCount = 0;
						mProgressCounthandler.removeMessages(0);
						// Starts the once-per-second counter that measures how long reconnection
						// has been tried.
						mProgressCounthandler.sendEmptyMessageDelayed(0, 1000);
						
						showProgress(getResources().getString(R.string.auto_connecting));
						// Auto saving is paused rather than kept; the user must start it again
						// after reconnecting.
						if (mSaveStatus == SAVE_STATUS_AUTO_START) {
							mSaveStatus = SAVE_STATUS_AUTO_STOP;
						}
						stopTimer();
						setSubViewDisable();
						setTitleRightText();

						// Stopping the arrow loop here lets the next valid frame start it again.
						if (mIsReceiveing) {
							mArrowHandler.removeMessages(0);
							mIsReceiveing = false;
						}
					}
					

					// After about 30 one-second ticks retrying stops, and clearing mIsConnected
					// makes later failure broadcasts do nothing.
					if (mFailedTimerCount >= 30) {
						mIsConnected = false;
						mProgressCounthandler.removeMessages(0);
						showProgress(getResources().getString(R.string.connect_failed));
						dismissProgress();
					} else {
						// Each retry that fails sends another failure broadcast, which comes back
						// here until the counter reaches 30.
						BluetoothCommonAdapter.getInstance().connectSaveDevice();
					}
				}
				Log.e(TAG, "ACTION_CONNECT_FAILED||ACTION_CONNECT_LOST");
			} else if (ConnectService.ACTION_DATA_RECEIVE.equals(action)) {
				// Frames that arrive while the adapter reports no connection are dropped.
				if (BluetoothCommonAdapter.getInstance().isConnected() == false) {
					return;
				}

				byte[] data = intent.getByteArrayExtra(ConnectService.EXTRA_DATA);
				if (data == null) {
					return;
				}

				// The parser checks the raw bytes; invalid frames change nothing on screen.
				MeasureParser parser = new MeasureParser(data, getApplicationContext());
				if (parser.isValid()) {
					operateOnData(parser);

					// The arrow loop starts on the first valid frame, after operateOnData has set
					// mCurrentParser, which the loop reads.
					if (!mIsReceiveing) {
						mArrowHandler.sendEmptyMessage(0);
						mIsReceiveing = true;
					}
				}

			}
		}

	};

	/**
	 * Shows the reading in the user's units and saves it when the device flags it for saving.
	 */
	private void operateOnData(MeasureParser parser) {
		Log.e(TAG, "operateOnData:" + parser.getMeasureData().getMeasureDate());
		MeasureData measureData = parser.getMeasureData();
		float temperature = TranformUtils.getShowTemperatureData(measureData.getTemperature(), this);
		mTemperatureText.setText("" + temperature);

		// The sign is dropped for display; wind direction is shown by the arrow through
		// ismWindDown.
		int windSpeed = TranformUtils.getShowWindData(measureData.getBlowingRate(), this);
		mWindText.setText("" + Math.abs(windSpeed));

		// This is the count before this reading is saved; mSaveSuccessfulHandler shows the new
		// count later.
		int dataCount = mMeasurement.getDataCount();

		setNumberText(dataCount);

		mCurrentParser = parser;
		// Flagged readings are skipped while the auto countdown is running, so saving is left to
		// the timer.
		if (mCurrentParser.isNeedSave() && (mSaveStatus != SAVE_STATUS_AUTO_START)) {
			// save the data
			Date date = new Date(System.currentTimeMillis());
			if (mLastSaveDate != null) {
				// A flagged reading within 600 ms of the last one is ignored: after a save at 0
				// ms, a reading at 450 ms gives diff 450 and returns, one at 700 ms is saved.
				int diff = (int) (date.getTime() - mLastSaveDate.getTime());
				if (diff < 600) {
					return;
				}
			}

			saveCurrentData();
			// Set even if the save returned early or is later skipped in the background task.
			mLastSaveDate = date;
		}
	}

	/**
	 * Shared by the save button, the auto countdown and operateOnData.
	 */
	private void saveCurrentData() {
		// Checked on the calling thread before any background work starts: there is nothing to save
		// before the first reading. The count itself is raised only inside the thread.
		if (mCurrentParser == null || mMeasurement.getDataCount() >= MeasureConstants.MAX_MEASURE_COUNT) {
			return;
		}

		// Saves run one after another, so two quick saves cannot both pass the checks below.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// mCurrentParser is read when the task runs, so a newer reading that arrived
				// meanwhile is the one saved.
				MeasureData measureData = mCurrentParser.getMeasureData();
				// A reading whose measure date is already stored, or one that finds the measurement
				// full, is skipped. The count, average, max and min then stay unchanged, and no
				// success message is sent.
				if (mMeasurement.getDataCount() >= MeasureConstants.MAX_MEASURE_COUNT
						|| RecordAccess.isExistMeasureData(MeasureActivity.this, measureData.getMeasureDate())) /* same record is exist */{
					return;
				}

				// Links the record to the current measurement before storing it.
				measureData.setMeasureId(mMeasurement.getMeasureID());
				RecordAccess.saveRecord(MeasureActivity.this, measureData);

				int blowingRate = measureData.getBlowingRate();
				// Running average from the old average and count: average 10 over 4 readings plus
				// a rate of 15 gives 55, and 55 / 5 = 11.0.
				double sumValue = (mMeasurement.getAverageValue() * mMeasurement.getDataCount()) + blowingRate;
				double average = sumValue / (mMeasurement.getDataCount() + 1);
				mMeasurement.setAverageValue(TranformUtils.roundFloatToInt((float) average));
				// Raised only after the average, which needs the old count.
				mMeasurement.setDataCount(mMeasurement.getDataCount() + 1);

				// Maximum and minimum use the raw blowing rate, not the value converted for
				// display.
				if (mMeasurement.getMaxValue() < measureData.getBlowingRate()) {
					mMeasurement.setMaxValue(measureData.getBlowingRate());
				}

				if (mMeasurement.getMinValue() > measureData.getBlowingRate()) {
					mMeasurement.setMinValue(measureData.getBlowingRate());
				}

				// The screen is updated through a Handler, not from this background thread.
				mSaveSuccessfulHandler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Shows the new count, flashes it, and when the measurement becomes full stops auto saving and
	 * locks the save button.
	 */
	Handler mSaveSuccessfulHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int dataCount = mMeasurement.getDataCount();
			setNumberText(dataCount);
			beginFlash();

			if (dataCount >= MeasureConstants.MAX_MEASURE_COUNT) {
				if (mSaveStatus == SAVE_STATUS_AUTO_START) {
					stopTimer();
					mSaveStatus = SAVE_STATUS_AUTO_STOP;
				}
				mSaveButton.setEnabled(false);
				mSaveButton.setText(R.string.save_full);
				mNumberText.setTextColor(getResources().getColor(R.color.red));
			}
		}
	};

	/**
	 * Counts down once per second and saves at zero, then reloads the period: with a period of 5
	 * it shows 4, 3, 2, 1, saves at 0 and shows 5 again. It reposts itself each time, so only
	 * stopTimer ends it.
	 */
	private Handler mSaveTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			mTimerCount--;
			if (mTimerCount == 0) {
				saveCurrentData();
				int index = SettingUtils.getIntByKey(MeasureActivity.this, SettingUtils.SAVE_PERIOD_UNIT_INDEX, -1);
				int[] periodDatas = getResources().getIntArray(R.array.save_period);
				// Relies on a stored index, which holds while the activity is in auto mode because
				// that mode is chosen only when the index is not -1.
				mTimerCount = periodDatas[index];
			}
			mTimerTextView.setText(mTimerCount + getResources().getString(R.string.second_unit));
			mSaveTimerHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};

	/**
	 * Shows the full period, loads it into mTimerCount and queues the first tick one second later.
	 */
	private void startTimer() {
		int index = SettingUtils.getIntByKey(MeasureActivity.this, SettingUtils.SAVE_PERIOD_UNIT_INDEX, -1);
		int[] periodDatas = getResources().getIntArray(R.array.save_period);
		mTimerTextView.setText(periodDatas[index] + getResources().getString(R.string.unit_seconds));
		mTimerCount = periodDatas[index];
		mSaveTimerHandler.sendEmptyMessageDelayed(0, 1000);
		mTimerTextView.setVisibility(View.VISIBLE);
	}

	private void stopTimer() {
		// Removing the queued tick ends the loop, because each tick queues the next one.
		mSaveTimerHandler.removeMessages(0);
		mTimerTextView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Dismisses the dialog, so callers can post the dismissal with a delay.
	 */
	private Handler mProgressDismisshandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgressDialog.dismiss();
		}
	};
	
	/**
	 * Adds one to the failure count every second until its message is removed.
	 */
	private Handler mProgressCounthandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mFailedTimerCount++;
			mProgressCounthandler.sendEmptyMessageDelayed(0, 1000);
		}
	};
	
	/**
	 * Creates the dialog once with this activity as its cancel listener, then reuses it, showing
	 * it again if needed and replacing the message.
	 */
	private void showProgress(String message) {
		if (mProgressDialog == null) {
			mProgressDialog = CustomProgressDialog.show(this, message, true, true, this);
		} else {
			if (mProgressDialog.isShowing() == false) {
				mProgressDialog.show();
			}
			mProgressDialog.setMessage(message);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mIsConnected = false;
		mProgressCounthandler.removeMessages(0);
		// A zero delay still dismisses the dialog through the message queue, after this callback
		// returns.
		mProgressDismisshandler.sendEmptyMessageDelayed(0, 0);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice bondDevice = adapter.getRemoteDevice(mBondDevice.getMacAddres());
		BluetoothCommonAdapter.getInstance().disconnectDevice(bondDevice, true);
	}

	/**
	 * The one-second delay leaves the last message, such as connected or connect failed, visible
	 * briefly.
	 */
	private void dismissProgress() {
		mProgressDismisshandler.sendEmptyMessageDelayed(0, 1000);
	}

	/**
	 * Every second picks the up or down animation from the latest reading and restarts it, then
	 * queues the next run.
	 */
	Handler mArrowHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (mCurrentParser.getMeasureData().ismWindDown()) {
				mArrowImage.setImageResource(R.anim.arrow_down);
			} else {
				mArrowImage.setImageResource(R.anim.arrow_up);
			}
			AnimationDrawable animationDrawable = (AnimationDrawable) mArrowImage.getDrawable();

			// Stopping first makes the frame animation start again from the beginning each second.
			animationDrawable.stop();
			animationDrawable.start();

			mArrowHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};

	/**
	 * Grays the panels, clears the values and hides the arrow and timer; the button label still
	 * shows the current save mode.
	 */
	private void setSubViewDisable() {
		Logger.d(TAG, "setSubViewDisable");
		mRightTopLayout.setEnabled(false);
		mRightMiddleLayout.setEnabled(false);
		mLeftTopLayout.setEnabled(false);

		mRightTopLayout.setBackgroundResource(R.drawable.measure_inner_bg_2_gray);
		mRightMiddleLayout.setBackgroundResource(R.drawable.measure_inner_bg_2_gray);
		mLeftTopLayout.setBackgroundResource(R.drawable.measure_inner_bg_gray);

		mSaveButton.setEnabled(false);

		mWindText.setText("");
		mTemperatureText.setText("");

		mWindImage.setImageResource(R.drawable.flz_disable);
		mTemperatureImage.setImageResource(R.drawable.wd_disable);

		mArrowImage.setVisibility(View.INVISIBLE);
		mTimerTextView.setVisibility(View.INVISIBLE);

		if (mSaveStatus == SAVE_STATUS_ACTIVE) {
			mSaveButton.setText(R.string.save);
		} else {
			mSaveButton.setText(R.string.auto_save_start);
		}
		
		dataCountUptoMax();
	}

	/**
	 * Restores the panels and icons, and sets the button label and timer visibility to match
	 * mSaveStatus.
	 */
	private void setSubViewEnable() {
		Logger.d(TAG, "setSubViewEnable");
		mWindText.setText("");
		mTemperatureText.setText("");

		mRightTopLayout.setEnabled(true);
		mRightMiddleLayout.setEnabled(true);
		mLeftTopLayout.setEnabled(true);

		mRightTopLayout.setBackgroundResource(R.drawable.measure_inner_bg_2);
		mRightMiddleLayout.setBackgroundResource(R.drawable.measure_inner_bg_2);
		mLeftTopLayout.setBackgroundResource(R.drawable.measure_inner_bg);

		mSaveButton.setEnabled(true);

		mWindImage.setImageResource(R.drawable.flz);
		mTemperatureImage.setImageResource(R.drawable.wd);

		mArrowImage.setVisibility(View.VISIBLE);
		// The timer text is visible only while the auto countdown is running.
		if (mSaveStatus == SAVE_STATUS_ACTIVE) {
			mTimerTextView.setVisibility(View.INVISIBLE);
			mSaveButton.setText(R.string.save);
		} else if (mSaveStatus == SAVE_STATUS_AUTO_START) {
			mSaveButton.setText(R.string.auto_save_stop);
			mTimerTextView.setVisibility(View.VISIBLE);
		} else {
			mSaveButton.setText(R.string.auto_save_start);
			mTimerTextView.setVisibility(View.INVISIBLE);
		}
		
		dataCountUptoMax();
	}

	/**
	 * Looks up the views and fills the unit labels and the measurement name and count from
	 * settings and mMeasurement.
	 */
	private void initSubView() {

		/*
		 * Title view initialize
		 */
		mTitleView = (Title) findViewById(R.id.title_measure);
		mTitleView.setTitleName(R.string.data_measure);
		mTitleView.setBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backToHome();
			}
		});
		mTitleView.setRightItemHide(false);

		setTitleRightText();

		/*
		 * wind text initialize
		 */
		mWindText = (TextView) findViewById(R.id.measure_wind_text);

		mWindUnitText = (TextView) findViewById(R.id.measure_wind_unit_text);
		// The stored index must lie within the wind_unit array; 0 is used when none is saved.
		int index = SettingUtils.getIntByKey(this, SettingUtils.WIND_SPEED_UNIT_INDEX, 0);
		String[] windUnits = getResources().getStringArray(R.array.wind_unit);
		mWindUnitText.setText(windUnits[index]);

		mTemperatureText = (TextView) findViewById(R.id.measure_temperature_text);
		mTemperatureUnitText = (TextView) findViewById(R.id.measure_temperature_unit_text);

		int tempIndex = SettingUtils.getIntByKey(this, SettingUtils.TEMPERATURE_UNIT_INDEX, 0);
		String[] temperatureUnits = getResources().getStringArray(R.array.temperature_unit);
		mTemperatureUnitText.setText(temperatureUnits[tempIndex]);

		/*
		 * name text initialize
		 */
		mNameText = (TextView) findViewById(R.id.mearsure_name_text);
		if (mMeasurement != null) {
			mNameText.setText(mMeasurement.getName());
		} else {
			mNameText.setText("");
		}

		/*
		 * number text initialize
		 */
		mNumberText = (TextView) findViewById(R.id.mearsure_number_text);
		// With no measurement the count shows 0.
		int number = mMeasurement != null ? mMeasurement.getDataCount() : 0;
		setNumberText(number);

		/*
		 * arrow image
		 */
		mArrowImage = (ImageView) findViewById(R.id.measure_arrow_image);

		/*
		 * right top layout
		 */
		mRightTopLayout = (RelativeLayout) findViewById(R.id.measure_right_top);

		/*
		 * right middle layout
		 */
		mRightMiddleLayout = (RelativeLayout) findViewById(R.id.measure_right_middle);

		/*
		 * left top layout
		 */
		mLeftTopLayout = (RelativeLayout) findViewById(R.id.measure_left);

		/*
		 * save button
		 */
		mSaveButton = (Button) findViewById(R.id.measure_right_button);
		mSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Manual mode saves once per click; the auto modes switch the countdown on and
				// off.
				if (mSaveStatus == SAVE_STATUS_ACTIVE) {
					/*
					 * save function
					 */
					saveCurrentData();
				} else if (mSaveStatus == SAVE_STATUS_AUTO_START) {
					// stop auto save
					mSaveStatus = SAVE_STATUS_AUTO_STOP;
					stopTimer();
					mSaveButton.setText(R.string.auto_save_start);
				} else if (mSaveStatus == SAVE_STATUS_AUTO_STOP) {
					// start auto save
					mSaveStatus = SAVE_STATUS_AUTO_START;
					startTimer();
					mSaveButton.setText(R.string.auto_save_stop);
				}
			}
		});

		mWindImage = (ImageView) findViewById(R.id.measure_wind_image);
		mTemperatureImage = (ImageView) findViewById(R.id.measure_temperature_image);

		mTimerTextView = (TextView) findViewById(R.id.mearsure_timer_text);

	}

	/**
	 * Asks the adapter for its connection state instead of reading mIsConnected.
	 */
	private void setTitleRightText() {
		if (mBondDevice == null) {
			mTitleView.setRightIcon(R.drawable.link_none);
			mTitleView.setRightItemName(R.string.unconnected);
			mTitleView.setRightTextBlueColor(false);
		} else {
			if (BluetoothCommonAdapter.getInstance().isConnected() == true) {
				mTitleView.setRightItemName(mBondDevice.getDeviceName());
				mTitleView.setRightTextBlueColor(true);
				mTitleView.setRightIcon(R.drawable.link);
			} else {
				mTitleView.setRightTextBlueColor(false);
				mTitleView.setRightIcon(R.drawable.link_none);
				mTitleView.setRightItemName(R.string.unconnected);
			}
		}
	}

	/**
	 * The count is shown red at or above the maximum and black below it.
	 */
	private void setNumberText(int num) {
		String numberStr = TranformUtils.getNumString(num);
		mNumberText.setText(numberStr);
		if (num >= MeasureConstants.MAX_MEASURE_COUNT) {
			mNumberText.setTextColor(getResources().getColor(R.color.red));
		} else {
			mNumberText.setTextColor(getResources().getColor(R.color.black_text));
			Logger.e(TAG, "setNumberText:::::"+numberStr);
		}
	}

	/**
	 * Goes through onBackPressed so its timer and arrow cleanup also runs.
	 */
	private void backToHome() {
		onBackPressed();
	}

	public Measurement getmMeasurement() {
		return mMeasurement;
	}

	public void setmMeasurement(Measurement mMeasurement) {
		this.mMeasurement = mMeasurement;
	}

	/**
	 * Restarts the flash: every 100 ms, ticks 0 and 2 make the count transparent, and ticks 1 and
	 * 3 restore its black or red color; tick 3 ends the timer, so the count ends up visible.
	 */
	private void beginFlash() {
		if (mFlashTimer != null) {
			endFlash();
		}

		mNumberFlash = 0;
		// The timer thread only schedules work; every view change runs on the UI thread through
		// runOnUiThread.
		final TextView numberText = mNumberText;
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						Logger.e(TAG, "mNumberFlash:"+mNumberFlash);
						if (mNumberFlash % 2 == 0) {/*
													 * transparent color
													 */
							numberText.setTextColor(getResources().getColor(R.color.transparent));
						} else {/*
								 * black or red color
								 */
							if (mMeasurement.getDataCount() >= MeasureConstants.MAX_MEASURE_COUNT) {
								numberText.setTextColor(getResources().getColor(R.color.red));
							} else {
								numberText.setTextColor(getResources().getColor(R.color.black_text));
							}
						}

						if (mNumberFlash == 3) {
							endFlash();
						}

						mNumberFlash++;
					}
				});
			}
		}, 1, 100);

		// Stored so that endFlash or the next beginFlash can cancel it.
		mFlashTimer = timer;
	}

	/**
	 * Requires a running flash, since mFlashTimer is dereferenced without a check.
	 */
	private void endFlash() {
		mFlashTimer.cancel();
		mFlashTimer = null;
	}
}
