/*
 * Robolectric tests of BrowserActivity. A tap outside selection mode opens that measurement's data
 * list, and the title button cycles the selection. A confirmed delete removes the chosen
 * measurements together with their records and image files. Each test stores its measurements
 * first, waits for the grid's off-thread load, then drives the screen by clicks and checks both
 * the views and the database.
 */
package com.peldevo.measure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.db.StoredDataTest;
import com.peldevo.measure.db.access.MeasurementAccess;
import com.peldevo.measure.db.access.RecordAccess;
import com.peldevo.measure.entity.Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The browser opens a measurement's data list and deletes the selected measurements. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stores a measurement and gives it an empty photo file in PHOTO_CACHE_PATH and a real JPEG
     * thumbnail. It saves the measurement again so the stored row carries both paths, then adds
     * one record with value 3 at recordTime.
     */
    private Measurement saveWithPhoto(String name, String recordTime) throws Exception {
        Measurement measurement = StoredDataTest.saveMeasurement(app, name);
        new File(MeasureConstants.PHOTO_CACHE_PATH).mkdirs();
        File photo = new File(MeasureConstants.PHOTO_CACHE_PATH, name + ".jpg");
        photo.createNewFile();
        measurement.setImgUrl(photo.getPath());
        measurement.setImgUrlSmall(DataMeasureListActivityTest.writeThumbnail("thumbnail_" + name + ".jpg"));
        MeasurementAccess.saveMeasurement(app, measurement);
        StoredDataTest.saveRecord(app, measurement.getMeasureID(), recordTime, 3);
        return measurement;
    }

    /**
     * Expected delete button text: the delete word followed by the count in brackets, e.g.
     * deleteLabel(2) when two cells are chosen.
     */
    private String deleteLabel(int count) {
        return app.getString(R.string.delete) + app.getString(R.string.bracket_prefix) + count
                + app.getString(R.string.bracket_suffix);
    }

    private void tap(GridView grid, int position) {
        // A fresh cell view is built for the click, and idling the main looper then runs whatever
        // the click posted.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapOpensDataListAndConfirmedDeleteRemovesSelectedMeasurements() throws Exception {
        // Saved in the order A, B, C, and the checks below find Duct A at position 0 and Duct B at
        // position 1.
        Measurement a = saveWithPhoto("Duct A", "2026-12-18 10:00:01");
        Measurement b = saveWithPhoto("Duct B", "2026-12-18 10:00:02");
        Measurement c = saveWithPhoto("Duct C", "2026-12-18 10:00:03");
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.browser_gridView);
        // The grid fills only after the list has loaded off the main thread.
        DataMeasureListActivityTest.idleUntil(() -> grid.getAdapter().getCount() == 3);
        assertEquals("Duct A", ((TextView) grid.getAdapter().getView(0, null, grid)
                .findViewById(R.id.browser_cell_text)).getText().toString());

        // Outside selection mode, a tap opens DataListActivity with the tapped measurement as a
        // serializable extra.
        tap(grid, 1);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(DataListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(b.getMeasureID(),
                ((Measurement) open.getSerializableExtra(MeasureConstants.KEY_MEASUREMENT)).getMeasureID());

        View selectButton = activity.findViewById(R.id.title_top_right);
        Button delete = activity.findViewById(R.id.browser_del_button);
        // The select button cycles through three states. The first click enters selection mode
        // with nothing chosen and delete disabled. The second selects all three, and the third
        // clears the selection while staying in the mode.
        selectButton.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browser_bottom).getVisibility());
        assertEquals(deleteLabel(0), delete.getText().toString());
        assertFalse(delete.isEnabled());
        selectButton.performClick();
        assertEquals(deleteLabel(3), delete.getText().toString());
        selectButton.performClick();
        assertEquals(deleteLabel(0), delete.getText().toString());
        // In selection mode, taps choose cells: A and C are chosen and B is not.
        tap(grid, 0);
        tap(grid, 2);
        assertEquals(deleteLabel(2), delete.getText().toString());
        assertTrue(delete.isEnabled());

        delete.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cancelling the confirm dialog deletes nothing.
        confirm.findViewById(R.id.alert_dialog_cancel).performClick();
        assertEquals(3, MeasurementAccess.getMeasurementList(app).size());
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_confirm).performClick();
        // Idle so that the deletion's UI refresh runs before the grid is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.browser_bottom).getVisibility());
        assertEquals(1, MeasurementAccess.getMeasurementList(app).size());
        assertEquals(b.getMeasureID(), MeasurementAccess.getMeasurementList(app).get(0).getMeasureID());
        // Each deleted measurement loses its records, photo and thumbnail, while B keeps its
        // single record and its photo.
        for (Measurement gone : new Measurement[] {a, c}) {
            assertEquals(0, RecordAccess.getMeasureDataCount(app, gone.getMeasureID()));
            assertFalse(new File(gone.getImgUrl()).exists());
            assertFalse(new File(gone.getImgUrlSmall()).exists());
        }
        assertEquals(1, RecordAccess.getMeasureDataCount(app, b.getMeasureID()));
        assertTrue(new File(b.getImgUrl()).exists());
    }

    @Test
    public void selectAllWorksAgainAfterLeavingSelection() throws Exception {
        saveWithPhoto("Duct A", "2026-12-18 10:00:01");
        saveWithPhoto("Duct B", "2026-12-18 10:00:02");
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.browser_gridView);
        DataMeasureListActivityTest.idleUntil(() -> grid.getAdapter().getCount() == 2);
        View selectButton = activity.findViewById(R.id.title_top_right);
        Button delete = activity.findViewById(R.id.browser_del_button);

        // Enter selection mode, select both, then leave with the cancel button. On re-entering,
        // the count must start from zero and the next click must choose both again.
        selectButton.performClick();
        selectButton.performClick();
        activity.findViewById(R.id.browser_cancel_button).performClick();
        selectButton.performClick();
        assertEquals(deleteLabel(0), delete.getText().toString());
        selectButton.performClick();
        assertEquals(deleteLabel(2), delete.getText().toString());
    }

    @Test
    public void aSelectionSurvivesLeavingAndReturningToTheScreen() throws Exception {
        saveWithPhoto("Duct A", "2026-12-18 10:00:01");
        saveWithPhoto("Duct B", "2026-12-18 10:00:02");
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        GridView grid = controller.get().findViewById(R.id.browser_gridView);
        DataMeasureListActivityTest.idleUntil(() -> grid.getAdapter().getCount() == 2);
        controller.get().findViewById(R.id.title_top_right).performClick();
        // Chooses Duct A only.
        tap(grid, 0);

        // After leaving and returning, the test waits until the latest dialog is no longer
        // showing, so that the next getLatestDialog is the delete confirmation.
        controller.pause().stop().restart().start().resume();
        DataMeasureListActivityTest.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        controller.get().findViewById(R.id.browser_del_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_confirm).performClick();
        // Only Duct B remains, which shows the choice of Duct A outlived the lifecycle round trip.
        assertEquals(1, MeasurementAccess.getMeasurementList(app).size());
        assertEquals("Duct B", MeasurementAccess.getMeasurementList(app).get(0).getName());
    }
}
