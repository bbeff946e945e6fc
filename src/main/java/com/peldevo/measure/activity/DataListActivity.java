/*
 * Shows the stored readings of one measurement as a list, with a summary of maximum, minimum,
 * average and total wind values, and lets the user pick readings to delete. onCreate reloads the
 * measurement and its readings, fills the adapter and the per-row flag array mCheckList, then
 * builds the views and fills the summary. The title's right button first enters edit mode and
 * afterwards toggles select-all; list taps and row checkboxes flip single flags, and
 * setDelNumberTextAndButton counts them. Confirming the dialog deletes the flagged readings,
 * reloads through initData and returns to normal mode. The scroll listener shows the summary after
 * the list settles at its top twice in a row.
 */
package com.peldevo.measure.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.common.Logger;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.common.SettingUtils;
import com.peldevo.measure.common.TranformUtils;
import com.peldevo.measure.db.access.MeasurementAccess;
import com.peldevo.measure.db.access.RecordAccess;
import com.peldevo.measure.entity.MeasureData;
import com.peldevo.measure.entity.Measurement;
import com.peldevo.measure.view.CustomAlertDialog;
import com.peldevo.measure.view.CustomAlertDialogInterface;
import com.peldevo.measure.view.Title;

import java.util.ArrayList;
import java.util.List;

public class DataListActivity extends BaseActivity implements CustomAlertDialogInterface {
	private static final String TAG = "DataListActivity";
	private Title mTitleView;
	private RelativeLayout mBottomLayout;
	private RelativeLayout mSummerayLayout;
	private TextView mMaxValue;
	private TextView mMinValue;
	private TextView mAverageValue;
	private TextView mTotalValue;
	private TextView mNumberPre;
	private TextView mWindPre;
	private TextView mModePre;
	private TextView mTemperaturePre;
	private TextView mDatePre;
	private Button mCancelButton;
	private Button mDelButton;
	private ListView mListView;
	private DataListAdapter mListAdapter;
	
	/**
	 * Arrives from the intent, but initData replaces it with a fresh copy loaded by its ID.
	 */
	private Measurement mMeasurement;
	private List<MeasureData> mMeasureDataList;
	/**
	 * Sum of every reading's wind value after conversion to the unit chosen in settings; initData
	 * recomputes it.
	 */
	private long mMeasureSumValue;
	
	private boolean mIsEditing = false;
	private boolean mIsSelectAll = false;
	
	/**
	 * One flag per reading, indexed by list position: 1 means checked for deletion and 0 means
	 * not. It is allocated afresh only when initData finds at least one reading.
	 */
	int mCheckList[];
	
