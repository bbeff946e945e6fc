/*
 * Robolectric tests of DataMeasureListActivity. Below MAX_MEASUREMENT the grid shows one cell per
 * stored measurement plus an add cell. Tapping a measurement opens the edit screen with it, and
 * tapping the add cell opens the same screen with no measurement. The tests also check that
 * closing the screen during the off-thread load dismisses the loading dialog and leaves the grid
 * without an adapter. A full list is checked to have no add cell and to show the bottom limit bar.
 * idleUntil and writeThumbnail are shared with the other activity tests.
 */
package com.peldevo.measure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.db.StoredDataTest;
import com.peldevo.measure.db.access.MeasurementAccess;
import com.peldevo.measure.entity.Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The measurement list shows each measurement and an add cell, and opens create or edit. */
@RunWith(RobolectricTestRunner.class)
public class DataMeasureListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The list loads on a thread of its own; wait for its result to reach the main looper. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, so about 10 seconds. Each round idles the main
        // looper so that results posted from the loading thread get applied, and the final assert
        // fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String writeThumbnail(String name) throws Exception {
        new File(MeasureConstants.THUMBNAIL_CACHE_PATH).mkdirs();
        String path = MeasureConstants.THUMBNAIL_CACHE_PATH + "/" + name;
        FileOutputStream out = new FileOutputStream(path);
        // Writes a 400 by 400 JPEG at quality 90, so a test can recognise a loaded thumbnail by
        // its width.
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return path;
    }

    private GridView startList() throws InterruptedException {
        DataMeasureListActivity activity = Robolectric.buildActivity(DataMeasureListActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.data_measure_gridView);
        // The adapter is set only when the load finishes.
        idleUntil(() -> grid.getAdapter() != null);
        return grid;
    }

    @Test
    public void gridShowsMeasurementsAndAddCellAndOpensCreateOrEdit() throws Exception {
        Measurement duct = StoredDataTest.saveMeasurement(app, "Duct A");
        duct.setImgUrlSmall(writeThumbnail("thumbnail_a.jpg"));
        MeasurementAccess.saveMeasurement(app, duct);
        // Two records make Duct A's sub text show a count of 2, while Duct B gets neither records
        // nor a thumbnail.
        StoredDataTest.saveRecord(app, duct.getMeasureID(), "2026-12-18 10:00:01", 3);
        StoredDataTest.saveRecord(app, duct.getMeasureID(), "2026-12-18 10:00:02", 4);
        StoredDataTest.saveMeasurement(app, "Duct B");

        GridView grid = startList();
        // Two measurements plus the add cell.
        assertEquals(3, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("Duct A", ((TextView) first.findViewById(R.id.datameasure_cell_text)).getText().toString());
        assertEquals(app.getString(R.string.bracket_prefix) + 2 + app.getString(R.string.group)
                + app.getString(R.string.bracket_suffix),
                ((TextView) first.findViewById(R.id.datameasure_cell_sub_text)).getText().toString());
        ImageView thumbnail = first.findViewById(R.id.datameasure_cell_imageView);
        // The thumbnail appears asynchronously, and its 400 pixel width matches the file written
        // above.
        idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals(400, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        ImageView plain = grid.getAdapter().getView(1, null, grid).findViewById(R.id.datameasure_cell_imageView);
        // Without a thumbnail a cell shows R.drawable.img, and the add cell shows R.drawable.add2.
        assertEquals(R.drawable.img, shadowOf(plain.getDrawable()).getCreatedFromResId());
        ImageView add = grid.getAdapter().getView(2, null, grid).findViewById(R.id.datameasure_cell_imageView);
        assertEquals(R.drawable.add2, shadowOf(add.getDrawable()).getCreatedFromResId());
        // The bottom bar is found through the grid's parent and stays hidden below the limit.
        assertEquals(View.GONE, ((View) grid.getParent()).findViewById(R.id.data_measure_bottom).getVisibility());

        grid.performItemClick(first, 0, 0);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(MeasureEditCreateActivity.class.getName(), edit.getComponent().getClassName());
        Measurement passed = (Measurement) edit.getSerializableExtra(MeasureConstants.KEY_MEASUREMENT);
        assertNotNull(passed);
        assertEquals(duct.getMeasureID(), passed.getMeasureID());

        // The add cell, last in the grid, opens the same activity without a measurement extra: the
        // create case.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        Intent create = shadowOf(app).getNextStartedActivity();
        assertEquals(MeasureEditCreateActivity.class.getName(), create.getComponent().getClassName());
        assertFalse(create.hasExtra(MeasureConstants.KEY_MEASUREMENT));
    }

    @Test
    public void aScreenClosedWhileLoadingLeavesNoDialogOpen() throws Exception {
        StoredDataTest.saveMeasurement(app, "Duct A");
        // Right after resume the load has not finished and its loading dialog is open.
        ActivityController<DataMeasureListActivity> controller = Robolectric.buildActivity(DataMeasureListActivity.class).create().start().resume();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Destroying the activity must dismiss the loading dialog.
        controller.pause().stop().destroy();
        assertFalse(loading.isShowing());
        // This gives the loading thread time to finish and post its result. The adapter staying
        // null shows the result is not applied to the destroyed screen.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((GridView) controller.get().findViewById(R.id.data_measure_gridView)).getAdapter());
    }

    @Test
    public void fullListHasNoAddCellAndShowsTheLimit() throws Exception {
        for (int i = 0; i < MeasureConstants.MAX_MEASUREMENT; i++) {
            StoredDataTest.saveMeasurement(app, "Duct " + i);
        }
        GridView grid = startList();
        // At MAX_MEASUREMENT the count equals the number of measurements, so there is no add cell,
        // and the limit bar shows.
        assertEquals(MeasureConstants.MAX_MEASUREMENT, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, ((View) grid.getParent()).findViewById(R.id.data_measure_bottom).getVisibility());
    }
}
