/*
 * Drives the Bluetooth screen in Robolectric against a simulated meter. MeterLink binds the
 * connection service before each test, hands out shadowed devices, delivers meter frames and waits
 * until a condition holds. The @After method stops that service and the shared adapter, so no
 * connection carries into the next test. The main test follows one meter through discovery,
 * pairing, password entry and connection to a disconnect, and checks both the device and home
 * titles and the stored bond settings. The other two tests cover the sixty-second search countdown
 * and a screen recreated while pairing. Most steps that post work to the main looper are followed
 * by idle(), so queued UI updates run before the asserts.
 */
package com.peldevo.measure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.bluetooth.BluetoothCommonAdapter;
import com.peldevo.measure.bluetooth.ConnectService;
import com.peldevo.measure.bluetooth.MeterFrames;
import com.peldevo.measure.bluetooth.MeterLink;
import com.peldevo.measure.common.SettingUtils;
import com.peldevo.measure.entity.DeviceData;

import org.junit.After;
import org.junit.Before;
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

/** Find, pair and connect the meter, with its password; disconnect forgets it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.peldevo.measure.common", "com.peldevo.measure.bluetooth"})
public class DeviceActivityTest {

    // MAC of the meter every test finds and connects; the stored bond MAC is checked against it.
    private static final String MAC = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    // Robolectric's shadowed default adapter; its isDiscovering flag shows whether the screen
    // started or cancelled discovery.
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // Set before each test by bindService and stopped after it by stopService.
    private ConnectService service;

    @Before
    public void bindService() {
        service = MeterLink.bindService(app);
    }

    @After
    public void stopService() {
        service.stop();
        // BluetoothCommonAdapter is reached through getInstance, so its service is stopped here as
        // well as the handle; otherwise its state would reach the next test.
        BluetoothCommonAdapter.getInstance().stopBluetoothService(app);
    }

    @Test
    public void searchPairConnectWithPasswordThenDisconnect() {
        // The device screen is reached through the home screen's sixth cell and built from the
        // intent home started, so home stays alive and its title can be checked later.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_button6).findViewById(R.id.home_cell_button).performClick();
        DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Button search = activity.findViewById(R.id.device_search_button);

        // One click starts discovery and relabels the button with a countdown from sixty seconds.
        search.performClick();
        idle();
        assertTrue(adapter.isDiscovering());
        assertEquals(countdown(activity, 60), search.getText().toString());
        // Five found broadcasts: the meter twice under one MAC, another FLY name, a phone, and a
        // device with no name. The list keeps one entry, so the repeat, the other names and the
        // null name are all left out.
        found("FLY-2001", MAC);
        found("FLY-2001", MAC);
        found("FLY-1001", "00:11:22:33:44:66");
        found("Phone", "00:11:22:33:44:77");
        found(null, "00:11:22:33:44:88");
        ListView list = activity.findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("FLY-2001", ((DeviceData) list.getAdapter().getItem(0)).getDeviceName());
        // A second click on the same button cancels discovery and restores the search label.
        search.performClick();
        assertFalse(adapter.isDiscovering());
        assertEquals(activity.getString(R.string.search_device), search.getText().toString());

        // Picking the entry starts pairing. The progress message moves from pairing to connecting
        // only after the bond broadcast reports BOND_BONDED for that device.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertEquals(activity.getString(R.string.pairing), progressMessage());
        shadowOf(MeterLink.device(MAC)).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, MeterLink.device(MAC)));
        idle();
        assertEquals(activity.getString(R.string.connecting), progressMessage());
        // The meter's first frame carries the password that the dialog later accepts; until waits
        // because the edit dialog appears only after the frame is handled.
        MeterLink.send(MAC, MeterFrames.frame("1234abcd", 0, 100, 200));
        MeterLink.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_edit) != null);
        Dialog passwordDialog = ShadowDialog.getLatestDialog();
        EditText password = passwordDialog.findViewById(R.id.edit_dialog_edit);
        // A password one character off is refused with a toast and the dialog stays open, so the
        // same EditText is reused for the right one.
        password.setText("1234abce");
        passwordDialog.findViewById(R.id.edit_dialog_confirm).performClick();
        assertEquals(activity.getString(R.string.mistake_password), ShadowToast.getTextOfLatestToast());
        password.setText("1234abcd");
        passwordDialog.findViewById(R.id.edit_dialog_confirm).performClick();
        idle();
        // After the right password the adapter reports connected, both titles show the meter's
        // name with the link icon, and the MAC and name are stored as the bonded device.
        assertTrue(BluetoothCommonAdapter.getInstance().isConnected());
        assertEquals(activity.getString(R.string.connected), progressMessage());
        assertTitle(activity.findViewById(R.id.title_device), "FLY-2001", R.drawable.link);
        assertTitle(home.findViewById(R.id.title_home), "FLY-2001", R.drawable.link);
        assertEquals(MAC, SettingUtils.getValueByKey(app, "bond_device_mac", ""));
        assertEquals("FLY-2001", SettingUtils.getValueByKey(app, "bond_device_name", ""));

        MeterLink.send(MAC, MeterFrames.frame("1234abcd", 0, 100, 200));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Disconnect drops the connection and clears the stored bond MAC, and both titles fall
        // back to the unconnected text and icon.
        activity.findViewById(R.id.device_disconnect_button).performClick();
        idle();
        assertEquals(activity.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
        assertFalse(BluetoothCommonAdapter.getInstance().isConnected());
        String unconnected = activity.getString(R.string.unconnected);
        assertTitle(activity.findViewById(R.id.title_device), unconnected, R.drawable.link_none);
        assertTitle(home.findViewById(R.id.title_home), unconnected, R.drawable.link_none);
        assertEquals("", SettingUtils.getValueByKey(app, "bond_device_mac", ""));
    }

    @Test
    public void searchEndsAfterSixtySecondsAndCanBeStartedAgain() {
        DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        Button search = activity.findViewById(R.id.device_search_button);
        search.performClick();
        // After 59 of the sixty seconds the label reads 1. Two more seconds pass the limit, so
        // discovery has stopped and the label is reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(countdown(activity, 1), search.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(adapter.isDiscovering());
        assertEquals(activity.getString(R.string.search_device), search.getText().toString());

        // A new search can start after the timeout, with a full sixty-second countdown again.
        search.performClick();
        idle();
        assertTrue(adapter.isDiscovering());
        assertEquals(countdown(activity, 60), search.getText().toString());
    }

    @Test
    public void aScreenRecreatedWhilePairingShowsItsOwnProgress() {
        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class).setup();
        pickTheMeter(controller.get());
        // recreate destroys the first activity and puts a new one in the same controller. Picking
        // the meter again must show the progress dialog on the new activity, found as the base of
        // the dialog's wrapped context, and not on the destroyed one.
        controller.recreate();
        DeviceActivity again = controller.get();
        pickTheMeter(again);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertSame(again, ((ContextWrapper) progress.getContext()).getBaseContext());
        assertTrue(progress.isShowing());
    }

    // Starts a search, reports the meter once and clicks the only list entry, which begins pairing
    // and shows a progress dialog.
    private void pickTheMeter(DeviceActivity activity) {
        activity.findViewById(R.id.device_search_button).performClick();
        found("FLY-2001", MAC);
        ListView list = activity.findViewById(R.id.device_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    // Names the shadowed device (null stands for a nameless one), sends the ACTION_FOUND broadcast
    // the screen listens for, then runs the looper so the list updates.
    private void found(String name, String mac) {
        BluetoothDevice device = MeterLink.device(mac);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    // Builds the button label shown while searching: the stop text, then the seconds and their
    // unit inside the bracket strings, so countdown(activity, 60) puts 60 between the prefix and
    // the unit.
    private static String countdown(DeviceActivity activity, int seconds) {
        return activity.getString(R.string.stop) + activity.getString(R.string.bracket_prefix) + seconds
                + activity.getString(R.string.second_unit) + activity.getString(R.string.bracket_suffix);
    }

    // Reads the message of the most recent dialog, which during a connection is the progress
    // dialog.
    private static String progressMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    // Checks a title bar's right-hand text and that its icon was inflated from the given drawable
    // resource.
    private static void assertTitle(View title, String name, int icon) {
        assertEquals(name, ((TextView) title.findViewById(R.id.title_top_right_text)).getText().toString());
        ImageView image = title.findViewById(R.id.title_top_right_icon);
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    // Runs every task already due on the main looper without moving its clock forward.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