	/**
	 * Scroll state shared by the two scroll callbacks: the first visible row index, the screen Y
	 * of the first row, the screen Y of the list itself, and how many idle stops in a row happened
	 * at the top.
	 */
	private int mListViewFirstItem = 0;
	private int mScreenY = 0;
	private int mInitScreenY = 0;
	private int mTopCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_list_main);
		
		// Only the ID of this object is used; initData reloads the rest.
		mMeasurement = (Measurement) getIntent().getSerializableExtra(MeasureConstants.KEY_MEASUREMENT);
		mListAdapter = new DataListAdapter(this);
		
		// Order matters: initSubView reads the measurement name, and refreshSummaryView writes
		// into the views that initSubView looks up.
		initData();
		initSubView();
		refreshSummaryView();
	}
	
	private void initData() {
		// Reloading by ID makes the title and summary reflect what is stored now, which also
		// matters after deletions.
		mMeasurement = MeasurementAccess.getMeasurement(DataListActivity.this, mMeasurement.getMeasureID());
		mMeasureDataList = RecordAccess.getMeasureDataList(this, mMeasurement.getMeasureID());
		mMeasureSumValue = 0;
		// The flags are reset and the total rebuilt. Example: readings that convert to 3, 5 and 7
		// give a total of 15.
		if (mMeasureDataList != null && mMeasureDataList.size() > 0) {
			mCheckList = new int[mMeasureDataList.size()];
			for (int i = 0; i < mMeasureDataList.size(); i++) {
				mCheckList[i] = 0;
				int value = TranformUtils.getShowWindData(mMeasureDataList.get(i).getBlowingRate(), this);
				mMeasureSumValue += value;
			}
		}
		
		// The adapter is always given a list, never null, so getCount can rely on it.
		if (mMeasureDataList != null) {
			mListAdapter.setData(mMeasureDataList);
		} else {
			mListAdapter.setData(new ArrayList<MeasureData>());
		}
	}

	private void initSubView() {
		mTitleView = (Title) findViewById(R.id.title_datalist);
		mTitleView.setBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToHome();
			}
		});
		
		String measureName = "";
		if (mMeasurement != null) {
			measureName = mMeasurement.getName();
		}
		mTitleView.setTitleNameString(measureName);
		
		mTitleView.setRightItemHide(false);
		mTitleView.setRightTextBlueColor(true);
		mTitleView.setRightIconHide(false);
		mTitleView.setRightItemName(R.string.delete);
		mTitleView.setRightIcon(R.drawable.trash);
		mTitleView.setRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In edit mode the button flips every flag at once. Example: with mIsSelectAll
				// false, all flags become 1 and the label switches to deselect-all; the next press
				// sets them all back to 0.
				if (mIsEditing) {
					if (mIsSelectAll) {
						for (int i = 0; i < mCheckList.length; i++) {
							mCheckList[i] = 0;
						}
						mTitleView.setRightItemName(R.string.select_all);
						mTitleView.setRightIcon(R.drawable.unselect);
					} else {
						for (int i = 0; i < mCheckList.length; i++) {
							mCheckList[i] = 1;
						}
						mTitleView.setRightItemName(R.string.diselect_all);
						mTitleView.setRightIcon(R.drawable.select);
					}
					mIsSelectAll = !mIsSelectAll;
				} else {
					mTitleView.setTitleName(R.string.select_del_file);
					mTitleView.setRightItemName(R.string.select_all);
					mTitleView.setRightIcon(R.drawable.unselect);
					mBottomLayout.setVisibility(View.VISIBLE);
					mIsEditing = true;
					mIsSelectAll = false;
					for (int i = 0; i < mCheckList.length; i++) {
						mCheckList[i] = 0;
					}
				}
				// setData also notifies the adapter, so rows redraw with their checkboxes shown
				// and matching the new flags.
				mListAdapter.setData(mMeasureDataList);
				setDelNumberTextAndButton();
			}
		});
		
		mSummerayLayout = (RelativeLayout) findViewById(R.id.datalist_summeray);
		
		mListView = (ListView)findViewById(R.id.datalist_listview);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
				if (mIsEditing) {
					// Taps outside edit mode are ignored. The tapped position indexes mCheckList
					// directly and the row is redrawn to show the new state.
					boolean isCheck = mCheckList[position] == 1;
					if (isCheck) {
						mCheckList[position] = 0;
					} else {
						mCheckList[position] = 1;
					}
					setDelNumberTextAndButton();
					mListAdapter.notifyDataSetChanged();
				}
			}
		});
		
		mListAdapter.setData(mMeasureDataList);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the idle state counts. Example: the first stop with the first row aligned
				// with the list top sets mTopCount to 1; a second such stop makes it 2, which is
				// above 1, so the summary is shown if there are readings and the count restarts.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				    // Show the summary after the list is pulled down at its top twice
				    if(mListViewFirstItem == 0 && mInitScreenY == mScreenY){
				        mTopCount ++;
				        Logger.d("onScrollStateChanged", "mScreenY= " + mScreenY + " , mInitScreenY=" + mInitScreenY + " ,mTopCount=" + mTopCount);
				        if(mTopCount > 1){
				            if (mMeasureDataList != null && mMeasureDataList.size() > 0) {
				            	mSummerayLayout.setVisibility(View.VISIBLE);
				            	mTopCount = 0;
				            }
				        }
				    } else {
				        mTopCount = 0;
				    }
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCont, int totalItemCount) {
			    // Records where the list and its first visible row sit on screen, for the idle
			    // check above.
			    mListViewFirstItem = firstVisibleItem;
			    int[] location = new int[2];
			    mListView.getLocationOnScreen(location); 
			    mInitScreenY = location[1];
			    
			    if (mListView.getChildCount() > 0) {
			        View firstVisibleItemView = mListView.getChildAt(0);
			        if (firstVisibleItemView != null) {
			        	int[] pos = new int[2];
			        	firstVisibleItemView.getLocationOnScreen(pos);
			        	mScreenY = pos[1];
			        	// A first row above the list top means the content is scrolled, so the
			        	// summary is hidden and the top count restarts.
			        	if (mScreenY < mInitScreenY) {
			        		mSummerayLayout.setVisibility(View.GONE);
			        		mTopCount = 0;
			        	}
			        	Logger.d("onScroll", "mScreenY= " + mScreenY + " , mInitScreenY=" + mInitScreenY);
			        }
				}
			}
		});
		
		
		mBottomLayout = (RelativeLayout) findViewById(R.id.datalist_bottom);
		mBottomLayout.setVisibility(View.GONE);
		
		mCancelButton = (Button)findViewById(R.id.datalist_cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changNormalView();
			}
		});
		
		mDelButton = (Button)findViewById(R.id.datalist_del_button);
		mDelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteMesurementData();
			}
		});
		
		mMaxValue = (TextView)findViewById(R.id.datalist_max);
		mMinValue = (TextView)findViewById(R.id.datalist_min);
		mAverageValue = (TextView)findViewById(R.id.datalist_average);
		mTotalValue = (TextView)findViewById(R.id.datalist_total);
		mMaxValue.getPaint().setFakeBoldText(true);
		mMinValue.getPaint().setFakeBoldText(true);
		mAverageValue.getPaint().setFakeBoldText(true);
		mTotalValue.getPaint().setFakeBoldText(true);
		
		TextView maxPrelabel = (TextView)findViewById(R.id.datalist_max_pre);
		TextView minPrelabel = (TextView)findViewById(R.id.datalist_min_pre);
		TextView averagePrelabel = (TextView)findViewById(R.id.datalist_average_pre);
		TextView totalPrelabel = (TextView)findViewById(R.id.datalist_total_pre);
		maxPrelabel.getPaint().setFakeBoldText(true);
		minPrelabel.getPaint().setFakeBoldText(true);
		averagePrelabel.getPaint().setFakeBoldText(true);
		totalPrelabel.getPaint().setFakeBoldText(true);
		
		mNumberPre = (TextView)findViewById(R.id.datalist_number_pre);
		mWindPre = (TextView)findViewById(R.id.datalist_blowing_pre);
		mModePre = (TextView)findViewById(R.id.datalist_mode_pre);
		mTemperaturePre = (TextView)findViewById(R.id.datalist_temperature_pre);
		mDatePre = (TextView)findViewById(R.id.datalist_date_pre);
		
		// The saved unit index, 0 if unset, picks the unit label for the wind column header.
		int windIndex = SettingUtils.getIntByKey(this, SettingUtils.WIND_SPEED_UNIT_INDEX, 0);
		String[] unit = getResources().getStringArray(R.array.wind_unit);
		String preWindString = getResources().getString(R.string.blowing_rate) 
		+ getResources().getString(R.string.bracket_prefix)
		+ unit[windIndex] + getResources().getString(R.string.bracket_suffix);
		mWindPre.setText(preWindString);
		
		// The same approach labels the temperature column with the unit chosen in settings.
		int temperatureIndex = SettingUtils.getIntByKey(this, SettingUtils.TEMPERATURE_UNIT_INDEX, 0);
		String[] tempUnits = getResources().getStringArray(R.array.temperature_unit);
		String preTemperatureString = getResources().getString(R.string.temperature)
		+ getResources().getString(R.string.bracket_prefix)
		+ tempUnits[temperatureIndex] + getResources().getString(R.string.bracket_suffix);
		mTemperaturePre.setText(preTemperatureString);
	}
	
	/**
	 * Fills the summary: maximum, minimum and average come from the measurement record and are
	 * converted to the chosen unit; the total comes from mMeasureSumValue.
	 */
	private void refreshSummaryView() {
		int windIndex = SettingUtils.getIntByKey(this, SettingUtils.WIND_SPEED_UNIT_INDEX, 0);
		String[] unit = getResources().getStringArray(R.array.wind_unit);

		int max = TranformUtils.getShowWindData(mMeasurement.getMaxValue(), this);
		int min = TranformUtils.getShowWindData(mMeasurement.getMinValue(), this);
		int average = TranformUtils.getShowWindData(mMeasurement.getAverageValue(), this);
		mMaxValue.setText(max + " " + unit[windIndex]);
		mMinValue.setText(min + " " + unit[windIndex]);
		mAverageValue.setText(average + " " + unit[windIndex]);
		mTotalValue.setText(mMeasureSumValue + " " + unit[windIndex]);
		
		// With no readings, the summary and the title's right item are hidden, so edit mode cannot
		// be entered on an empty list.
		if (mMeasureDataList != null && mMeasureDataList.size() != 0) {
			mTitleView.setRightItemHide(false);
		} else {
			mSummerayLayout.setVisibility(View.GONE);
			mTitleView.setRightItemHide(true);
		}
	}
	
	/**
	 * Leaves edit mode. Flags are not cleared here, because entering edit mode again resets them;
	 * the title name is restored because edit mode replaced it with a prompt.
	 */
	private void changNormalView() {
		refreshSummaryView();
		mIsEditing = false;
		mListAdapter.notifyDataSetChanged();
		mTitleView.setRightItemName(R.string.delete);
		mTitleView.setTitleNameString(mMeasurement.getName());
		mTitleView.setRightIcon(R.drawable.trash);
		mBottomLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Because each flag is 0 or 1, their sum is the number of checked readings. Example: three
	 * checked give a label of the delete text, the bracket prefix, 3 and the bracket suffix.
	 * Delete is disabled while the count is zero.
	 */
	private void setDelNumberTextAndButton() {
		int num = 0;
		if (mCheckList != null) {
			for (int i = 0; i < mCheckList.length; i++) {
				num += mCheckList[i];
			}
		}
		if (num == 0) {
			mDelButton.setEnabled(false);
		} else {
			mDelButton.setEnabled(true);
		}
		String str = getResources().getString(R.string.delete)
		+ getResources().getString(R.string.bracket_prefix)
		+ num + getResources().getString(R.string.bracket_suffix);
		mDelButton.setText(str);
		
		if (mMeasureDataList != null && mMeasureDataList.size() != 0) {
			mTitleView.setRightItemHide(false);
		} else {
			mTitleView.setRightItemHide(true);
		}
	}

	/**
	 * Deletion must happen before initData, because the indexes in mCheckList refer to the old
	 * list; initData then reloads the readings, flags and total, and changNormalView refreshes the
	 * summary.
	 */
	@Override
	public void alertDialogConfirmClicked() {
		for (int i = 0; i < mCheckList.length; i++) {
			if (mCheckList[i] == 1) {
				//delete item
				RecordAccess.deleteMeasureData(this, mMeasureDataList.get(i));
			}
		}
		initData();
		changNormalView();
	}
	
	/**
	 * Only shows the confirmation; this activity is the dialog's callback, and the readings are
	 * removed in alertDialogConfirmClicked.
	 */
	private void deleteMesurementData() {
		CustomAlertDialog alert = new CustomAlertDialog(DataListActivity.this, this, this.getResources().getString(R.string.delete_measurement_alert));
		alert.show();
	}

	private void backToHome() {
		onBackPressed();
	}
	
	/**
	 * Builds one row per reading, showing the checkbox only in edit mode and keeping it in step
	 * with mCheckList.
	 */
	private class DataListAdapter extends BaseAdapter {
		private Context mContext;
		private List<MeasureData> mDataList;
		
		public DataListAdapter(Context context) {
			mContext = context;
		}
		
		@Override
		public int getCount() {
			if (mDataList != null && mDataList.size() > 0) {
				return mDataList.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int index) {
			return mDataList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}
		
		public void setData(List<MeasureData> list) {
			mDataList = list;
			this.notifyDataSetChanged();
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup group) {
			if (mDataList != null && mDataList.size() > 0) {
				// A new row is inflated on every call rather than reusing the recycled view.
				view = ((Activity)mContext).getLayoutInflater().inflate(R.layout.datalist_cell, null);
				
				MeasureData data = mDataList.get(position);
				TextView number = (TextView)view.findViewById(R.id.datalistcell_number);
				TextView wind = (TextView)view.findViewById(R.id.datalistcell_blowing);
				TextView modul = (TextView)view.findViewById(R.id.datalistcell_mode);
				TextView temperature = (TextView)view.findViewById(R.id.datalistcell_temperature);
				TextView date = (TextView)view.findViewById(R.id.datalistcell_date);
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.datalistcell_checkbox);
				
				// Row numbers are 1-based: position 0 is shown as number 1.
				number.setText(TranformUtils.getNumString(position+1));
				wind.setText(TranformUtils.getShowWindData(data.getBlowingRate(), DataListActivity.this) + "");
				modul.setText(data.getModel());
				temperature.setText(TranformUtils.getShowTemperatureData(data.getTemperature(), DataListActivity.this) + "");
				date.setText(data.getMeasureDate());
				// A non-focusable checkbox lets taps on the row still reach the list's item click
				// listener.
				checkBox.setFocusable(false);
				
				if (mIsEditing) {
					checkBox.setVisibility(View.VISIBLE);
				} else {
					checkBox.setVisibility(View.GONE);
				}
				// The listener is attached before the state is set below, so if setChecked changes
				// the box's state it fires and writes the same flag back, which also refreshes the
				// delete button.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton checkboxView, boolean isChecked) {
						if (isChecked) {
							mCheckList[position] = 1;
						} else {
							mCheckList[position] = 0;
						}
						setDelNumberTextAndButton();
					}
				});
				if (mCheckList[position] == 0) {
					checkBox.setChecked(false);
				} else {
					checkBox.setChecked(true);
				}
			}
			return view;
		}
	}
}
