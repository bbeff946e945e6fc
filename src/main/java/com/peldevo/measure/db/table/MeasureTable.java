/*
 * Defines the schema of measure_table as name/type pairs and returns it through the BaseTable
 * getters. Each column-name constant reads its name from COLUMNS by index, so the constants match
 * the array only while its order stays the same.
 */
package com.peldevo.measure.db.table;

public class MeasureTable extends BaseTable
{
    public static final String TABLE_NAME = "measure_table";
    /**
     * Prefix for a column qualified by its table, e.g. TABLE_NAMEDOT + MEASURE_ID gives
     * "measure_table.id".
     */
    public static final String TABLE_NAMEDOT = "measure_table" + ".";
    public static final String CONTENTURI = "measure_table";
    public static final String[][] COLUMNS = 
    {
            { "id", "integer primary key autoincrement" }, 
            { "name", "text" },
            { "pic_url", "text" },
            { "small_pic_url", "text" },
            { "create_time", "text" },
            { "total_count", "integer"},
            { "max_speed", "integer"},
            { "min_speed", "integer"},
            { "average_speed", "real"}};
    
    /**
     * Index 0 is the autoincrement key. Inserting or moving a row in COLUMNS shifts every constant
     * below it.
     */
    public static final String MEASURE_ID = COLUMNS[0][0]; 
    public static final String MEASURE_NAME = COLUMNS[1][0];
    public static final String MEASURE_PIC_URL = COLUMNS[2][0];
    public static final String MEASURE_SPIC_URL = COLUMNS[3][0];
    public static final String CREATE_TIME = COLUMNS[4][0];
    public static final String TOTAL_COUNT = COLUMNS[5][0];
    public static final String MAX_SPEED = COLUMNS[6][0];
    public static final String MIN_SPEED = COLUMNS[7][0];
    public static final String AVERAGE_SPEED = COLUMNS[8][0];
    
    @Override
    public String[][] getColumns()
    {
        // Returns the shared static array itself, so a caller that changes it changes the schema
        // for everyone.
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
