/*
 * Shows a notice page bundled in the app's assets in a transparent WebView. When the device has a
 * Bluetooth adapter that is switched off, it also asks whether to turn it on. Links tapped in the
 * page open in an external viewer through MyWebViewClient, and the enter button moves on to
 * HomeActivity and finishes this screen.
 */
package com.peldevo.measure.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.view.CustomAlertDialog;
import com.peldevo.measure.view.CustomAlertDialogInterface;

public class NoticeActivity extends BaseActivity implements View.OnClickListener, CustomAlertDialogInterface {
    private Button mButton;
    private WebView mWebView;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notice_main);

        mWebView = (WebView)findViewById(R.id.notice_webView);
        mButton = (Button)findViewById(R.id.notice_enter_button);
        mButton.setOnClickListener(this);

        if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
            mWebView.loadUrl("file:///android_asset/notice.html");
        } else {
            mWebView.loadUrl("file:///android_asset/notice.html");
        }

        mWebView.setBackgroundColor(0); /* 设置背景色透明 */

        mWebView.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

        });
        mTitle = (TextView)findViewById(R.id.notice_textView);
        mTitle.getPaint().setFakeBoldText(true);
        // The Bluetooth prompt appears over the page as soon as the screen is created.
        openBluetooth();
    }

    @Override
    public void onClick(View v) {
        // Finishing removes the notice from the back stack, so pressing back in Home does not
        // return here.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
    /**
     * Returns without a dialog when the device has no adapter or it is already on; this activity
     * itself receives the confirm callback.
     */
    private void openBluetooth() {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return;
        }
        CustomAlertDialog alertDialog= new CustomAlertDialog(this,this,
                getResources().getString(R.string.open_bluetooth_alert),
                getResources().getString(R.string.yes),getResources().getString(R.string.no));
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    @Override
    public void alertDialogConfirmClicked() {
        // The adapter is enabled directly, without a system prompt. The dialog only appears when
        // an adapter exists, so getDefaultAdapter is non-null here.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    }

    // Opens clicked links in an external viewer
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
    }
}
