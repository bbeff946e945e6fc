/*
 * Robolectric test of DataListActivity with wind speed and temperature set to the second unit of
 * each array. It checks the row text, the unit in the temperature header and the max, min, average
 * and total fields. It then deletes one record and checks the list, the database and the
 * recalculated summary.
 */
package com.peldevo.measure.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.common.SettingUtils;
import com.peldevo.measure.common.TranformUtils;
import com.peldevo.measure.db.StoredDataTest;
import com.peldevo.measure.db.access.RecordAccess;
import com.peldevo.measure.entity.Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A measurement's records and summary in the chosen units; selected records are deleted. */
@RunWith(RobolectricTestRunner.class)
public class DataListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Text of the TextView with that id under parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsAndSummaryShowInChosenUnitsAndDeletedRecordsLeaveThem() {
        // Index 1 picks the second entry of the wind_unit and temperature_unit arrays, read back
        // below as unit and fahrenheit.
        SettingUtils.setIntByKey(app, SettingUtils.WIND_SPEED_UNIT_INDEX, 1);
        SettingUtils.setIntByKey(app, SettingUtils.TEMPERATURE_UNIT_INDEX, 1);
        Measurement duct = StoredDataTest.saveMeasurement(app, "Duct A");
        StoredDataTest.saveRecord(app, duct.getMeasureID(), "2026-12-18 10:00:01", 360);
        StoredDataTest.saveRecord(app, duct.getMeasureID(), "2026-12-18 10:00:02", 720);
        // The stored values 360, 720 and -36 become 100, 200 and -10 in the chosen unit after
        // dividing by 3.6.
        StoredDataTest.saveRecord(app, duct.getMeasureID(), "2026-12-18 10:00:03", -36);
        Intent intent = new Intent(app, DataListActivity.class).putExtra(MeasureConstants.KEY_MEASUREMENT, duct);
        DataListActivity activity = Robolectric.buildActivity(DataListActivity.class, intent).setup().get();

        View screen = activity.getWindow().getDecorView();
        String unit = app.getResources().getStringArray(R.array.wind_unit)[1];
        String fahrenheit = app.getResources().getStringArray(R.array.temperature_unit)[1];
        assertEquals(app.getString(R.string.temperature) + app.getString(R.string.bracket_prefix) + fahrenheit
                + app.getString(R.string.bracket_suffix), text(screen, R.id.datalist_temperature_pre));
        ListView list = activity.findViewById(R.id.datalist_listview);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The first row's number is padded to four digits.
        assertEquals("0001", text(row, R.id.datalistcell_number));
        assertEquals(String.valueOf(TranformUtils.getLSWindData(360)), text(row, R.id.datalistcell_blowing));
        assertEquals("normal", text(row, R.id.datalistcell_mode));
        // The temperature cell is expected to show 21.5 converted by getFTemperature.
        assertEquals(String.valueOf(TranformUtils.getFTemperature(21.5f)), text(row, R.id.datalistcell_temperature));
        assertEquals("2026-12-18 10:00:01", text(row, R.id.datalistcell_date));
        // Max is 720 / 3.6 = 200, min is -36 / 3.6 = -10, and total is 100 + 200 - 10 = 290. The
        // average is (360 + 720 - 36) / 3 = 348, and 348 / 3.6 = 96.7, which rounds to 97.
        assertSummary(screen, unit, 200, -10, 97, 290);

        // The title button enters selection mode, so the click at position 1 chooses the 720
        // record.
        activity.findViewById(R.id.title_top_right).performClick();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        View delete = activity.findViewById(R.id.datalist_del_button);
        assertEquals(app.getString(R.string.delete) + app.getString(R.string.bracket_prefix) + 1
                + app.getString(R.string.bracket_suffix), ((TextView) delete).getText().toString());
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the 720 record is gone from the database.
        assertEquals(2, RecordAccess.getMeasureDataCount(app, duct.getMeasureID()));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.datalist_bottom).getVisibility());
        // The values left are 360 and -36, giving max 100, min -10 and total 90. The average is
        // 324 / 2 = 162, and 162 / 3.6 = 45.
        assertSummary(screen, unit, 100, -10, 45, 90);
    }

    /** Values in L/s of the records in m3/h: x / 3.6 rounded; the average is that of the stored ints. */
    private static void assertSummary(View screen, String unit, int max, int min, int average, int total) {
        assertEquals(max + " " + unit, text(screen, R.id.datalist_max));
        assertEquals(min + " " + unit, text(screen, R.id.datalist_min));
        assertEquals(average + " " + unit, text(screen, R.id.datalist_average));
        assertEquals(total + " " + unit, text(screen, R.id.datalist_total));
    }
}
