/*
 * Parses one frame from the measuring device as soon as it is constructed and exposes the outcome
 * through getters. A frame is valid only when its length and CRC match. Bytes 1–4 then give the
 * device password as hex, and bytes 6–9 give raw wind and temperature values that are scaled with
 * settings into a MeasureData. isRememberedPassword and authenticae compare that password with a
 * comma-separated list kept in settings, and a successful authenticae stores it there.
 */
package com.peldevo.measure.bluetooth;

import android.content.Context;

import com.peldevo.measure.R;
import com.peldevo.measure.common.CRC16;
import com.peldevo.measure.common.Logger;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.common.SettingUtils;
import com.peldevo.measure.common.TranformUtils;
import com.peldevo.measure.common.Utils;
import com.peldevo.measure.entity.MeasureData;

/**
 * 风速数据协议解析器
 *
 */
public class MeasureParser {
	
	private static final String TAG = "MeasureParser";
	
	/**
	 * A frame of any other length is rejected.
	 */
	private static final int DATA_LENGTH = 12;
	
	/**
	 * The CRC covers the five bytes at indices 5 to 9.
	 */
	private static final int CRC_LENGTH = 5;

	private byte[] data;
	private MeasureData measureData;
	private String password;
	private Context context;
	
	private boolean isValid;
	private boolean isNeedAuthenticate;
	private boolean isNeedSave;
	
