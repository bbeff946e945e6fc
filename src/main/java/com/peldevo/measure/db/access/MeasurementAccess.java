/*
 * Reads and writes measurements through the provider's measure_table URI. Their statistics are
 * derived from the record_table rows that carry the same measure id. A Measurement is stored by
 * saveMeasurement and removed by deleteMeasurement. The two getMeasurement overloads and
 * getMeasurementList rebuild it from its measure row and then run four aggregate queries (max,
 * min, average, count) against record_table. Those aggregates put SQL expressions in the
 * projection, which the provider hands to SQLite unchanged, so each returns a single computed row.
 * A measure id of -1 marks a measurement that has no row yet.
 */
package com.peldevo.measure.db.access;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.peldevo.measure.db.MeasureContentProvider;
import com.peldevo.measure.db.table.MeasureTable;
import com.peldevo.measure.db.table.RecordTable;
import com.peldevo.measure.entity.Measurement;

import java.util.ArrayList;

/**
 * @ClassName: MeasurementAccess
 * @Description: access Database
 */
public class MeasurementAccess extends BaseAccess {

    private static final String TAG = "MeasurementAccess";

    /**
     * The id decides between insert and update: -1 inserts a new row, and any other value rewrites
     * the row with that MEASURE_ID. The generated id is not read back, because the provider's
     * insert returns the request URI. The summary columns written here are not read by the getters
     * in this class, which recompute them from record_table.
     */
    public static void saveMeasurement(Context context, Measurement measurement){
        Uri uriMeasureTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/measure_table");
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MeasureTable.MEASURE_NAME, measurement.getName());
        contentValues.put(MeasureTable.MEASURE_PIC_URL, measurement.getImgUrl());
        contentValues.put(MeasureTable.MEASURE_SPIC_URL, measurement.getImgUrlSmall());
        contentValues.put(MeasureTable.CREATE_TIME, measurement.getCreateTime());
        contentValues.put(MeasureTable.TOTAL_COUNT, measurement.getDataCount());
        contentValues.put(MeasureTable.MAX_SPEED, measurement.getMaxValue());
        contentValues.put(MeasureTable.MIN_SPEED, measurement.getMinValue());
        contentValues.put(MeasureTable.AVERAGE_SPEED, measurement.getAverageValue());
        if(measurement.getMeasureID() != -1) {
            resolver.update(uriMeasureTable, contentValues, MeasureTable.MEASURE_ID
                    + "=?", new String[] { Long.toString(measurement.getMeasureID()) });
        } else {
            resolver.insert(uriMeasureTable, contentValues);
        }
    }

    /**
     * Returns true only when at least one row with the measurement's id was removed. An unsaved
     * measurement (id -1) returns false without running a query. Its rows in record_table stay in
     * place; RecordAccess.deleteMeasureDataWithMeasureId removes those.
     */
    public static boolean deleteMeasurement(Context context, Measurement measurement){
        boolean isSuccess = false;
        Uri uriMeasureTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/measure_table");
        ContentResolver resolver = context.getContentResolver();
        if(measurement.getMeasureID() != -1) {
            int rows = resolver.delete(uriMeasureTable, MeasureTable.MEASURE_ID
                    + "=?", new String[] { Long.toString(measurement.getMeasureID()) });
            isSuccess = rows > 0;
        }
        return isSuccess;
    }

    public static ArrayList<Measurement> getMeasurementList(Context context){
        ArrayList<Measurement> list = new ArrayList<Measurement>();
        Uri uriMeasureTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/measure_table");
        // Rows come back in ascending create time. The null projection returns every column, so
        // each getColumnIndex lookup below finds its column.
        Cursor cursor = context.getContentResolver().query(uriMeasureTable, null, null, null, MeasureTable.CREATE_TIME+" ASC ");
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            // Each row costs four more record_table queries, so a list of 10 measurements issues 1
            // + 40 queries.
            for(int i=0; i<cursor.getCount(); i++){
                Measurement measurement = new Measurement();
                long measureId = cursor.getLong(cursor.getColumnIndex(MeasureTable.MEASURE_ID));
                measurement.setMeasureID(measureId);
                measurement.setCreateTime(cursor.getString(cursor.getColumnIndex(MeasureTable.CREATE_TIME)));
                measurement.setImgUrl(cursor.getString(cursor.getColumnIndex(MeasureTable.MEASURE_PIC_URL)));
                measurement.setImgUrlSmall(cursor.getString(cursor.getColumnIndex(MeasureTable.MEASURE_SPIC_URL)));
                measurement.setName(cursor.getString(cursor.getColumnIndex(MeasureTable.MEASURE_NAME)));
                // These statistics come from the live record data, not from the MAX_SPEED,
                // MIN_SPEED, AVERAGE_SPEED and TOTAL_COUNT columns that saveMeasurement stored.
                measurement.setMaxValue(getMaxMeasureData(measureId, context));
                measurement.setMinValue(getMinMeasureData(measureId, context));
                measurement.setAverageValue(getAverageMeasureData(measureId, context));
                measurement.setDataCount(getMeasureDataCount(measureId, context));
                list.add(measurement);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return list;
    }
    public static boolean isExistMeasurement(Context context, String name){
        // A null or empty name returns false without a query, so a row whose name is empty is
        // never reported as existing.
        if(name == null || name.length() == 0) return false;
        Uri uriMeasureTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/measure_table");
        ContentResolver resolver = context.getContentResolver();
        String sortOrder = MeasureTable.CREATE_TIME+" ASC ";
        Cursor cursor = resolver.query(uriMeasureTable, null, MeasureTable.MEASURE_NAME + "=?", new String[] { name }, sortOrder);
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

    /**
     * Nothing here keeps names unique. When several rows share a name, the earliest by create time
     * is returned; null is returned when none matches.
     */
    public static Measurement getMeasurement(Context context, String name){
        Measurement measurement = null;
        Uri uriMeasureTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/measure_table");
        ContentResolver resolver = context.getContentResolver();
        String sortOrder = MeasureTable.CREATE_TIME+" ASC ";
        Cursor cursor = resolver.query(uriMeasureTable, null, MeasureTable.MEASURE_NAME + "=?", new String[] { name }, sortOrder);
        int count = cursor.getCount();
        if (count > 0){
            cursor.moveToFirst();
            measurement = new Measurement();
            long measureId = cursor.getLong(cursor.getColumnIndex(MeasureTable.MEASURE_ID));
            measurement.setMeasureID(cursor.getLong(cursor.getColumnIndex(MeasureTable.MEASURE_ID)));
            measurement.setCreateTime(cursor.getString(cursor.getColumnIndex(MeasureTable.CREATE_TIME)));
            measurement.setImgUrl(cursor.getString(cursor.getColumnIndex(MeasureTable.MEASURE_PIC_URL)));
            measurement.setImgUrlSmall(cursor.getString(cursor.getColumnIndex(MeasureTable.MEASURE_SPIC_URL)));
            measurement.setName(cursor.getString(cursor.getColumnIndex(MeasureTable.MEASURE_NAME)));
            measurement.setMaxValue(getMaxMeasureData(measureId, context));
            measurement.setMinValue(getMinMeasureData(measureId, context));
            measurement.setAverageValue(getAverageMeasureData(measureId, context));
            measurement.setDataCount(getMeasureDataCount(measureId, context));
        }

        cursor.close();
        return measurement;
    }

    /**
     * Looks the row up by its id, and the aggregates use the argument id, which equals the row's
     * id because the query matched on it. Returns null when no row has that id.
     */
    public static Measurement getMeasurement(Context context, long id){
        Measurement measurement = null;
        Uri uriMeasureTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/measure_table");
        ContentResolver resolver = context.getContentResolver();
        String sortOrder = MeasureTable.CREATE_TIME+" ASC ";
        Cursor cursor = resolver.query(uriMeasureTable, null, MeasureTable.MEASURE_ID + "=?", new String[] { Long.toString(id) }, sortOrder);
        int count = cursor.getCount();
        if (count > 0){
            cursor.moveToFirst();
            measurement = new Measurement();
            measurement.setMeasureID(cursor.getLong(cursor.getColumnIndex(MeasureTable.MEASURE_ID)));
            measurement.setCreateTime(cursor.getString(cursor.getColumnIndex(MeasureTable.CREATE_TIME)));
            measurement.setImgUrl(cursor.getString(cursor.getColumnIndex(MeasureTable.MEASURE_PIC_URL)));
            measurement.setImgUrlSmall(cursor.getString(cursor.getColumnIndex(MeasureTable.MEASURE_SPIC_URL)));
            measurement.setName(cursor.getString(cursor.getColumnIndex(MeasureTable.MEASURE_NAME)));
            measurement.setMaxValue(getMaxMeasureData(id, context));
            measurement.setMinValue(getMinMeasureData(id, context));
            measurement.setAverageValue(getAverageMeasureData(id, context));
            measurement.setDataCount(getMeasureDataCount(id, context));
        }

        cursor.close();
        return measurement;
    }

    public static int getMeasureDataCount(long measureId, Context context){
        int dataCount = 0;
        Uri uriRecordTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/record_table");
        ContentResolver resolver = context.getContentResolver();
        String sortOrder = RecordTable.SAVE_TIME+" ASC ";
        String sqlCount = RecordTable.MEASURE_ID + "=?";
        // COUNT(*) without GROUP BY always yields exactly one row. The count > 0 branch therefore
        // runs even for a measurement with no records, and it reads 0. The sort order has no
        // effect on that single row.
        Cursor cursor = resolver.query(uriRecordTable, new String[]{"COUNT(*) as data_count"}, sqlCount, new String[] { Long.toString(measureId) }, sortOrder);
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            dataCount = cursor.getInt(0);
        }

        cursor.close();
        return dataCount;
    }

    public static int getMaxMeasureData(long measureId, Context context){
        int maxSpeedData = 0;
        Uri uriRecordTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/record_table");
        ContentResolver resolver = context.getContentResolver();
        String sortOrder = RecordTable.SAVE_TIME+" ASC ";
        // String.format builds the expression, for example MAX(x) AS max_value where x is
        // RecordTable.SPEED_DATA. The alias is never used, because the value is read at column
        // index 0.
        String sqlMax = String.format("MAX(%s) AS max_value", RecordTable.SPEED_DATA);
        String sqlWhere = RecordTable.MEASURE_ID + "=?";
        Cursor cursor = resolver.query(uriRecordTable, new String[]{ sqlMax }, sqlWhere, new String[] { Long.toString(measureId) }, sortOrder);
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            maxSpeedData = cursor.getInt(0);
        }

        cursor.close();
        return maxSpeedData;
    }

    public static int getMinMeasureData(long measureId, Context context){
        int minSpeedData = 0;
        Uri uriRecordTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/record_table");
        ContentResolver resolver = context.getContentResolver();
        String sortOrder = RecordTable.SAVE_TIME+" ASC ";
        String sqlMin = String.format("MIN(%s) AS min_value", RecordTable.SPEED_DATA);
        String sqlWhere = RecordTable.MEASURE_ID + "=?";
        Cursor cursor = resolver.query(uriRecordTable, new String[]{ sqlMin }, sqlWhere, new String[] { Long.toString(measureId) }, sortOrder);
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            minSpeedData = cursor.getInt(0);
        }

        cursor.close();
        return minSpeedData;
    }

    public static int getAverageMeasureData(long measureId, Context context){
        int avgSpeedData = 0;
        Uri uriRecordTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/record_table");
        ContentResolver resolver = context.getContentResolver();
        String sortOrder = RecordTable.SAVE_TIME+" ASC ";
        String sqlAvg = String.format("AVG(%s) AS avg_value", RecordTable.SPEED_DATA);
        String sqlWhere = RecordTable.MEASURE_ID + "=?";
        Cursor cursor = resolver.query(uriRecordTable, new String[]{ sqlAvg }, sqlWhere, new String[] { Long.toString(measureId) }, sortOrder);
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            // AVG yields a real number and getInt drops the fraction: speeds 3 and 4 average 3.5,
            // which comes back as 3.
            avgSpeedData = cursor.getInt(0);
        }

        cursor.close();
        return avgSpeedData;
    }

    /**
     * The sum is read as a long so a large total does not wrap. For example, 30,000 records of
     * 100,000 each sum to 3,000,000,000, which is above the int limit of 2,147,483,647.
     */
    public static long getSumMeasureData(long measureId, Context context){
        long sumSpeedData = 0;
        Uri uriRecordTable = Uri.parse(MeasureContentProvider.URI_PREFIX
                + "/record_table");
        ContentResolver resolver = context.getContentResolver();
        String sortOrder = RecordTable.SAVE_TIME+" ASC ";
        String sqlSum = String.format("SUM(%s) AS sum_value", RecordTable.SPEED_DATA);
        String sqlWhere = RecordTable.MEASURE_ID + "=?";
        Cursor cursor = resolver.query(uriRecordTable, new String[]{ sqlSum }, sqlWhere, new String[] { Long.toString(measureId) }, sortOrder);
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            sumSpeedData = cursor.getLong(0);
        }

        cursor.close();
        return sumSpeedData;
    }
}
