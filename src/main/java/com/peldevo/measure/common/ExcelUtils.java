/*
 * Exports one measurement and its recorded samples as a legacy .xls workbook under the export
 * folder. It returns the file path, or null when writing fails. saveExcelFile first reads the wind
 * and temperature unit indexes from settings. It then builds a data sheet with a title row,
 * summary rows for max, min, average and total, a header row, and one row per sample loaded
 * through RecordAccess. If the measurement has an existing image, a second sheet holds it. Every
 * displayed value passes through TranformUtils, which reads the same stored unit indexes, so
 * headers and numbers stay in the same units.
 */
package com.peldevo.measure.common;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.peldevo.measure.R;
import com.peldevo.measure.db.access.RecordAccess;
import com.peldevo.measure.entity.MeasureData;
import com.peldevo.measure.entity.Measurement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;

public class ExcelUtils {
	/**
	 * Steps run in a fixed order: settings are read before any cell is written, the total cell is
	 * filled only after the sample loop, and the file is written last. An existing file with the
	 * same name is replaced.
	 */
	public static String saveExcelFile(Context context,Measurement measurement) {
		
		String folderPath=MeasureConstants.EXPORT_PATH;
		File folder=new File(folderPath);
		if (!folder.exists()) {
			// If the folder cannot be created, the failure surfaces only when the output stream is
			// opened, and the method then returns null.
			folder.mkdirs();
		}
		
		// The measurement name becomes the file name as it is, so two measurements with the same
		// name map to the same file.
		String pathString=MeasureConstants.EXPORT_PATH+"/"+measurement.getName()+".xls";
		
    	final String[] windUnit = context.getResources().getStringArray(R.array.wind_unit);
    	final String[] temperatureUnit = context.getResources().getStringArray(R.array.temperature_unit);
    	int windUnitIndex = SettingUtils.getIntByKey(context, SettingUtils.WIND_SPEED_UNIT_INDEX, 0);
    	// The stored index must lie within the resource array; index 0 is used when nothing has
    	// been saved.
    	String strWindUnit=windUnit[windUnitIndex];
    	int temperatureUnitIndex = SettingUtils.getIntByKey(context, SettingUtils.TEMPERATURE_UNIT_INDEX, 0);  
    	String strTempUnit=temperatureUnit[temperatureUnitIndex];
    	
 
     // 第一步，创建一个webbook，对应一个Excel文件  
		HSSFWorkbook wb = new HSSFWorkbook();  

		// 第三步，设置样式以及字体样式  
		CellStyle style = wb.createCellStyle();
		CellStyle temperatureStyle = wb.createCellStyle();
		HSSFFont font = wb.createFont();
		font.setFontName("宋体");  
		font.setFontHeightInPoints((short) 12);  
		style.setFont(font); 
		temperatureStyle.setFont(font);
		HSSFDataFormat format = wb.createDataFormat();  
		// The one-decimal number format is applied only to the temperature column; every other
		// cell uses the plain style.
		temperatureStyle.setDataFormat(format.getFormat("#,#0.0")); 
		style.setAlignment(CellStyle.ALIGN_LEFT);  
		temperatureStyle.setAlignment(CellStyle.ALIGN_LEFT);  

     //第二步，在webbook中添加一个sheet,对应Excel文件中的sheet  
  		Sheet sheet = wb.createSheet(context.getResources().getString(R.string.data));
  		
  	 // 第五步，设置列宽
 		sheet.setColumnWidth(0, 3000);  
 		sheet.setColumnWidth(1, 4500); 
 		sheet.setColumnWidth(2, 4500);  
 		sheet.setColumnWidth(3, 4500);
 		sheet.setColumnWidth(4, 9000);

 	  // 第六步，创建标题  
 		// 第一行标题
 		Row firstRow = sheet.createRow(0);   
 		// Row height is given in twentieths of a point, so 20*25 is a 25-point row.
 		firstRow.setHeight((short) (20*25));  
 		Cell firstCell = firstRow.createCell(0);  
 		firstCell.setCellValue(measurement.getName());  
 		firstCell.setCellStyle(style);
 		
 		// 第二行最大值
 		Row secondRow = sheet.createRow(1);      
 		secondRow.setHeight((short) (20*25));  
 		Cell maxCell = secondRow.createCell(1);  
 		maxCell.setCellValue(context.getString(R.string.max_value));
 		maxCell.setCellStyle(style);
 		
		// Summary values go through the same unit conversion as the sample rows; for example, a
		// stored max of 100 with the L/S unit (index 1) shows as 28.
		int showMaxValue = TranformUtils.getShowWindData(measurement.getMaxValue(),context);
 		Cell maxValueCell = secondRow.createCell(2);  
 		maxValueCell.setCellValue(showMaxValue);
 		maxValueCell.setCellStyle(style);
 		
 		Cell maxUnitCell = secondRow.createCell(3);  
 		maxUnitCell.setCellValue(strWindUnit);
 		maxUnitCell.setCellStyle(style);
 		
 		// 第三行最小值
 		Row thirdRow = sheet.createRow(2);      
 		thirdRow.setHeight((short) (20*25));  
 		Cell minCell = thirdRow.createCell(1);  
 		minCell.setCellValue(context.getString(R.string.min_value));
 		minCell.setCellStyle(style);
 		
 		int showMinValue = TranformUtils.getShowWindData(measurement.getMinValue(),context);
 		Cell minValueCell = thirdRow.createCell(2);  
 		minValueCell.setCellValue(showMinValue);
 		minValueCell.setCellStyle(style);
 		
 		Cell minUnitCell = thirdRow.createCell(3);  
 		minUnitCell.setCellValue(strWindUnit);
 		minUnitCell.setCellStyle(style);
 		
 		// 第四行平均值
 		Row forthRow = sheet.createRow(3);      
 		forthRow.setHeight((short) (20*25));  
 		Cell avgCell = forthRow.createCell(1);  
 		avgCell.setCellValue(context.getString(R.string.average_value));
 		avgCell.setCellStyle(style);
 		
		int showAvgValue = TranformUtils.getShowWindData(measurement.getAverageValue(),context);
 		Cell avgValueCell = forthRow.createCell(2);  
 		avgValueCell.setCellValue(showAvgValue);
 		avgValueCell.setCellStyle(style);
 		
 		Cell avgUnitCell = forthRow.createCell(3);  
 		avgUnitCell.setCellValue(strWindUnit);
 		avgUnitCell.setCellStyle(style);
 		
 		// 第五行总量
 		Row fifthRow = sheet.createRow(4);      
 		fifthRow.setHeight((short) (20*25));  
 		Cell totalCell = fifthRow.createCell(1);  
 		totalCell.setCellValue(context.getString(R.string.total_value));
 		totalCell.setCellStyle(style);
 		
		Cell totalValueCell = fifthRow.createCell(2);  
 		// Placeholder that is overwritten with the summed blowing rates once the sample loop ends.
 		totalValueCell.setCellValue(0.0);
 		totalValueCell.setCellStyle(style);
 		
 		Cell totalUnitCell = fifthRow.createCell(3);  
 		totalUnitCell.setCellValue(strWindUnit);
 		totalUnitCell.setCellStyle(style);
		
 		// 第六行构建表头
 		Row row = sheet.createRow(5);  
  		row.setHeight((short) (20*25));  
  		
  		Cell cell1 = row.createCell(0);  
  		cell1.setCellValue(context.getString(R.string.number));  
  		cell1.setCellStyle(style);  
  			
  		Cell cell2 = row.createCell(1);  
  		// The header text places the chosen unit label between the bracket strings, so the column
  		// title names the unit in use.
  		cell2.setCellValue(context.getString(R.string.blowing_rate)+
  				context.getString(R.string.bracket_prefix)+
  				strWindUnit+
  				context.getString(R.string.bracket_suffix));
  		cell2.setCellStyle(style); 

  		Cell cell3 = row.createCell(2);  
   		cell3.setCellValue(context.getString(R.string.temperature)+ 
   				context.getString(R.string.bracket_prefix)+
   				strTempUnit+
   				context.getString(R.string.bracket_suffix));
   		cell3.setCellStyle(style);  
   		
  		Cell cell4 = row.createCell(3);  
   		cell4.setCellValue(context.getString(R.string.mode));  
   		cell4.setCellStyle(style);  
   		  
  		Cell cell5 = row.createCell(4);  
  		cell5.setCellValue(context.getString(R.string.measure_date));  
  		cell5.setCellStyle(style); 
  		
  		// A long accumulator for the converted blowing rates; for example, samples converted to
  		// 10, 12 and 15 give a total of 37.
  		long totalValue=0L;
 		ArrayList<MeasureData> measureData = RecordAccess.getMeasureDataList(context, measurement.getMeasureID());
 		// With a null or empty list, only the summary and header rows are written and the total
 		// stays 0.
 		if (measureData != null && measureData.size()>0) {
 		 	 for(int i = 0;i < measureData.size();i++){
 		 		 MeasureData data = measureData.get(i);		   				
 		 		 // Serial numbers are 1-based and zero-padded, so the first sample is labelled
 		 		 // "0001".
 		 		 String number=TranformUtils.getNumString(i+1);
 		 		 int blowingRate=TranformUtils.getShowWindData(data.getBlowingRate(),context);
 		 		 totalValue=totalValue+blowingRate;
 		   		 String model=data.getModel();
 		   		 float temperature=TranformUtils.getShowTemperatureData(data.getTemperature(),context);
		   		 String measureDate=data.getMeasureDate();
		   		 // Sample rows start at index 6, just below the header row at index 5.
		   		 Row listRow = sheet.createRow(i+6);   
		   		 Cell col0 = listRow.createCell(0);
		   		 col0.setCellType(Cell.CELL_TYPE_STRING);
		   		 col0.setCellValue(number);
		   		 
		   		 col0.setCellStyle(style);
		   		 Cell col1 = listRow.createCell(1);
		   		 col1.setCellType(Cell.CELL_TYPE_NUMERIC);
		   		 col1.setCellValue(blowingRate);
		   		 col1.setCellStyle(style);
		   		 Cell col2 = listRow.createCell(2);
		   		 col2.setCellType(Cell.CELL_TYPE_NUMERIC);
		   		 col2.setCellStyle(temperatureStyle);
		   		 // Rounding through a Locale.US string keeps '.' as the decimal separator, so
		   		 // parseDouble succeeds whatever the device locale is; for example, 23.46 becomes
		   		 // "23.5" and then 23.5.
		   		 col2.setCellValue(Double.parseDouble(String.format(Locale.US, "%.1f", temperature)));
		   		 
		   		 Cell col3 = listRow.createCell(3);  
		   		 col3.setCellValue(model);
		   		 col3.setCellStyle(style);
		   		  
		   		 Cell col4 = listRow.createCell(4);  
		   		 col4.setCellValue(measureDate);
		   		 col4.setCellStyle(style);
 		 	}
		}
		// Row 4, column 2 is the total value cell created earlier with 0.0.
		sheet.getRow(4).getCell(2).setCellValue(totalValue);
		
		 // 第七步，加入图片
		try {
			String picPath=measurement.getImgUrl();
		    // The picture sheet is added only when the image path is non-empty and the file
		    // exists; otherwise the workbook has a single sheet.
		    if (picPath!=null && picPath.length()>0) {
		    	File imgFile=new File(picPath);
		    	if (imgFile.exists()) {
		    		 InputStream is = new FileInputStream(picPath);
		    		 byte[] pictureData = IOUtils.toByteArray(is);
		    		 // The bytes are registered as JPEG whatever the file's real format is.
		    		 int insertIndex=wb.addPicture(pictureData, Workbook.PICTURE_TYPE_JPEG);
		    		 
		    		 HSSFSheet picsheet = wb.createSheet(context.getResources().getString(R.string.picture));
			         HSSFPatriarch drawing = picsheet.createDrawingPatriarch();
			         ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
			         
		     		 BitmapFactory.Options optionsForBitmapFactory = new BitmapFactory.Options();
		     		 // Decoding bounds only reads the width and height without allocating a
		     		 // bitmap.
		     		 optionsForBitmapFactory.inJustDecodeBounds = true;
		     		 BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length, optionsForBitmapFactory);
		     		 // 图片的高宽比
		     		 float ratio = optionsForBitmapFactory.outHeight * 10.0f / optionsForBitmapFactory.outWidth / 10.0f;
			    	
		             // The anchor ends at column 5 and at row ratio*22.5, truncated. For example,
		             // a 4000x3000 image gives a ratio of 0.75, so 16.875 becomes row 16.
		             anchor.setCol2(5);
		             // 按高宽比计算图片所占的行数
		             anchor.setRow2((int) (ratio * 4.5 * 5.0));
		             anchor.setDx2(0);
		             anchor.setDy2(0);
		             drawing.createPicture(anchor,insertIndex); 
		             is.close();
				}	    			    	
		    }	    
		} catch (FileNotFoundException e1) {
			// Image errors are only printed, so a bad picture never stops the export and the data
			// sheet is still written.
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		
		//第八步,将excel保存
		File file=new File(pathString);
		if (!file.exists()) {
			try {
				file.createNewFile();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}else {
			// Deleting an existing file makes the export replace it; FileOutputStream creates the
			// file again.
			file.delete();
		}
		
		boolean isSuccess=false;
		// try-with-resources closes the stream even when write throws, and isSuccess stays false
		// in that case.
		try (FileOutputStream stream=new FileOutputStream(file)) {
			wb.write(stream);
			isSuccess=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A null return tells the caller the export failed.
		if (isSuccess) {
			return pathString;
		}
		else {
			return null;
		}
	}

}