	public MeasureParser(byte[] data, Context context) {
		super();
		this.data = data;
		this.context = context;
		parserData();
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public MeasureData getMeasureData() {
		return measureData;
	}
	
	public void setMeasureData(MeasureData measureData) {
		this.measureData = measureData;
	}
	
	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	
	public boolean isNeedSave() {
		return isNeedSave;
	}

	public void setNeedSave(boolean isNeedSave) {
		this.isNeedSave = isNeedSave;
	}

	public boolean isNeedAuthenticate() {
		return isNeedAuthenticate;
	}

	public void setNeedAuthenticate(boolean isNeedAuthenticate) {
		this.isNeedAuthenticate = isNeedAuthenticate;
	}

	/**
	 * Compares the frame's password case-sensitively with each stored entry; a missing or empty
	 * setting gives false.
	 */
	public boolean isRememberedPassword() {
		String passwordValue = SettingUtils.getValueByKey(context, SettingUtils.AUTHENTICATE_PASSWORD, null);
		String[] passwords = null;
		if (null != passwordValue && passwordValue.length() > 0) {
			passwords = passwordValue.split(",");
		}
		if (null != passwords && passwords.length > 0) {
			for (int i = 0; i < passwords.length; i++) {
				if (passwords[i].equals(password)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean authenticae(String password) {
		// Empty input fails, and the universal password passes without being stored. A
		// case-insensitive match with the frame's password appends it to the stored list.
		if (null == password || password.length() == 0) {
			return false;
		}
		if (password.equalsIgnoreCase(MeasureConstants.UNIVERSAL_PASSWORD)) {
			return true;
		}
		if (password.equalsIgnoreCase(this.password)) {
			String passwordValue = SettingUtils.getValueByKey(context, SettingUtils.AUTHENTICATE_PASSWORD, null);
			String[] passwords = null;
			if (null != passwordValue && passwordValue.length() > 0) {
				passwords = passwordValue.split(",");
			}
			
			String value = null;
			if (null != passwords && passwords.length != 0) {
				value = passwordValue + "," + this.password;
				// When the list is full, the oldest entry is dropped. For example, with a limit of
				// 3, "a,b,c" plus "d" gives "a,b,c,d", and cutting through the first comma leaves
				// "b,c,d".
				if (passwords.length >= MeasureConstants.MAX_PASSWORD_NUMBER) {
					int index = value.indexOf(",");
					value = value.substring(index + 1);
				}
			} else {
				value = this.password;
			}
			SettingUtils.setValueByKey(context, SettingUtils.AUTHENTICATE_PASSWORD, value);
			
			return true;
		}
		return false;
	}
	
	
	private void parserData() {
		// If the length or CRC check fails, the fields keep their defaults: not valid, null
		// password and null measureData.
		if (data.length != DATA_LENGTH) {
			isValid = false;
			Logger.d(TAG, "Invalid data, too short");
			return;
		}
		
		byte[] crcByte = {data[5], data[6], data[7], data[8], data[9]};
		// The checksum is little-endian in bytes 10 (low) and 11 (high); for example, 0x34,0x12
		// gives 0x1234.
		int crc = (data[11] & 0xff) << 8		
				| data[10] & 0xff;
		
		if (crc != CRC16.getCRC(crcByte, CRC_LENGTH)) {
			isValid = false;
			Logger.d(TAG, "Invalid data, crc wrong");
			return;
		} else {
			isValid = true;
		}
		
		// A value of 6 in byte 5 marks the frame for saving.
		if ((data[5] & 0xff) == 6) {
			isNeedSave = true;
		} else {
			isNeedSave = false;
		}
		
		StringBuilder sb = new StringBuilder();
		// Builds an eight-character lowercase hex password, e.g. 0x00,0x1A,0xFF,0x05 gives
		// "001aff05"; only a non-default one needs authentication.
		sb.append(byteToHexString(data[1]));
		sb.append(byteToHexString(data[2]));
		sb.append(byteToHexString(data[3]));
		sb.append(byteToHexString(data[4]));
		password = sb.toString();
		if (!password.equalsIgnoreCase(MeasureConstants.DEFAULT_PASSWORD)){
			isNeedAuthenticate = true;
		} else {
			isNeedAuthenticate = false;
		}
		
		// Raw wind is a signed 16-bit big-endian value.
		short wind_original = (short) ((data[6] & 0xff) << 8		
				| data[7] & 0xff);
		
		short st = (short) ((data[8] & 0xff) << 8
				| (data[9] & 0xff));
		// Temperature is signed big-endian divided by 10; for example, 0x00FA = 250 gives 25.0.
		float temperature_original = (float) (((double) st) * 10 / 100);
		
		String measureDate = Utils.getCurrentTime();
		
		float coefficient = SettingUtils.getFloatByKey(context, SettingUtils.COEFFICIENT,
				(float) MeasureConstants.COEFFICIENT_DEFAULT);
		
		// 默认显示的单位
		int blowing_unit = SettingUtils.getIntByKey(context, SettingUtils.TEST_MODEL_UNIT_INDEX,
				0);
		String[] test_models = context.getResources().getStringArray(R.array.test_model);
		
		MeasureData measureData = new MeasureData();
		// Raw wind is scaled by the saved coefficient and rounded. Unit index 1 converts it
		// through getSTDWindData using the temperature, and the result is then clamped to
		// MIN_SPEED..MAX_SPEED.
		int blowing_rate = TranformUtils.roundFloatToInt(coefficient * wind_original);
		if (blowing_unit == 1) {
			blowing_rate = TranformUtils.getSTDWindData(blowing_rate, temperature_original, context);
		}
		if (blowing_rate > MeasureConstants.MAX_SPEED) {
			blowing_rate = MeasureConstants.MAX_SPEED;
		}
		if (blowing_rate < MeasureConstants.MIN_SPEED) {
			blowing_rate = MeasureConstants.MIN_SPEED;
		}
		if (blowing_rate >= 0) {
			measureData.setmWindDown(true);
		} else {
			measureData.setmWindDown(false);
		}
		// The unit index also picks the model label from the test_model array.
		measureData.setModel(test_models[blowing_unit]);
		measureData.setBlowingRate(blowing_rate);
		measureData.setTemperature(temperature_original);
		measureData.setMeasureDate(measureDate);
		Logger.d(TAG, "MeasureDate:" + measureData.getMeasureDate() + " Wind:" + wind_original);

		this.measureData = measureData;
	}
	
	private String byteToHexString(byte b) {
		int param = b & 0xff;
		String hex = Integer.toHexString(param);
		// Pads single-digit results to two characters, e.g. 0x0A gives "0a".
		if (hex.length() % 2 == 1)
		{
		    hex = "0" + hex;
		}
		return hex;
	}
}
