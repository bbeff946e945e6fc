/*
 * Stores, lists, counts and deletes individual speed records in record_table through the
 * measurement content provider. Each record is tied to a measurement by MEASURE_ID. Its SAVE_TIME
 * string is what deleteMeasureData and isExistMeasureData match on. Lists come back oldest first
 * by save time.
 */
package com.peldevo.measure.db.access;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.peldevo.measure.common.Logger;
import com.peldevo.measure.db.MeasureContentProvider;
import com.peldevo.measure.db.table.RecordTable;
import com.peldevo.measure.entity.MeasureData;

import java.util.ArrayList;

public class RecordAccess extends BaseAccess{

    private static final String TAG = "RecordAccess";
    /**
     * Always inserts; nothing checks the save time first, so a second record with the same time is
     * added as another row.
     */
    public static void saveRecord(Context context, MeasureData record){
        Uri uriRecordTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/record_table");
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(RecordTable.SAVE_TIME, record.getMeasureDate());
        contentValues.put(RecordTable.SPEED_DATA, record.getBlowingRate());
        contentValues.put(RecordTable.TEMPARETURE, record.getTemperature());
        contentValues.put(RecordTable.MEASURE_ID, record.getMeasureId());
        contentValues.put(RecordTable.MEASURE_MODEL, record.getModel());
        resolver.insert(uriRecordTable, contentValues);
    }

    public static boolean deleteMeasureData(Context context, MeasureData data){
        boolean isSuccess = false;
        Uri uriRecordTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/record_table");
        ContentResolver resolver = context.getContentResolver();
        // A null date returns false without a query. The match is on save time alone, not on
        // measure id, so every record with that time string is removed, whichever measurement it
        // belongs to.
        if(data.getMeasureDate() != null) {
            int rows = resolver.delete(uriRecordTable, RecordTable.SAVE_TIME
                    + "=?", new String[] { data.getMeasureDate() });
            isSuccess = rows > 0;
        }
        return isSuccess;
    }

    public static boolean deleteMeasureDataWithMeasureId(Context context, long measureId){
        boolean isSuccess = false;
        Uri uriRecordTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/record_table");
        ContentResolver resolver = context.getContentResolver();
        // Removes all records of one measurement, and returns false when it had none.
        int rows = resolver.delete(uriRecordTable, RecordTable.MEASURE_ID
                + "=?", new String[] { Long.toString(measureId) });
        isSuccess = rows > 0;
        return isSuccess;
    }

    public static ArrayList<MeasureData> getMeasureDataList(Context context, long measureId){
        ArrayList<MeasureData> list = new ArrayList<MeasureData>();
        Uri uriRecordTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/record_table");
        ContentResolver resolver = context.getContentResolver();
        String sortOrder = RecordTable.SAVE_TIME+" ASC ";
        String sqlWhere = RecordTable.MEASURE_ID + "=?";
        Cursor cursor = resolver.query(uriRecordTable, null, sqlWhere, new String[] { Long.toString(measureId) }, sortOrder);
        int count = cursor.getCount();
        Logger.d(TAG, "getMeasureDataList:"+count);
        if (count > 0) {
            cursor.moveToFirst();
            for(int i=0; i<cursor.getCount(); i++){
                MeasureData measureData = new MeasureData();
                measureData.setMeasureId(cursor.getLong(cursor.getColumnIndex(RecordTable.MEASURE_ID)));
                // Speed is read as an int and temperature as a float.
                measureData.setBlowingRate(cursor.getInt(cursor.getColumnIndex(RecordTable.SPEED_DATA)));
                measureData.setMeasureDate(cursor.getString(cursor.getColumnIndex(RecordTable.SAVE_TIME)));
                measureData.setTemperature(cursor.getFloat(cursor.getColumnIndex(RecordTable.TEMPARETURE)));
                measureData.setModel(cursor.getString(cursor.getColumnIndex(RecordTable.MEASURE_MODEL)));
                list.add(measureData);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return list;
    }

    /**
     * Counts by loading and building every record, whereas MeasurementAccess.getMeasureDataCount
     * asks SQLite for COUNT(*). getMeasureDataList never returns null, so the null check always
     * passes.
     */
    public static int getMeasureDataCount(Context context, long measureId){
        ArrayList<MeasureData> list = getMeasureDataList(context, measureId);
        if(list == null) return 0;
        return list.size();
    }

    public static boolean isExistMeasureData(Context context, String measureDate){
        // A null or empty date returns false without running a query.
        if(measureDate == null || measureDate.length() == 0) return false;
        Uri uriRecordTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/record_table");
        ContentResolver resolver = context.getContentResolver();
        String sortOrder = RecordTable.SAVE_TIME+" ASC ";
        Cursor cursor = resolver.query(uriRecordTable, null, RecordTable.SAVE_TIME + "=?", new String[] { measureDate }, sortOrder);
        int count = cursor.getCount();
        if (count == 0)
        {
            cursor.close();
            return false;
        }
        else{
            cursor.close();
            return true;
        }
    }
}
