/*
 * Tests the notice screen under Robolectric, with the shadow Bluetooth adapter switched on or off
 * before the screen is built. With Bluetooth off, the first test checks that the WebView loads the
 * bundled notice page, that a CustomAlertDialog asks to switch Bluetooth on and that confirming
 * enables the adapter. It then checks that the enter button starts Home and finishes the notice.
 * The second test checks that no dialog appears when Bluetooth is already on, and that cancelling
 * the prompt leaves the adapter off.
 */
package com.peldevo.measure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.view.CustomAlertDialog;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The notice shows, offers to switch Bluetooth on and leads to Home. */
@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {

    private NoticeActivity start(boolean bluetoothOn) {
        // Set before building because the prompt is already showing once setup returns, so the
        // adapter state must be in place when the screen starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        return Robolectric.buildActivity(NoticeActivity.class).setup().get();
    }

    @Test
    public void noticeShowsAsksForBluetoothAndEntersHome() throws Exception {
        NoticeActivity notice = start(false);

        WebView web = notice.findViewById(R.id.notice_webView);
        // The WebView loaded the asset page, and the asset exists and holds at least one byte.
        assertEquals("file:///android_asset/notice.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = notice.getAssets().open("notice.html")) {
            assertTrue(page.read() != -1);
        }
        // The bold title (Paint.setFakeBoldText) can't be seen here: under Robolectric's legacy
        // graphics the Paint keeps no such state.

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomAlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals(notice.getString(R.string.open_bluetooth_alert),
                ((TextView) dialog.findViewById(R.id.alert_dialog_message)).getText().toString());
        dialog.findViewById(R.id.alert_dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        // Confirming switched the shadow adapter on.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        notice.findViewById(R.id.notice_enter_button).performClick();
        Intent home = shadowOf(notice).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(notice.isFinishing());
    }

    @Test
    public void noPromptWhenBluetoothIsOnAndNoSwitchOnNo() {
        // With Bluetooth already on, setup shows no dialog at all.
        start(true);
        assertNull(ShadowDialog.getLatestDialog());

        // A second notice screen in the same test, this time with Bluetooth off, so the prompt
        // appears and can be cancelled.
        start(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.alert_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancelling closes the prompt and leaves the adapter off.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
