/*
 * Defines the schema of record_table as name/type pairs and returns it through the BaseTable
 * getters; the content URI is the table name.
 */
package com.peldevo.measure.db.table;

public class RecordTable extends BaseTable
{
    public static final String TABLE_NAME = "record_table";
    public static final String TABLE_NAMEDOT = "record_table" + ".";
    public static final String CONTENTURI = "record_table";
    /**
     * save_time is the text primary key, so two records saved with the same time string cannot
     * both be stored.
     */
    public static final String[][] COLUMNS = 
    {
            { "save_time", "text primary key" },
            { "speed", "integer" },
            { "tempareture", "real" },
            { "measure_id", "integer" },
            { "measure_model", "text" }};
    
    /**
     * These constants read names from COLUMNS by index, so reordering the array changes what each
     * one holds.
     */
    public static final String SAVE_TIME = COLUMNS[0][0]; 
    public static final String SPEED_DATA = COLUMNS[1][0];
    public static final String TEMPARETURE = COLUMNS[2][0];
    public static final String MEASURE_ID = COLUMNS[3][0];
    public static final String MEASURE_MODEL = COLUMNS[4][0];
    
    @Override
    public String[][] getColumns()
    {
        return COLUMNS;
    }
    
    @Override
    public String getContentURI()
    {
        return CONTENTURI;
    }
    
    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }
}
