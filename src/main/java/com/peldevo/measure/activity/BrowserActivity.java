/*
 * Shows the saved measurements as a grid. A tap opens one in DataListActivity, and an edit mode
 * lets the user pick several measurements and delete them. On each resume the list is loaded on a
 * worker thread, and mLoadHandler then hides the progress dialog and passes the list to the
 * adapter. mCheckList holds a 0/1 flag per grid position, at the same index as mMeasureList. Item
 * taps, the checkbox listeners, the title's right button, the delete count and the confirmed
 * delete all read or write these flags. Deletion runs through CustomAlertDialog, which calls back
 * alertDialogConfirmClicked.
 */
package com.peldevo.measure.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.common.ImageAsyncTask;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.db.access.MeasurementAccess;
import com.peldevo.measure.db.access.RecordAccess;
import com.peldevo.measure.entity.Measurement;
import com.peldevo.measure.view.CustomAlertDialog;
import com.peldevo.measure.view.CustomAlertDialogInterface;
import com.peldevo.measure.view.CustomProgressDialog;
import com.peldevo.measure.view.Title;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BrowserActivity extends BaseActivity implements CustomAlertDialogInterface{
	Title mTitleView;
	GridView mGridView;
	/** 是否处于编辑状态 */
	private boolean mIsEditing;
	/**
	 * True when the title's right button last checked every item; it decides whether the next
	 * press clears or sets all flags.
	 */
	private boolean mIsSelectAll;
	BrowserGridAdapter mBrowerGridAdapter;
	List<Measurement> mMeasureList = new ArrayList<Measurement>();
	RelativeLayout mBottomLayout;
	Button mCancelButton;
	Button mDelButton;
	/** 选择删除列表 */
	int[] mCheckList;
	/** 加载进度条 */
	private CustomProgressDialog mLoadingProgressDialog;

	/** 加载数据Handler*/
	private Handler mLoadHandler = new Handler() {
		// Created with the default constructor during activity construction, so messages run on
		// the main thread, where views may be touched.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The worker thread can finish after the activity has gone, so views and the dialog
			// are left alone in that case.
			if (isDestroyed()) {
				return;
			}
			dismissProgressDialog();
			refreshView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_main);

		mIsEditing = false;
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads on every resume, so counts and deletions made elsewhere show when returning. In
		// edit mode the list and the selection stay as they are.
		if (mIsEditing) {
			return;
		}
		// initData replaces mMeasureList off the main thread, and the empty message tells
		// mLoadHandler to show the result.
		new Thread(new Runnable() {

			@Override
			public void run() {
				initData();
				mLoadHandler.sendEmptyMessage(0);
			}

		}).start();
		// Shown after the thread starts; the handler dismisses it once loading ends.
		showProgressDialog();
	}

	/** 显示进度条 */
	private void showProgressDialog() {
		// Reuses the dialog after the first load instead of building a new one on each resume.
		if (mLoadingProgressDialog == null) {
			mLoadingProgressDialog = CustomProgressDialog.show(this, getResources().getString(R.string.loading), true, false, null);
		} else {
			mLoadingProgressDialog.show();
		}
	}

	/** 隐藏进度条 */
	private void dismissProgressDialog() {
		if (mLoadingProgressDialog != null && mLoadingProgressDialog.isShowing()) {
			mLoadingProgressDialog.dismiss();
		}
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// In edit mode a tap flips the flag at this position, for example 0 becomes 1, and
			// redraws the grid so the checkbox follows.
			if (mIsEditing) {
				boolean flag = (mCheckList[position] == 1);
				if (flag) {
					mCheckList[position] = 0;
				}
				else {
					mCheckList[position] = 1;
				}
				mBrowerGridAdapter.notifyDataSetChanged();
			}
			else {
				Measurement measurement = mMeasureList.get(position);
				Intent intent = new Intent(BrowserActivity.this, DataListActivity.class);
				Bundle bundle = new Bundle();
				// Passes the whole Measurement as a Serializable extra under KEY_MEASUREMENT for
				// the detail screen.
				bundle.putSerializable(MeasureConstants.KEY_MEASUREMENT, measurement);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}

	};

	/**
	 * Runs on the worker thread or directly after a delete. It fetches the list and creates a
	 * fresh all-zero flag array of the same length, but only when the list is not empty.
	 */
	private void initData() {
		mMeasureList = MeasurementAccess.getMeasurementList(this);
		if (mMeasureList != null && mMeasureList.size() > 0) {
			mCheckList = new int[mMeasureList.size()];
			for (int i = 0; i < mMeasureList.size(); i++) {
				mCheckList[i] = 0;
			}
		}
	}

	private void refreshView() {
		// The adapter keeps this same list instance, so grid positions match mMeasureList and
		// mCheckList.
		mBrowerGridAdapter.setData(mMeasureList);
		if (mMeasureList != null && mMeasureList.size() > 0) {
			// The delete entry in the title only appears when there is at least one measurement.
			mTitleView.setRightItemHide(false);
		}
		else {
			mTitleView.setRightItemHide(true);
		}
	}

	private void initView() {
		mTitleView = (Title) findViewById(R.id.title_browser);
		mTitleView.setBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});
		mTitleView.setTitleName(R.string.select_browser_file);
		mTitleView.setRightTextBlueColor(true);
		mTitleView.setRightItemHide(true);
		mTitleView.setRightItemName(R.string.delete);
		mTitleView.setRightIcon(R.drawable.trash);
		mTitleView.setRightOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same title button has two roles: outside edit mode it enters edit mode, and
				// inside it toggles between select all and clear all.
				if (mIsEditing) {
					if (mIsSelectAll) {
						for (int i = 0; i < mCheckList.length; i++) {
							mCheckList[i] = 0;
						}
						mTitleView.setRightItemName(R.string.select_all);
						mTitleView.setRightIcon(R.drawable.unselect);
					}
					else {
						for (int i = 0; i < mCheckList.length; i++) {
							mCheckList[i] = 1;
						}
						mTitleView.setRightItemName(R.string.diselect_all);
						mTitleView.setRightIcon(R.drawable.select);
					}
					// After a select all, the label switches to "deselect all" so the next press
					// clears the flags.
					mIsSelectAll = !mIsSelectAll;
				}
				else {
					mTitleView.setTitleName(R.string.select_del_file);
					mTitleView.setRightItemName(R.string.select_all);
					mTitleView.setRightIcon(R.drawable.unselect);
					mBottomLayout.setVisibility(View.VISIBLE);
					mIsEditing = true;
					mIsSelectAll = false;
					// Entering edit mode always starts with nothing selected, so the delete count
					// begins at zero.
					for (int i = 0; i < mCheckList.length; i++) {
						mCheckList[i] = 0;
					}
				}
				// Recounts the flags so the bottom delete button and its label match the new
				// selection.
				setDelNumberTextAndButton();
				mBrowerGridAdapter.notifyDataSetChanged();
			}

		});

		mBottomLayout = (RelativeLayout) findViewById(R.id.browser_bottom);
		mBottomLayout.setVisibility(View.GONE);
		mCancelButton = (Button) findViewById(R.id.browser_cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changNormalView();
			}

		});

		mDelButton = (Button) findViewById(R.id.browser_del_button);
		mDelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteMesurement();
			}

		});
		mGridView = (GridView) findViewById(R.id.browser_gridView);
		mBrowerGridAdapter = new BrowserGridAdapter(BrowserActivity.this, new ArrayList<Measurement>());
		mGridView.setAdapter(mBrowerGridAdapter);
		mGridView.setOnItemClickListener(mOnItemClickListener);
	}

	private void changNormalView() {
		// Leaves the flags as they are; they are cleared the next time edit mode is entered or the
		// data reloads.
		mIsEditing = false;
		mBrowerGridAdapter.notifyDataSetChanged();
		mTitleView.setRightItemName(R.string.delete);
		mTitleView.setRightIcon(R.drawable.trash);
		mTitleView.setTitleName(R.string.select_browser_file);
		mBottomLayout.setVisibility(View.GONE);
		if (mMeasureList != null && mMeasureList.size() > 0) {
			mTitleView.setRightItemHide(false);
		}
		else {
			mTitleView.setRightItemHide(true);
		}
	}

	@Override
	public void alertDialogConfirmClicked() {

		for (int i = 0; i < mCheckList.length; i++) {
			if (mCheckList[i] == 1) {
				Measurement measurement = mMeasureList.get(i);
				RecordAccess.deleteMeasureDataWithMeasureId(BrowserActivity.this, measurement.getMeasureID());
				String imgPath = measurement.getImgUrl();
				if (imgPath != null && imgPath.length() > 0) {
					File imgFile = new File(imgPath);
					if (imgFile.exists()) {
						imgFile.delete();
					}
				}
				
				String imgPathSmall = measurement.getImgUrlSmall();
                if (imgPathSmall != null && imgPathSmall.length() > 0) {
                    File imgFileSmall = new File(imgPathSmall);
                    if (imgFileSmall.exists()) {
                        imgFileSmall.delete();
                    }
                }
				MeasurementAccess.deleteMeasurement(BrowserActivity.this, measurement);
			}
		}
		// Reloads on the main thread so the grid and a fresh zeroed flag array reflect the
		// deletions before returning to normal view.
		initData();
		refreshView();
		changNormalView();
	}

	private void deleteMesurement() {
		// This activity is passed as the CustomAlertDialogInterface, so confirming leads back to
		// alertDialogConfirmClicked.
		CustomAlertDialog customAlertDialog = new CustomAlertDialog(BrowserActivity.this, BrowserActivity.this, getResources().getString(R.string.delete_measurement_alert));
		customAlertDialog.show();
	}

	/**
	 * Each flag is 0 or 1, so their sum is the selected count. For example, flags {1,0,1} give 2:
	 * the button is enabled and reads the delete text, the bracket prefix, 2 and the bracket
	 * suffix.
	 */
	private void setDelNumberTextAndButton() {
		int number = 0;
		if (mCheckList != null) {
			for (int i = 0; i < mCheckList.length; i++) {
				number += mCheckList[i];
			}
		}
		if (number == 0) {
			mDelButton.setEnabled(false);
		}
		else {
			mDelButton.setEnabled(true);
		}
		String title = getResources().getString(R.string.delete) + getResources().getString(R.string.bracket_prefix) + number + getResources().getString(R.string.bracket_suffix);
		mDelButton.setText(title);
		if (mMeasureList != null && mMeasureList.size() > 0) {
			mTitleView.setRightItemHide(false);
		}
		else {
			mTitleView.setRightItemHide(true);
		}
	}

	/**
	 * Binds each measurement to a cell with its name, data count, thumbnail and a checkbox that
	 * mirrors mCheckList.
	 */
	private class BrowserGridAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Measurement> meaureList = new ArrayList<Measurement>();
		private Context mContext;

		public BrowserGridAdapter(Context context, List<Measurement> meaureList) {
			inflater = LayoutInflater.from(context);
			mContext = context;
			this.meaureList = meaureList;

		}

		@Override
		public int getCount() {
			if (meaureList != null) {
				return meaureList.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return meaureList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, matching how mCheckList is indexed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.browser_cell, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.browser_cell_text);
			textView.setText(meaureList.get(position).getName().trim());
			TextView subTextView = (TextView) convertView.findViewById(R.id.browser_cell_sub_text);
			// The sub text is the data count with the "group" word, wrapped in the bracket
			// strings.
			String subText = BrowserActivity.this.getResources().getString(R.string.bracket_prefix) + meaureList.get(position).getDataCount() + BrowserActivity.this.getResources().getString(R.string.group) + BrowserActivity.this.getResources().getString(R.string.bracket_suffix);
			subTextView.setText(subText);

			ImageView imageView = (ImageView) convertView.findViewById(R.id.browser_cell_imageView);
			String imgPath = meaureList.get(position).getImgUrlSmall();
			if (imgPath == null || imgPath.length() == 0) {
				imageView.setImageResource(R.drawable.img);
				// Clearing the tag means a later cell with an image path in this recycled view is
				// always loaded.
				imageView.setTag(null);
			}
			else {
				String hisPath = null;
				// The tag records which thumbnail path this view was last given, so a recycled
				// view already showing the same path is not reloaded.
				if (imageView.getTag() != null) {
					hisPath = imageView.getTag().toString();
				}
				if (hisPath == null || !hisPath.equals(imgPath)) {
					imageView.setTag(imgPath);
					ImageAsyncTask imageTask = new ImageAsyncTask();
					imageTask.execute(imageView);
				}
			}

			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.browser_cell_checkbox);
			// A focusable checkbox would take the touch focus, so tapping the cell would not reach
			// the grid's item click listener.
			checkBox.setFocusable(false);
			if (mIsEditing) {
				checkBox.setVisibility(View.VISIBLE);
			}
			else {
				checkBox.setVisibility(View.INVISIBLE);
			}

			// Set before setChecked below, so any change fired by setChecked goes to this
			// position's listener. That keeps the listener from writing into the slot of an
			// earlier position that the recycled view once showed.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mCheckList[position] = 1;
					}
					else {
						mCheckList[position] = 0;
					}
					setDelNumberTextAndButton();
				}
			});
			if (mCheckList[position] == 0) {
				checkBox.setChecked(false);
			}
			else {
				checkBox.setChecked(true);
			}
			return convertView;
		}

		/**
		 * Replaces the list reference rather than copying it, then redraws the grid.
		 */
		public void setData(List<Measurement> meaureList) {
			this.meaureList = meaureList;
			notifyDataSetChanged();
		}
	};

}
