/*
 * Runs the live measurement screen against a simulated meter. connectMeter binds the service
 * through MeterLink, starts Bluetooth and connects a remembered meter; measurement saves a named
 * Measurement and reads it back; start opens MeasureActivity with that measurement in the intent.
 * frame sends one meter frame and waits until the wind text shows the expected value, so the
 * checks after it see that frame. The tests cover units, the trend arrow, and saving by button and
 * by the frame's flag, plus auto-save ending with the screen and retry then failure when the meter
 * stays silent. They also cover saving turned off with no meter or a full measurement.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.bluetooth.BluetoothCommonAdapter;
import com.peldevo.measure.bluetooth.ConnectService;
import com.peldevo.measure.bluetooth.MeterFrames;
import com.peldevo.measure.bluetooth.MeterLink;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.common.SettingUtils;
import com.peldevo.measure.db.access.MeasurementAccess;
import com.peldevo.measure.db.access.RecordAccess;
import com.peldevo.measure.entity.Measurement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Live readings from the connected meter, saved by hand and by the meter's flag. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.peldevo.measure.common", "com.peldevo.measure.bluetooth"})
public class MeasureActivityTest {

    private static final String MAC = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    private ConnectService service;
    // The JVM default handler as it was when the test object was built, restored after each test
    // because one test swaps it to collect crashes.
    private final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void stopService() {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // Tests that never call connectMeter leave service null, so there is nothing to stop.
        if (service != null) {
            service.stop();
            BluetoothCommonAdapter.getInstance().stopBluetoothService(app);
        }
    }

    @Test
    public void showsEachFrameAndSavesByHandAndByFlag() {
        // Unit index 1 for both settings gives the L/s and °F labels checked below.
        SettingUtils.setIntByKey(app, "wind_speed_unit_index", 1);
        SettingUtils.setIntByKey(app, "temperature_unit_index", 1);
        connectMeter();
        Measurement measurement = measurement("Duct A");
        MeasureActivity activity = start(measurement);
        TextView wind = activity.findViewById(R.id.measure_wind_text);
        TextView temperature = activity.findViewById(R.id.measure_temperature_text);
        assertTrue(activity.findViewById(R.id.measure_right_button).isEnabled());
        // a press before the first reading has nothing to save
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions on other threads are collected, and the list must be empty at the
        // end, so the early press must not crash any thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        activity.findViewById(R.id.measure_right_button).performClick();
        assertEquals("L/s", ((TextView) activity.findViewById(R.id.measure_wind_unit_text)).getText().toString());
        assertEquals("°F", ((TextView) activity.findViewById(R.id.measure_temperature_unit_text)).getText().toString());

        // Meter wind 360 and then -720 show as 100 and 200 under these settings. The arrow points
        // down after the first frame and up once the higher reading has had a second on the
        // looper.
        frame(wind, 0, 360, "100");
        assertEquals("70.7", temperature.getText().toString());
        assertEquals(R.anim.arrow_down, arrow(activity));
        frame(wind, 0, -720, "200");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.anim.arrow_up, arrow(activity));

        // A press saves the latest reading; the count is padded to four digits and the store then
        // holds one record.
        activity.findViewById(R.id.measure_right_button).performClick();
        TextView count = activity.findViewById(R.id.mearsure_number_text);
        MeterLink.until(() -> "0001".equals(count.getText().toString()));
        assertEquals(1, RecordAccess.getMeasureDataCount(app, measurement.getMeasureID()));

        // An unflagged frame with wind 72 and then a frame with flag 6 and wind 36 add one record
        // between them. The stored sum is -720 from the press plus 36, which is -684, so the 72
        // was not saved.
        frame(wind, 0, 72, "20");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        frame(wind, 6, 36, "10");
        MeterLink.until(() -> "0002".equals(count.getText().toString()));
        assertEquals(2, RecordAccess.getMeasureDataCount(app, measurement.getMeasureID()));
        assertEquals(-720 + 36, MeasurementAccess.getSumMeasureData(measurement.getMeasureID(), app));
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void autoSaveEndsWithTheScreen() throws Exception {
        // With save period index 0 and a reading on screen, the press and then destroy must leave
        // no record. Six seconds of looper time and half a second of real time for other threads
        // pass, and the count stays 0.
        SettingUtils.setIntByKey(app, "save_period_unit_index", 0);
        connectMeter();
        Measurement measurement = measurement("Duct A");
        Intent intent = new Intent(app, MeasureActivity.class).putExtra(MeasureConstants.KEY_MEASUREMENT, measurement);
        ActivityController<MeasureActivity> controller = Robolectric.buildActivity(MeasureActivity.class, intent).setup();
        TextView wind = controller.get().findViewById(R.id.measure_wind_text);
        MeterLink.send(MAC, MeterFrames.frame("00000000", 0, 360, 215));
        MeterLink.until(() -> wind.getText().length() > 0);
        controller.get().findViewById(R.id.measure_right_button).performClick();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(500);
        assertEquals(0, RecordAccess.getMeasureDataCount(app, measurement.getMeasureID()));
    }

    @Test
    public void aMeterThatStaysSilentIsRetriedForThirtySecondsThenFails() {
        connectMeter();
        MeasureActivity activity = start(measurement("Duct A"));
        // The meter is connected but sends no frame. After three seconds the screen shows the
        // auto-connecting progress and disables saving; thirty seconds later the progress reports
        // failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MeterLink.until(() -> activity.getString(R.string.auto_connecting).equals(progressMessage()));
        assertFalse(activity.findViewById(R.id.measure_right_button).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        MeterLink.until(() -> activity.getString(R.string.connect_failed).equals(progressMessage()));
    }

    @Test
    public void savingIsOffWithoutMeterOrWhenFull() {
        // Without connectMeter no meter is connected, so the screen shows a toast and disables
        // both the save button and the top-right control.
        MeasureActivity activity = start(measurement("Duct A"));
        assertEquals(activity.getString(R.string.no_connected_device), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.measure_right_button).isEnabled());
        assertFalse(activity.findViewById(R.id.measure_right_top).isEnabled());

        Measurement full = measurement("Duct B");
        // A measurement already at MAX_MEASURE_COUNT shows the save-full label and its count in
        // red, with the button off.
        full.setDataCount(MeasureConstants.MAX_MEASURE_COUNT);
        activity = start(full);
        Button save = activity.findViewById(R.id.measure_right_button);
        assertFalse(save.isEnabled());
        assertEquals(activity.getString(R.string.save_full), save.getText().toString());
        TextView count = activity.findViewById(R.id.mearsure_number_text);
        assertEquals("1000", count.getText().toString());
        assertEquals(activity.getColor(R.color.red), count.getCurrentTextColor());
    }

    private void connectMeter() {
        service = MeterLink.bindService(app);
        // The looper is idled after starting Bluetooth, so that start is handled before
        // connectRemembered runs.
        BluetoothCommonAdapter.getInstance().startBluetoothService(app);
        shadowOf(Looper.getMainLooper()).idle();
        MeterLink.connectRemembered(app, MAC, "FLY-2001");
    }

    private static String progressMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog exists, so until keeps waiting instead of failing.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    private Measurement measurement(String name) {
        Measurement measurement = new Measurement();
        measurement.setName(name);
        measurement.setCreateTime("2026-12-18 10:00:00");
        MeasurementAccess.saveMeasurement(app, measurement);
        // Reads the saved row back by name; the tests count and sum records by this copy's
        // getMeasureID.
        return MeasurementAccess.getMeasurement(app, name);
    }

    private MeasureActivity start(Measurement measurement) {
        Intent intent = new Intent(app, MeasureActivity.class).putExtra(MeasureConstants.KEY_MEASUREMENT, measurement);
        return Robolectric.buildActivity(MeasureActivity.class, intent).setup().get();
    }

    /** The meter sends a frame; waits until the screen shows its wind. */
    private static void frame(TextView wind, int flag, int meterWind, String shown) {
        // Only flag and meterWind vary between calls; the other frame fields are fixed.
        MeterLink.send(MAC, MeterFrames.frame("00000000", flag, meterWind, 215));
        MeterLink.until(() -> shown.equals(wind.getText().toString()));
    }

    private static int arrow(MeasureActivity activity) {
        ImageView arrow = activity.findViewById(R.id.measure_arrow_image);
        // Resource id the arrow's drawable came from, compared with R.anim.arrow_up and
        // arrow_down.
        return shadowOf(arrow.getDrawable()).getCreatedFromResId();
    }
}
