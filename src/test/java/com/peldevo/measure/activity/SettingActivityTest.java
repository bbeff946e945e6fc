/*
 * Tests the settings screen, both opened from Home and on its own. startHome registers a binder
 * from a created ConnectService so that Home's bind to that service connects under Robolectric.
 * The teardown stops the Bluetooth service only when Home was started. textIn reads a string under
 * a chosen locale to compare translated titles, and rowContent and clickRow build adapter rows
 * directly instead of laying out the list. The first test checks that rows show stored choices,
 * that a wind unit choice is saved, and that a new language ends settings with result 101, after
 * which Home restarts in that language. The second test checks the range the coefficient dialog
 * accepts.
 */
package com.peldevo.measure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.bluetooth.BluetoothCommonAdapter;
import com.peldevo.measure.bluetooth.ConnectService;
import com.peldevo.measure.common.SettingUtils;
import com.peldevo.measure.view.CustomDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** The settings rows save their choices, and a new language brings Home back in it. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startHome, so the teardown stops the Bluetooth service only in tests that started
     * Home.
     */
    private boolean homeStarted;

    @After
    public void stopService() {
        if (homeStarted) {
            BluetoothCommonAdapter.getInstance().stopBluetoothService(app);
        }
    }

    private HomeActivity startHome(Intent intent) {
        // Maps the ConnectService component to the binder of a real created service, so a
        // bindService call from Home is answered with it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectService.class),
                Robolectric.buildService(ConnectService.class).create().get().onBind(null));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        homeStarted = true;
        // Delivers work posted during start, such as the service connection callback, before the
        // test continues.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private String textIn(Locale locale, int id) {
        Configuration configuration = new Configuration();
        configuration.setLocale(locale);
        // The configuration context applies only to the returned context, so the application's own
        // locale is left unchanged.
        return app.createConfigurationContext(configuration).getString(id);
    }

    private static String rowContent(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, which shows the current stored
        // value.
        TextView content = list.getAdapter().getView(position, null, list).findViewById(R.id.setting_txt_content);
        return content.getText().toString();
    }

    private static void clickRow(ListView list, int position) {
        // Invokes the list's item click listener with a freshly built row view and an id of 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void listChoicesAreSavedAndANewLanguageRebuildsHomeInIt() {
        // Stored before Home starts, so row 1 should show temperature_unit[1] rather than the
        // first entry.
        SettingUtils.setIntByKey(app, SettingUtils.TEMPERATURE_UNIT_INDEX, 1);
        HomeActivity home = startHome(new Intent(app, HomeActivity.class));
        // The button in the second home cell opens settings for a result, and that request intent
        // is reused to start the screen and later to answer Home.
        home.findViewById(R.id.home_button2).findViewById(R.id.home_cell_button).performClick();
        Intent settingIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), settingIntent.getComponent().getClassName());

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settingIntent).setup().get();
        TextView title = setting.findViewById(R.id.title_top_text);
        // Before any language choice, the title matches the Simplified Chinese text and row 5
        // shows the first language item.
        assertEquals(textIn(Locale.SIMPLIFIED_CHINESE, R.string.setting), title.getText().toString());
        ListView list = setting.findViewById(R.id.data_setting);
        // Six rows. Rows 0, 1, 3, 4 and 5 are checked here, and row 4 shows the coefficient 1.000
        // with three decimals.
        assertEquals(6, list.getAdapter().getCount());
        String[] windUnits = setting.getResources().getStringArray(R.array.wind_unit);
        assertEquals(windUnits[0], rowContent(list, 0));
        assertEquals(setting.getResources().getStringArray(R.array.temperature_unit)[1], rowContent(list, 1));
        assertEquals(setting.getString(R.string.save_not_auto), rowContent(list, 3));
        assertEquals("1.000", rowContent(list, 4));
        String[] languages = setting.getResources().getStringArray(R.array.language_items);
        assertEquals(languages[0], rowContent(list, 5));

        clickRow(list, 0);
        CustomDialog windDialog = (CustomDialog) ShadowDialog.getLatestDialog();
        ListView choices = windDialog.findViewById(R.id.list_dialog_list);
        // Picks item 2 with no view; confirming then saves index 2, closes the dialog and
        // refreshes row 0.
        choices.performItemClick(null, 2, 0);
        windDialog.findViewById(R.id.list_dialog_confirm).performClick();
        assertFalse(windDialog.isShowing());
        assertEquals(2, SettingUtils.getIntByKey(app, SettingUtils.WIND_SPEED_UNIT_INDEX, 0));
        assertEquals(windUnits[2], rowContent(list, 0));

        clickRow(list, 5);
        CustomDialog languageDialog = (CustomDialog) ShadowDialog.getLatestDialog();
        ((ListView) languageDialog.findViewById(R.id.list_dialog_list)).performItemClick(null, 2, 0);
        languageDialog.findViewById(R.id.list_dialog_confirm).performClick();
        assertEquals(2, SettingUtils.getIntByKey(app, SettingUtils.LANGUAGE_INDEX, 0));
        assertTrue(setting.isFinishing());
        assertEquals(101, shadowOf(setting).getResultCode());

        // Delivering 101 back to the original request makes Home finish and start a new Home.
        shadowOf(home).receiveResult(settingIntent, 101, null);
        assertTrue(home.isFinishing());
        Intent newHome = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), newHome.getComponent().getClassName());
        // The rebuilt Home and a fresh settings screen both show the Japanese text, so language
        // index 2 takes effect for screens created afterwards.
        HomeActivity rebuilt = startHome(newHome);
        String japanese = textIn(Locale.JAPANESE, R.string.setting);
        TextView cellName = rebuilt.findViewById(R.id.home_button2).findViewById(R.id.home_cell_name);
        assertEquals(japanese, cellName.getText().toString());
        assertEquals(japanese, Robolectric.buildActivity(SettingActivity.class).setup().get()
                .getString(R.string.setting));
    }

    @Test
    public void coefficientOutsideHalfToTwoOrEmptyIsRefusedWithAToast() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = setting.findViewById(R.id.data_setting);
        clickRow(list, 4);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.edit_dialog_edit);
        String refused = setting.getString(R.string.input_right_coefficient);

        // Confirm is enabled only at the full 5 characters, so an empty value reaches the check only by a click.
        for (String value : new String[] {"", "2.001", "0.499"}) {
            // Cleared each time so the toast checked belongs to this value and not to an earlier
            // one.
            ShadowToast.reset();
            edit.setText(value);
            dialog.findViewById(R.id.edit_dialog_confirm).performClick();
            // The value is the assertion message, so a failure names the input that was accepted.
            assertEquals(value, refused, ShadowToast.getTextOfLatestToast());
            // A refused value keeps the dialog open for another try.
            assertTrue(dialog.isShowing());
        }
        // Nothing was stored, so reading returns the 1.0 default. The inputs 0.499 and 2.001 sit
        // just outside the bounds that 0.500 shows to be inclusive at the low end.
        assertEquals(1.0f, SettingUtils.getFloatByKey(app, SettingUtils.COEFFICIENT, 1.0f), 0f);

        edit.setText("0.500");
        dialog.findViewById(R.id.edit_dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0.5f, SettingUtils.getFloatByKey(app, SettingUtils.COEFFICIENT, 1.0f), 0f);
        assertEquals("0.500", rowContent(list, 4));
    }
}
