/*
 * Converts raw wind and temperature readings into the units chosen in settings, and also provides
 * rounding and zero-padded serial numbers. getShowWindData and getShowTemperatureData read the
 * stored unit index on every call and dispatch to fixed-factor converters. Those converters round
 * through roundFloatToInt.
 */
package com.peldevo.measure.common;

import android.content.Context;

public class TranformUtils {

	private static final int NUMBER_LENGHT=4;
	/** 
     * 根据用户设置的温度单位idx来获得显示的温度值 
     */ 
    public static float getShowTemperatureData(float temperature,Context context) {

    	int fUnitIdx = SettingUtils.getIntByKey(context, SettingUtils.TEMPERATURE_UNIT_INDEX, 0);
    	// Index 1 selects Fahrenheit; any other index returns the Celsius value unchanged.
    	if (fUnitIdx == 1) {
    		return getFTemperature(temperature);
    	}
    	else {
    		return temperature;
    	}  
    }
	
	/** 
     * 根据用户设置的风量单位idx来获得显示的风量值 
     */  
    public static int getShowWindData(int windSpeed, Context context) {
    	int lsUnitIdx = SettingUtils.getIntByKey(context, SettingUtils.WIND_SPEED_UNIT_INDEX, 0);
    	// Index 0 and unknown indexes fall through and return the raw value. For example, 100
    	// becomes 28 with index 1, 59 with index 2 and 5 with index 3.
    	switch (lsUnitIdx) {
		case 0:
			break;
		case 1:
			return getLSWindData(windSpeed);
		case 2:
			return getCfmWindData(windSpeed);
		case 3:
			return getLbsWindData(windSpeed);
		default:
			break;
		}
    	return windSpeed;
    }
    
    
    /** 
     * 将风速转换为L/S标准风速 
     *  
     * @return int 返回根据系统当前测量的系统得到的标准风速值 
     */ 
    public static int getSTDWindData(int windSpeed, float temperature,Context context) 
	{
    	// Scales by 294.25 over the absolute temperature. For example, 100 at 0 °C gives
    	// 100*294.25/273.15 ≈ 107.7, rounded to 108; at 21.1 °C the factor is exactly 1.
    	return roundFloatToInt((float) (windSpeed * 294.25 / (temperature + 273.15))); 
    }
    
    
    /**
     * 根据用户选择的风量单位来得到当前风量值
     * 
     * @param windSpeed 初始风量
     * @return 根据用户选择风量单位之后得到当前的风量值
     */
    public static int getLSWindData(float windSpeed) {
    	int ret = roundFloatToInt((float) (windSpeed / 3.6));
    	return ret;
    }

    /**
     * 根据用户选择的风量单位来得到当前风量值
     * 
     * @param windSpeed 初始风量
     * @return 根据用户选择风量单位之后得到当前的风量值
     */
    public static int getCfmWindData(float windSpeed) {

    	int iCfmValue = roundFloatToInt((float) (windSpeed / 1.7));  
    	return  iCfmValue;
    }
    
    /**
     * 根据用户选择的风量单位来得到当前风量值
     * 
     * @param windSpeed 初始风量
     * @return 根据用户选择风量单位之后得到当前的风量值
     */
    public static int getLbsWindData(float windSpeed) {

    	int iLbsValue = roundFloatToInt((float) (windSpeed / 21.1)); 
    	return iLbsValue;
    }
    
    /**
     * 根据用户选择的温度单位来得到当前温度值
     * 
     * @param cTemperatureValue 初始温度（摄氏度）
     * @return 根据用户选择温度单位之后得到当前的温度值
     */
    public static float getFTemperature(float cTemperatureValue) {
    	
    	// Rounds to one decimal place. For example, 20.03 °C gives 68.054, times 10 is 680.54,
    	// which rounds to 681 and then becomes 68.1.
    	return  (float) (roundFloatToInt((float) (cTemperatureValue * 1.8 + 32) * 10) * 10.0 / 100.0);
    }
	
    /** 
     * 把浮点型数值进行四舍五入并转换为整型 
     *  
     * @param value 需要进行四舍五入的浮点型数值 
     *  
     * @return int 四舍五入后的整型数值 
     */  
    public static int roundFloatToInt(float value) 
    {
        // Halves round away from zero: 2.5 gives 3, -2.5 gives -3 and 2.4 gives 2, because the
        // final cast truncates toward zero. Values beyond the int range saturate at
        // Integer.MAX_VALUE or MIN_VALUE.
        if (value > 0L) 
            value = (float) (value + 0.5);
        else if (value < 0L) 
            value = (float) (value - 0.5);
      
        return (int) value;
    }
    
    public static String getNumString(int number) 
    {
    	// 序号不足四个则在其序号前自动追加0.
        String data = Integer.toString(number);  
        int lenght = data.length();  
  
        // Numbers with four or more digits are returned unpadded; for example, 7 gives "0007" but
        // 12345 stays "12345".
        if (lenght < NUMBER_LENGHT) {  
            for (int i = 0; i < NUMBER_LENGHT - lenght; ++i) {  
                data = "0" + data;  
            }  
        }  
        return data;
    }

	
}
