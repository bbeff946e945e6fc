/*
 * Tests the export screen end to end. Measurements and records are saved through StoredDataTest
 * and MeasurementAccess, openExport waits for the screen's background load to fill the grid, items
 * are chosen, and send picks an option in SendDialog. The .xls files written under
 * MeasureConstants.EXPORT_PATH are then read back with Apache POI to check their layout. The
 * started intent is checked for its action, component, read-grant flag and FileProvider URIs.
 * installApp registers fake targets for ACTION_SEND_MULTIPLE, so which app the intent reaches
 * depends on what a test installs.
 */
package com.peldevo.measure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;

import com.peldevo.measure.R;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.db.StoredDataTest;
import com.peldevo.measure.db.access.MeasurementAccess;
import com.peldevo.measure.entity.Measurement;
import com.peldevo.measure.view.SendDialog;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/** The chosen measurements are written as .xls files and handed to a mail or Bluetooth app. */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetExecutor() {
        // overrideExecutor in openExport is global to ShadowPausedAsyncTask; reset puts the
        // default back, so other tests run AsyncTasks as usual.
        ShadowPausedAsyncTask.reset();
    }

    /** Opens the screen and waits for its loading thread to hand the measurements to the grid. */
    private ExportActivity openExport() {
        // MeasureConstants fixed its paths under the external storage of the first test that loaded it;
        // on a phone that directory never changes, so keep FileProvider's root on the same one.
        ShadowEnvironment.setExternalStorageDirectory(new File(MeasureConstants.CACHE_DIR).getParentFile().toPath());
        // Reports external storage as mounted for the screen's storage checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs each AsyncTask's background work at once on the thread that executes it, so the
        // load can finish while the main looper is idled below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        GridView grid = export.findViewById(R.id.export_gridView);
        // Polls for up to ten seconds of wall time; if the grid is still empty then, the method
        // returns anyway and the test's own checks fail.
        long deadline = System.currentTimeMillis() + 10000;
        while (grid.getAdapter().getCount() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return export;
    }

    private void installApp(String packageName, String activityName) throws Exception {
        ComponentName component = new ComponentName(packageName, activityName);
        // Adds the component to the shadowed package manager and gives its application a process
        // name equal to the package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).applicationInfo.processName = packageName;
        // Matches any MIME type for ACTION_SEND_MULTIPLE in the default category, which an
        // implicit intent needs to resolve to this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Opens SendDialog from the export button, clicks the option with viewId (send_dialog_email or
     * send_dialog_blue), then idles so the chosen app is started.
     */
    private void send(ExportActivity export, int viewId) {
        Button sendButton = export.findViewById(R.id.export_button);
        sendButton.performClick();
        SendDialog dialog = (SendDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenMeasurementsAreExportedAndMailed() throws Exception {
        // Duct A gets records 30 and 50 and Hall gets a photo but no records. Unsent is left out
        // of the selection to show that nothing is exported for it.
        Measurement duct = StoredDataTest.saveMeasurement(app, "Duct A");
        StoredDataTest.saveRecord(app, duct.getMeasureID(), "2026-12-18 10:00:01", 30);
        StoredDataTest.saveRecord(app, duct.getMeasureID(), "2026-12-18 10:00:02", 50);
        Measurement hall = StoredDataTest.saveMeasurement(app, "Hall");
        File photo = new File(app.getFilesDir(), "hall.jpg");
        // A real 8 by 6 JPEG is written with ImageIO, so the exporter has an image to embed in
        // Hall.xls.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        hall.setImgUrl(photo.getPath());
        MeasurementAccess.saveMeasurement(app, hall);
        StoredDataTest.saveMeasurement(app, "Unsent");
        installApp("org.test.mail", "org.test.mail.Compose");

        ExportActivity export = openExport();
        GridView grid = export.findViewById(R.id.export_gridView);
        // Grid order is not assumed: items are matched by name, and each click is idled so the
        // button label updates.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String name = ((Measurement) grid.getAdapter().getItem(i)).getName();
            if (!name.equals("Unsent")) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        Button sendButton = export.findViewById(R.id.export_button);
        // The button label counts the two chosen measurements inside the bracket strings.
        assertEquals(export.getString(R.string.send) + export.getString(R.string.bracket_prefix) + 2
                + export.getString(R.string.bracket_suffix), sendButton.getText().toString());
        send(export, R.id.send_dialog_email);

        // Only the fake mail app is installed, so the intent names its Compose activity and grants
        // read access to the attached URIs.
        Intent mail = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(new ComponentName("org.test.mail", "org.test.mail.Compose"), mail.getComponent());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> names = new ArrayList<>();
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            assertEquals("com.peldevo.measure.fileprovider", uri.getAuthority());
            names.add(uri.getLastPathSegment());
        }
        // Sorted so the check does not depend on the order of the attachments.
        Collections.sort(names);
        assertEquals(Arrays.asList("Duct A.xls", "Hall.xls"), names);

        String unit = export.getResources().getStringArray(R.array.wind_unit)[0];
        // In Duct A.xls, row 0 holds the name and rows 1 to 4 hold the max, min, average and total
        // with the first wind unit. From records 30 and 50 these are 50, 30, (30+50)/2 = 40 and
        // 30+50 = 80.
        try (FileInputStream in = new FileInputStream(MeasureConstants.EXPORT_PATH + "/Duct A.xls")) {
            Sheet sheet = new HSSFWorkbook(in).getSheetAt(0);
            assertEquals("Duct A", sheet.getRow(0).getCell(0).getStringCellValue());
            String[] labels = {export.getString(R.string.max_value), export.getString(R.string.min_value),
                    export.getString(R.string.average_value), export.getString(R.string.total_value)};
            double[] values = {50, 30, 40, 80};
            for (int i = 0; i < 4; i++) {
                Row row = sheet.getRow(i + 1);
                assertEquals(labels[i], row.getCell(1).getStringCellValue());
                assertEquals(values[i], row.getCell(2).getNumericCellValue(), 0);
                assertEquals(unit, row.getCell(3).getStringCellValue());
            }
            // Row 5 is the header and rows 6 and 7 hold the two records, numbered as four-digit
            // strings; no row 8 follows.
            assertEquals(export.getString(R.string.number), sheet.getRow(5).getCell(0).getStringCellValue());
            assertEquals(export.getString(R.string.measure_date), sheet.getRow(5).getCell(4).getStringCellValue());
            assertEquals("0002", sheet.getRow(7).getCell(0).getStringCellValue());
            assertEquals(50, sheet.getRow(7).getCell(1).getNumericCellValue(), 0);
            // Cell 2 of a record row must be numeric; the locale test reads the same column.
            assertEquals(21.5, sheet.getRow(7).getCell(2).getNumericCellValue(), 0);
            assertEquals("2026-12-18 10:00:02", sheet.getRow(7).getCell(4).getStringCellValue());
            assertNull(sheet.getRow(8));
        }
        try (FileInputStream in = new FileInputStream(MeasureConstants.EXPORT_PATH + "/Hall.xls")) {
            HSSFWorkbook book = new HSSFWorkbook(in);
            // The photo goes to a second sheet, titled with the picture string, which holds
            // exactly one embedded picture.
            assertEquals(export.getString(R.string.picture), book.getSheetName(1));
            assertEquals(1, book.getAllPictures().size());
        }
        // An unselected measurement gets no file.
        assertFalse(new File(MeasureConstants.EXPORT_PATH + "/Unsent.xls").exists());
    }

    @Test
    public void temperaturesAreWrittenAsNumbersWhereTheDecimalMarkIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // German formatting uses a comma as the decimal mark; the temperature must still be stored
        // as the number 21.5 and not as text.
        Locale.setDefault(Locale.GERMANY);
        try {
            Measurement duct = StoredDataTest.saveMeasurement(app, "Duct C");
            StoredDataTest.saveRecord(app, duct.getMeasureID(), "2026-12-18 10:00:01", 30);
            installApp("org.test.mail", "org.test.mail.Compose");
            ExportActivity export = openExport();
            // The title's right button selects every measurement shown; the last test sends two
            // files after the same click.
            export.findViewById(R.id.title_top_right).performClick();
            send(export, R.id.send_dialog_email);
            try (FileInputStream in = new FileInputStream(MeasureConstants.EXPORT_PATH + "/Duct C.xls")) {
                assertEquals(21.5, new HSSFWorkbook(in).getSheetAt(0).getRow(6).getCell(2).getNumericCellValue(), 0);
            }
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void withoutAMailAppEmailToastsAndBluetoothGoesToTheShareApp() throws Exception {
        // Two measurements, and no app installed yet.
        StoredDataTest.saveMeasurement(app, "Duct A");
        StoredDataTest.saveMeasurement(app, "Duct B");
        ExportActivity export = openExport();
        export.findViewById(R.id.title_top_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With nothing to resolve the mail intent, no activity starts and a toast says there is no
        // mail app.
        send(export, R.id.send_dialog_email);
        assertNull(shadowOf(export).getNextStartedActivity());
        assertEquals(export.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());

        // A share app under the Bluetooth package lets the Bluetooth option resolve, and both
        // selected files are attached.
        installApp("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity");
        send(export, R.id.send_dialog_blue);
        Intent share = shadowOf(export).getNextStartedActivity();
        assertNotNull(share);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("com.android.bluetooth", share.getComponent().getPackageName());
        assertEquals(2, share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
