/*
 * Checks the measurement and record tables through their access classes on Robolectric's
 * application context. Two public static helpers insert a record or a named measurement without
 * needing a test instance. The first test takes one measurement through insert, summaries, rename
 * and deletes. The second checks the zero results and false returns when nothing matches.
 */
package com.peldevo.measure.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.peldevo.measure.db.access.MeasurementAccess;
import com.peldevo.measure.db.access.RecordAccess;
import com.peldevo.measure.entity.MeasureData;
import com.peldevo.measure.entity.Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tables are made on first use and serve inserts, updates, deletes and summaries. */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Stores one record under measureId with a fixed temperature of 21.5 and model "normal", so
     * only the time and wind differ between calls.
     */
    public static void saveRecord(Context context, long measureId, String time, int wind) {
        MeasureData data = new MeasureData();
        data.setMeasureId(measureId);
        data.setMeasureDate(time);
        data.setBlowingRate(wind);
        data.setTemperature(21.5f);
        data.setModel("normal");
        RecordAccess.saveRecord(context, data);
    }

    /**
     * Saves a measurement with a fixed creation time, then reads it back by name so the returned
     * object carries the id the table assigned.
     */
    public static Measurement saveMeasurement(Context context, String name) {
        Measurement measurement = new Measurement();
        measurement.setName(name);
        measurement.setCreateTime("2026-12-18 10:00:00");
        MeasurementAccess.saveMeasurement(context, measurement);
        return MeasurementAccess.getMeasurement(context, name);
    }

    @Test
    public void measurementsAndRecordsAreStoredAndSummarised() {
        assertFalse(MeasurementAccess.isExistMeasurement(context, "Duct A"));
        Measurement stored = saveMeasurement(context, "Duct A");
        assertTrue(stored.getMeasureID() != -1);
        assertTrue(MeasurementAccess.isExistMeasurement(context, "Duct A"));

        // Winds 3, 4 and -10 sum to -3, so the average is -3 / 3 = -1, the maximum is 4 and the
        // minimum is the negative value.
        saveRecord(context, stored.getMeasureID(), "2026-12-18 10:00:01", 3);
        saveRecord(context, stored.getMeasureID(), "2026-12-18 10:00:02", 4);
        saveRecord(context, stored.getMeasureID(), "2026-12-18 10:00:03", -10);
        Measurement summary = MeasurementAccess.getMeasurement(context, stored.getMeasureID());
        assertEquals(3, summary.getDataCount());
        assertEquals(4, summary.getMaxValue());
        assertEquals(-10, summary.getMinValue());
        assertEquals(-1, summary.getAverageValue());
        assertEquals(-3, MeasurementAccess.getSumMeasureData(stored.getMeasureID(), context));
        // A delta of 0 means the temperature 21.5 must come back exactly.
        assertEquals(21.5f, RecordAccess.getMeasureDataList(context, stored.getMeasureID()).get(0).getTemperature(), 0f);

        // Saving the already stored measurement updates its row instead of adding one, so the list
        // still holds one entry, now under the new name.
        stored.setName("Duct B");
        MeasurementAccess.saveMeasurement(context, stored);
        assertEquals(1, MeasurementAccess.getMeasurementList(context).size());
        assertEquals("Duct B", MeasurementAccess.getMeasurementList(context).get(0).getName());

        MeasureData first = RecordAccess.getMeasureDataList(context, stored.getMeasureID()).get(0);
        assertTrue(RecordAccess.deleteMeasureData(context, first));
        assertEquals(2, RecordAccess.getMeasureDataCount(context, stored.getMeasureID()));
        // The records are removed first, then the measurement, after which looking it up by its
        // new name gives null.
        assertTrue(RecordAccess.deleteMeasureDataWithMeasureId(context, stored.getMeasureID()));
        assertTrue(MeasurementAccess.deleteMeasurement(context, stored));
        assertNull(MeasurementAccess.getMeasurement(context, "Duct B"));
    }

    @Test
    public void emptyMeasurementSummariesAreZeroAndUnstoredOnesAreNotDeleted() {
        Measurement stored = saveMeasurement(context, "Empty");
        // With no records, the count and the maximum are both 0.
        assertEquals(0, MeasurementAccess.getMeasureDataCount(stored.getMeasureID(), context));
        assertEquals(0, MeasurementAccess.getMaxMeasureData(stored.getMeasureID(), context));
        // Both deletes return false because no row matches: there are no records under this id,
        // and the new Measurement was never stored.
        assertFalse(RecordAccess.deleteMeasureDataWithMeasureId(context, stored.getMeasureID()));
        assertFalse(MeasurementAccess.deleteMeasurement(context, new Measurement()));
    }
}
