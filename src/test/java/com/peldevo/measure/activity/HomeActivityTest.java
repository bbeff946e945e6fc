/*
 * Checks the home screen. startHome points Robolectric's external storage at the root
 * MeasureConstants already holds, binds the meter service through MeterLink, builds HomeActivity
 * and idles the main looper. The tests cover the six cells and the screens they start, the
 * permission request and service binding at start, and the back press that unbinds and kills the
 * process. They also cover the title following connect and disconnect, the cache wipe on a version
 * change, and the help cell handing the bundled PDF manual to a viewer. The @After method stops
 * the shared Bluetooth service between tests.
 */
package com.peldevo.measure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.bluetooth.BluetoothCommonAdapter;
import com.peldevo.measure.bluetooth.MeterLink;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.common.SettingUtils;
import com.peldevo.measure.view.HomeCell;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Home opens every screen, keeps the Bluetooth service, and the help opens the manual. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Cell ids in screen order; the label and screen arrays in the first test line up with them by
     * index.
     */
    private static final int[] CELLS = {R.id.home_button1, R.id.home_button2, R.id.home_button3,
            R.id.home_button4, R.id.home_button5, R.id.home_button6};

    private final Application app = RuntimeEnvironment.getApplication();

    private HomeActivity startHome() {
        // MeasureConstants keeps the storage root of the first test run in this JVM, while
        // Robolectric gives each test a new one: make them agree (FileProvider reads the latter).
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(MeasureConstants.CACHE_DIR).getParent());
        // Binds the simulated meter service through MeterLink before home is built.
        MeterLink.bindService(app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static String linkText(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.title_top_right_text)).getText().toString();
    }

    private static int linkIcon(HomeActivity home) {
        ImageView icon = home.findViewById(R.id.title_top_right_icon);
        // Resource id the icon's drawable was inflated from, compared with R.drawable.link or
        // link_none.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void clickCell(HomeActivity home, int cell) {
        // Each cell is a HomeCell whose inner button takes the click.
        home.findViewById(cell).findViewById(R.id.home_cell_button).performClick();
    }

    @After
    public void stopService() {
        BluetoothCommonAdapter.getInstance().stopBluetoothService(app);
    }

    @Test
    public void homeOpensEveryJobAndKeepsTheBluetoothService() {
        HomeActivity home = startHome();

        // Starting home binds exactly one service connection and requests coarse location and
        // external storage write in a single request.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        ServiceConnection service = shadowOf(app).getBoundServiceConnections().get(0);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));

        assertEquals(home.getString(R.string.unconnected), linkText(home));
        assertEquals(R.drawable.link_none, linkIcon(home));

        int[] labels = {R.string.data_measure, R.string.setting, R.string.data_browser,
                R.string.help_useage, R.string.data_export, R.string.bluetooth_connection};
        // The help cell (index 3) opens a PDF viewer, not a screen of the app, so it has null here
        // and is tested below.
        Class<?>[] screens = {DataMeasureListActivity.class, SettingActivity.class,
                BrowserActivity.class, null, ExportActivity.class, DeviceActivity.class};
        for (int i = 0; i < CELLS.length; i++) {
            HomeCell cell = home.findViewById(CELLS[i]);
            assertEquals(home.getString(labels[i]),
                    ((TextView) cell.findViewById(R.id.home_cell_name)).getText().toString());
            assertNotNull(((ImageView) cell.findViewById(R.id.home_cell_image)).getDrawable());
            if (screens[i] != null) {
                clickCell(home, CELLS[i]);
                IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
                assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
                // Settings is started for a result with request code 100. Every other screen uses
                // a plain start, which Robolectric records with -1.
                assertEquals(screens[i] == SettingActivity.class ? 100 : -1, started.requestCode);
            }
        }

        // Back finishes home, unbinds the same connection bound at start, and kills the app's own
        // process.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertEquals(Arrays.asList(service), shadowOf(app).getUnboundServiceConnections());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void titleFollowsTheServiceBroadcasts() {
        HomeActivity home = startHome();

        // Connecting a remembered meter reaches home through the service's broadcasts; until waits
        // for the title to show the meter's name, then the icon must be the link one.
        MeterLink.connectRemembered(app, "00:11:22:33:44:55", "FLY-2 A1");
        MeterLink.until(() -> "FLY-2 A1".equals(linkText(home)));
        assertEquals(R.drawable.link, linkIcon(home));

        // Disconnecting that device brings back the unconnected text and icon.
        BluetoothCommonAdapter.getInstance().disconnectDevice(MeterLink.device("00:11:22:33:44:55"), true);
        MeterLink.until(() -> home.getString(R.string.unconnected).equals(linkText(home)));
        assertEquals(R.drawable.link_none, linkIcon(home));
    }

    @Test
    public void aNewVersionWipesTheCacheOnce() throws Exception {
        // A file left in the cache and a different stored version make the next start look like an
        // upgrade.
        new File(MeasureConstants.CACHE_DIR).mkdirs();
        File old = new File(MeasureConstants.CACHE_DIR, "old.txt");
        assertTrue(old.createNewFile());
        SettingUtils.setValueByKey(app, "app_version", "0.9");

        startHome();
        // The first start deletes the old cache file, recreates the export, photo and thumbnail
        // directories, and stores the app's version.
        assertFalse(old.exists());
        assertTrue(new File(MeasureConstants.EXPORT_PATH).isDirectory());
        assertTrue(new File(MeasureConstants.PHOTO_CACHE_PATH).isDirectory());
        assertTrue(new File(MeasureConstants.THUMBNAIL_CACHE_PATH).isDirectory());
        assertEquals("1.01", SettingUtils.getValueByKey(app, "app_version", null));

        // A second start with that version already stored leaves new cache files alone, so the
        // wipe happens once.
        File kept = new File(MeasureConstants.CACHE_DIR, "kept.txt");
        assertTrue(kept.createNewFile());
        BluetoothCommonAdapter.getInstance().stopBluetoothService(app);
        startHome();
        assertTrue(kept.exists());
    }

    @Test
    public void helpOffersTheManualToAPdfViewer() throws Exception {
        // Storage reported as mounted lets the manual be copied out of the assets.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity home = startHome();

        clickCell(home, R.id.home_button4);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer intent carries a FileProvider content URI to the copied manual, with type
        // application/pdf and read permission granted.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.peldevo.measure.fileprovider", uri.getAuthority());
        File manual = new File(MeasureConstants.INTRODUCTION_PATH);
        assertEquals(manual.getName(), uri.getLastPathSegment());
        // The copy must have the same length as the asset it came from.
        try (InputStream asset = app.getAssets().open("APP_Introduction.pdf")) {
            assertEquals(asset.readAllBytes().length, manual.length());
        }
    }

    @Test
    public void helpToastsWithoutAViewerOrStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity home = startHome();
        // checkActivities(true) makes a start fail when no activity resolves the intent, as with
        // no PDF viewer. Clearing drops the intents from home's own start-up, so the null check
        // sees only the help click.
        shadowOf(app).checkActivities(true);
        shadowOf(home).clearNextStartedActivities();
        clickCell(home, R.id.home_button4);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.no_pdf_opener), ShadowToast.getTextOfLatestToast());

        // With storage removed, the help shows the storage toast instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        clickCell(home, R.id.home_button4);
        assertEquals(home.getString(R.string.sdcard_disable), ShadowToast.getTextOfLatestToast());
    }
}
