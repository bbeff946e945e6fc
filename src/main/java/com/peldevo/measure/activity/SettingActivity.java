/*
 * Shows a settings screen with six rows: wind unit, temperature unit, test mode, save period,
 * coefficient and language. Each row's text comes from a stored preference, either used as an
 * index into a resource array or, for the coefficient, as a formatted float. Tapping a row opens a
 * CustomDialog that is created on first use and reused after that. On confirm, the dialog compares
 * the choice with the stored value; when they differ, it saves the new value through SettingUtils,
 * rewrites that row's content and hands the same list back to the adapter to redraw. Row order in
 * mDataList must match the positions in onItemClick and the get(n) index each confirm listener
 * uses.
 */
package com.peldevo.measure.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.measure.R;
import com.peldevo.measure.common.Logger;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.common.SettingUtils;
import com.peldevo.measure.view.CustomDialog;
import com.peldevo.measure.view.Title;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity implements OnItemClickListener{
	private final static String TAG="SettingActivity";
	private ListView mListView;
	private SettingListAdapter mListAdapter;
	/**
	 * Built once in initListAdapterDataList; the adapter keeps this same list reference, so
	 * confirm listeners edit its items in place and then call setData only to trigger a redraw.
	 */
	private List<SettingObject> mDataList;
	private Title mTitleView;
	
	/**
	 * Each dialog stays null until its row is first tapped; the listeners and option arrays
	 * captured at creation are reused on every later tap.
	 */
	private CustomDialog mWindDialog;
	private CustomDialog mModelDialog;
	private CustomDialog mPeriodDialog;
	private CustomDialog mCoefficientDialog;
	private CustomDialog mLanguageDialog;
	private CustomDialog mTemperatureDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);
		// Must run before initSubView, because initSubView passes mDataList to the adapter.
		initListAdapterDataList();
		initSubView();
	}
	
	private void initSubView(){
		mTitleView=(Title)findViewById(R.id.title_setting);
		mTitleView.setTitleName(R.string.setting);
		// The title's back button goes through backToHome, so it behaves the same as the system
		// back key.
		mTitleView.setBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backToHome();
			}
		});
		mTitleView.setRightItemHide(true);
		mListView=(ListView)findViewById(R.id.data_setting);
		mListAdapter=new SettingListAdapter(this);
		mListView.setAdapter(mListAdapter);
		// setData stores the list and calls notifyDataSetChanged, which draws the six rows.
		mListAdapter.setData(mDataList);
		mListView.setOnItemClickListener(this);
	}

	private void initListAdapterDataList(){
		// Entries 0 to 5 of this array are the row titles in row order, and the dialogs reuse them
		// as dialog titles, so it needs at least six entries.
		String[] titleArray = getResources().getStringArray(R.array.setting_items);
		List<SettingObject> settingParamList=new ArrayList<SettingObject>();
		SettingObject objwWind = new SettingObject();
		objwWind.setIconResoureId(R.drawable.set_icon01);
		objwWind.setTitle(titleArray[0]);
		// The stored value is used directly as an index into wind_unit, so it must stay within
		// that array's range; the default 0 shows the first unit.
		int windIndex = SettingUtils.getIntByKey(this,
				SettingUtils.WIND_SPEED_UNIT_INDEX,0);
		objwWind.setContent(getResources().getStringArray(R.array.wind_unit)[windIndex]);
		settingParamList.add(objwWind);
		SettingObject objTemperature = new SettingObject();
		objTemperature.setIconResoureId(R.drawable.set_icon02);
		objTemperature.setTitle(titleArray[1]);
		int temperatureIndex = SettingUtils.getIntByKey(this,
				SettingUtils.TEMPERATURE_UNIT_INDEX,0);
		objTemperature.setContent(getResources().getStringArray(R.array.temperature_unit)[temperatureIndex]);
		settingParamList.add(objTemperature);
		SettingObject objModel = new SettingObject();
		objModel.setIconResoureId(R.drawable.set_icon03);
		objModel.setTitle(titleArray[2]);
		int modelIndex = SettingUtils.getIntByKey(this,
				SettingUtils.TEST_MODEL_UNIT_INDEX,0);
		objModel.setContent(getResources().getStringArray(R.array.test_model)[modelIndex]);
		settingParamList.add(objModel);

		SettingObject objPeriod=new SettingObject();
		objPeriod.setIconResoureId(R.drawable.set_icon04);
		objPeriod.setTitle(titleArray[3]);
		// A stored -1 (also the default) means no automatic saving; any other value indexes
		// save_period. For example, if save_period held 5, 10, 30 and the stored index were 1, the
		// row would read 10 followed by the unit_seconds string.
		int periodIndex = SettingUtils.getIntByKey(this,
				SettingUtils.SAVE_PERIOD_UNIT_INDEX,-1);
		int[] rsPeriod = getResources().getIntArray(R.array.save_period);
		if(periodIndex!=-1) {
			objPeriod.setContent(rsPeriod[periodIndex]+getResources().getString(R.string.unit_seconds));
		} else {
			objPeriod.setContent(getResources().getString(R.string.save_not_auto));
		}
		settingParamList.add(objPeriod);
		
		SettingObject objCoefficient = new SettingObject();
		objCoefficient.setIconResoureId(R.drawable.set_icon05);
		objCoefficient.setTitle(titleArray[4]);
		// The coefficient is stored as a float rather than an index, with
		// MeasureConstants.COEFFICIENT_DEFAULT used when nothing is saved yet.
		float coefficientF = SettingUtils.getFloatByKey(this,
				SettingUtils.COEFFICIENT, (float) MeasureConstants.COEFFICIENT_DEFAULT);
		objCoefficient.setContent(floatToString(coefficientF));
		settingParamList.add(objCoefficient);
		
		SettingObject objLanguage = new SettingObject();
		objLanguage.setIconResoureId(R.drawable.set_icon06);
		objLanguage.setTitle(titleArray[5]);
		int languageIndex = SettingUtils.getIntByKey(this,
				SettingUtils.LANGUAGE_INDEX, 0);
		String[] languageNames = getResources().getStringArray(R.array.language_items);
		objLanguage.setContent(languageNames[languageIndex]);
		settingParamList.add(objLanguage);
		
		mDataList=settingParamList;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions follow the order in which rows were added to mDataList; any other position is
		// ignored.
		switch (position) {
		case 0:
			onClickWindUnit();
			break;
		case 1:
			onClickTemperatureUnit();
			break;
		case 2:
			onClickModelSelect();
			break;
		case 3:
			onClickPeriod();
			break;
		case 4:
			onClickCoefficient();
			break;
		case 5:
			onClickLanguage();
			break;
		default:
			break;
		}
	}

	private void onClickWindUnit() {
		// Read on every tap, so a reused dialog still opens with the currently stored choice
		// selected.
		int index=SettingUtils.getIntByKey(this,
				SettingUtils.WIND_SPEED_UNIT_INDEX, 0);
		if(mWindDialog==null) {
			final String[] titleArray = getResources().getStringArray(R.array.setting_items);
			final String[] windUnitArray = getResources().getStringArray(R.array.wind_unit);
			OnClickListener cancel = new OnClickListener() {
				@Override
				public void onClick(View v) {
					mWindDialog.dismiss();
				}
			};
			OnClickListener confirm = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismisses first, then compares against the stored value so an unchanged
					// choice causes no write and no redraw.
					mWindDialog.dismiss();
					int indexOld=SettingUtils.getIntByKey(SettingActivity.this, SettingUtils.WIND_SPEED_UNIT_INDEX, 0);
					int indexNew = mWindDialog.getSelectedIndex();
					if(indexNew != indexOld) {
						// Replaces the text of row 0 with the chosen unit, saves the index, then
						// re-sets the same list so the adapter redraws.
						mDataList.get(0).setContent(windUnitArray[indexNew]);
						SettingUtils.setIntByKey(SettingActivity.this, SettingUtils.WIND_SPEED_UNIT_INDEX, indexNew);
						mListAdapter.setData(mDataList);
					}
				}
			};
			List<String> list = Arrays.asList(windUnitArray);
			mWindDialog = new CustomDialog(this, titleArray[0], cancel, confirm, list);
		}
		mWindDialog.showListDialog(index);
	}
	
	private void onClickTemperatureUnit() {
		int index=SettingUtils.getIntByKey(this,
				SettingUtils.TEMPERATURE_UNIT_INDEX, 0);
		if(mTemperatureDialog==null) {
			final String[] titleArray = getResources().getStringArray(R.array.setting_items);
			final String[] temperatureUnitArray = getResources().getStringArray(R.array.temperature_unit);
			OnClickListener cancel = new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTemperatureDialog.dismiss();
				}
			};
			OnClickListener confirm = new OnClickListener() {
				@Override
				public void onClick(View v) {
					mTemperatureDialog.dismiss();
					int indexOld=SettingUtils.getIntByKey(SettingActivity.this,
							SettingUtils.TEMPERATURE_UNIT_INDEX, 0);
					int indexNew = mTemperatureDialog.getSelectedIndex();
					if(indexNew != indexOld) {
						// Row 1 is the temperature row; the pattern matches the wind dialog, with
						// its own preference key.
						mDataList.get(1).setContent(temperatureUnitArray[indexNew]);
						SettingUtils.setIntByKey(SettingActivity.this, SettingUtils.TEMPERATURE_UNIT_INDEX, indexNew);
						mListAdapter.setData(mDataList);
					}
				}
			};
			List<String> list = Arrays.asList(temperatureUnitArray);
			mTemperatureDialog = new CustomDialog(this, titleArray[1], cancel, confirm, list);
		}
		mTemperatureDialog.showListDialog(index);
	}
	
	private void onClickModelSelect() {
		int index=SettingUtils.getIntByKey(this,
				SettingUtils.TEST_MODEL_UNIT_INDEX, 0);
		if(mModelDialog==null) {
			final String[] titleArray = getResources().getStringArray(R.array.setting_items);
			final String[] modelUnitArray = getResources().getStringArray(R.array.test_model);
			OnClickListener cancel = new OnClickListener() {
				@Override
				public void onClick(View v) {
					mModelDialog.dismiss();
				}
			};
			OnClickListener confirm = new OnClickListener() {
				@Override
				public void onClick(View v) {
					mModelDialog.dismiss();
					int indexOld=SettingUtils.getIntByKey(SettingActivity.this,
							SettingUtils.TEST_MODEL_UNIT_INDEX, 0);
					int indexNew = mModelDialog.getSelectedIndex();
					if(indexNew != indexOld){
						// Row 2 holds the test mode; the stored index points into test_model.
						mDataList.get(2).setContent(modelUnitArray[indexNew]);
						SettingUtils.setIntByKey(SettingActivity.this, SettingUtils.TEST_MODEL_UNIT_INDEX, indexNew);
						mListAdapter.setData(mDataList);
					}
				}
			};
			List<String> list = Arrays.asList(modelUnitArray);
			mModelDialog = new CustomDialog(this, titleArray[2], cancel, confirm, list);
		}
		mModelDialog.showListDialog(index);
	}
	
	private void onClickPeriod() {
		// The stored range is -1 to save_period.length - 1, while dialog positions run 0 to
		// save_period.length, one higher.
		int index=SettingUtils.getIntByKey(this,
				SettingUtils.SAVE_PERIOD_UNIT_INDEX, -1);
		if(mPeriodDialog==null) {
			final String[] titleArray = getResources().getStringArray(R.array.setting_items);
			final int[] rsPeriod = getResources().getIntArray(R.array.save_period);
			OnClickListener cancel = new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPeriodDialog.dismiss();
				}
			};
			OnClickListener confirm = new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPeriodDialog.dismiss();
					int indexOld=SettingUtils.getIntByKey(SettingActivity.this,
							SettingUtils.SAVE_PERIOD_UNIT_INDEX, -1);
					int indexNew=mPeriodDialog.getSelectedIndex();
					// The dialog list has the not-auto entry at position 0, so positions shift
					// down by one. For example, 0 becomes -1 (no auto save) and 1 becomes
					// save_period index 0.
					indexNew--;
					Logger.e(TAG, "mPeriodDialog, indexNew:" + indexNew);
					Logger.e(TAG, "mPeriodDialog, index:" + indexOld);
					if(indexNew != indexOld) {
						SettingObject dataObj=mDataList.get(3);
						// Chooses the row text the same way initListAdapterDataList does, so the
						// row matches what a fresh start would show.
						if(indexNew != -1) {
							dataObj.setContent(rsPeriod[indexNew] + getResources().getString(R.string.unit_seconds));	
						} else {
							dataObj.setContent(getResources().getString(R.string.save_not_auto));
						}
						SettingUtils.setIntByKey(SettingActivity.this, SettingUtils.SAVE_PERIOD_UNIT_INDEX, indexNew);
						mListAdapter.setData(mDataList);
					}
				}
			};
			// The not-auto entry comes first, then each period with the seconds suffix; this
			// layout is what the plus-one and minus-one shifts rely on.
			List<String> list = new ArrayList<String>();
			list.add(getResources().getString(R.string.save_not_auto));
			for(int i=0;i<rsPeriod.length;i++){
				list.add(rsPeriod[i]+getResources().getString(R.string.unit_seconds));
			}
			mPeriodDialog = new CustomDialog(this, titleArray[3], cancel, confirm, list);
		}
		// Converts the stored index to a dialog position, so a stored -1 preselects the not-auto
		// entry at 0.
		mPeriodDialog.showListDialog(index+1);
	}
	
	private void onClickCoefficient() {
		
		float coefficientF = SettingUtils.getFloatByKey(this,
				SettingUtils.COEFFICIENT, (float) MeasureConstants.COEFFICIENT_DEFAULT);
		if(mCoefficientDialog==null) {
			final String[] titleArray = getResources().getStringArray(R.array.setting_items);
			OnClickListener cancel = new OnClickListener() {
				@Override
				public void onClick(View v) {
					mCoefficientDialog.dismiss();
				}
			};
			OnClickListener confirm = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the list dialogs, this listener dismisses only after the input is
					// valid, so bad input leaves the dialog open for correction.
					float coefficientOld=SettingUtils.getFloatByKey(SettingActivity.this,
							SettingUtils.COEFFICIENT, (float) MeasureConstants.COEFFICIENT_DEFAULT);
					String coefficientStr=mCoefficientDialog.getEditText();
					float coefficientNew;
					try {
						// Text that is empty or not a number, such as a lone ".", fails to parse
						// here and only shows a toast.
						coefficientNew = Float.parseFloat(coefficientStr);
					} catch (NumberFormatException e) {
						Toast.makeText(SettingActivity.this,
								R.string.input_right_coefficient,Toast.LENGTH_LONG).show();
						return;
					}
					// Both limits are inclusive: a value exactly equal to COEFFICIENT_MIN or
					// COEFFICIENT_MAX is accepted.
					if (coefficientNew > MeasureConstants.COEFFICIENT_MAX
							|| coefficientNew < MeasureConstants.COEFFICIENT_MIN) {
						Toast.makeText(SettingActivity.this,
								R.string.input_right_coefficient,Toast.LENGTH_LONG).show();
					} else {
						mCoefficientDialog.dismiss();
						// Compares the floats exactly, so any change to the parsed value, such as
						// 1.5 to 1.50001, counts as new.
						if(coefficientNew != coefficientOld) {
							mDataList.get(4).setContent(floatToString(coefficientNew));
							SettingUtils.setFloatByKey(SettingActivity.this, SettingUtils.COEFFICIENT, coefficientNew);
							mListAdapter.setData(mDataList);
						}
					}
				}
			};
			mCoefficientDialog = new CustomDialog(this, titleArray[4], cancel, confirm, CustomDialog.DIALOG_TYPE_EDIT);
			// Caps input at five characters, for example "1.250"; the key listener below is
			// unsigned, so a minus sign cannot be typed.
			mCoefficientDialog.setEditTextMaxLength(5);
			DigitsKeyListener digitsLister=new DigitsKeyListener(false, true);//只允许输入数值和小数点
			mCoefficientDialog.getmEditText().setKeyListener(digitsLister);
		}
		// Refills the field from the stored value only when the dialog is closed, so a repeat tap
		// while it is open keeps the user's edits.
		if(!mCoefficientDialog.isShowing()) {
			mCoefficientDialog.getmEditText().setText(floatToString(coefficientF));
			mCoefficientDialog.show();
		}
	}

	private void onClickLanguage() {
		int languageIndex = SettingUtils.getIntByKey(this, SettingUtils.LANGUAGE_INDEX, 0);
		if(mLanguageDialog==null) {
			final String[] titleArray = getResources().getStringArray(R.array.setting_items);
			final String[] languageArray = getResources().getStringArray(R.array.language_items);
			OnClickListener cancel = new OnClickListener() {
				@Override
				public void onClick(View v) {
					mLanguageDialog.dismiss();
				}
			};
			OnClickListener confirm = new OnClickListener() {
				@Override
				public void onClick(View v) {
					mLanguageDialog.dismiss();
					int indexOld=SettingUtils.getIntByKey(SettingActivity.this, SettingUtils.LANGUAGE_INDEX, 0);
					int indexNew = mLanguageDialog.getSelectedIndex();
					if(indexNew != indexOld) {
						mDataList.get(5).setContent(languageArray[indexNew]);
						SettingUtils.setIntByKey(SettingActivity.this, SettingUtils.LANGUAGE_INDEX, indexNew);
						mListAdapter.setData(mDataList);
						// Returns result code 101 to the calling activity and closes this screen;
						// the row update just before has no visible effect because the screen is
						// closing.
						setResult(101);
						finish();
					}
				}
			};
			List<String> list = Arrays.asList(languageArray);
			mLanguageDialog = new CustomDialog(this, titleArray[5], cancel, confirm, list);
		}
		mLanguageDialog.showListDialog(languageIndex);
	}
	
    /**
     * Pads the decimal part to at least three digits. For 1.5f, Float.toString gives "1.5"; the
     * part from the point is ".5", length 2, so two zeros are added, giving "1.500". For 1.2345f
     * the part ".2345" has length 5 and is left as is. A string with no '.' is returned unchanged.
     */
    private String floatToString(float coefficientFloat){
    	String coefficientStr=Float.toString(coefficientFloat);
    	int pointIndex=coefficientStr.indexOf('.');
    	if(pointIndex!=-1){
    		int length=coefficientStr.substring(pointIndex).length();
        	if(length<4){
        		for(int k=0;k<4-length;k++){
        			coefficientStr+="0";
        		}
        	}
    	}
    	return coefficientStr;
   }
    
	private class SettingListAdapter extends BaseAdapter {
		private List<SettingObject> mDataList;
		
		private Context mContext;
		public SettingListAdapter(Context context){
			mContext=context;
		}
		
		@Override
		public int getCount() {
			// Null and empty lists both give a count of 0, so an unset adapter shows no rows.
			if(mDataList!=null && mDataList.size()>0)
				return mDataList.size();
			else 
				return 0;
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; onItemClick relies on position, not id.
			return 0;
		}
		
		public void setData(List<SettingObject> dataList){
			mDataList=dataList;
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns the incoming view as is; getCount is 0 in this case, so ListView normally
			// does not call this.
			if(mDataList == null || mDataList.size() <= 0)
				return convertView;
			// A new row is inflated on every call and convertView is not reused; this is
			// acceptable for the six short rows here.
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.setting_list_item, null);
			SettingObject obj = mDataList.get(position);
			// The holder only groups the view lookups for this call; it is not attached to the
			// view as a tag.
			ViewHolder holder = new ViewHolder();
			holder.imgIcon = (ImageView)convertView.findViewById(R.id.setting_list_item_icon);
			holder.txtName = (TextView)convertView.findViewById(R.id.txt_name);
			holder.txtContent = (TextView)convertView.findViewById(R.id.setting_txt_content);
			holder.arrowIcon = (ImageView)convertView.findViewById(R.id.setting_img_arrow);

			holder.imgIcon.setImageResource(obj.getIconResoureId());
			holder.txtName.setText(obj.getTitle());
			holder.txtContent.setText(obj.getContent());
			return convertView;
		}
		private class ViewHolder{
			ImageView imgIcon;
			TextView txtName;
			TextView txtContent;
			ImageView arrowIcon;
		}
	
	}
	
	/**
	 * One row's data: an icon resource id, a fixed title and the content string that the confirm
	 * listeners replace.
	 */
	private class SettingObject{
		private int iconResoureId;
		private String title;
		private String content;
	
		public int getIconResoureId() {
			return iconResoureId;
		}
		public void setIconResoureId(int iconResoureId) {
			this.iconResoureId = iconResoureId;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		
	}
	
	/**
	 * Delegates to onBackPressed, so leaving through the title bar returns no result code, unlike
	 * a language change, which returns 101.
	 */
	private void backToHome(){
		onBackPressed();
	}
}
