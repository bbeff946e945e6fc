/*
 * Home screen of the app. On creation it requests any missing location and storage permissions and
 * builds the title bar and six menu cells. It clears a cache directory when the stored app version
 * differs from the running one, starts the Bluetooth service through the shared adapter singleton,
 * and registers a receiver for connection-state broadcasts. The title's right item shows the
 * bonded device and connection state; it is redrawn on every resume and on every received
 * broadcast. Most cells open another activity, while the help cell copies a bundled PDF out of the
 * assets and hands it to an external viewer. Pressing back stops the service and kills the
 * process.
 */
package com.peldevo.measure.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.peldevo.measure.R;
import com.peldevo.measure.bluetooth.BluetoothCommonAdapter;
import com.peldevo.measure.bluetooth.ConnectService;
import com.peldevo.measure.common.Logger;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.common.SettingUtils;
import com.peldevo.measure.common.Utils;
import com.peldevo.measure.view.HomeCell;
import com.peldevo.measure.view.Title;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity {
    private final static String TAG = "HomeActivity";
    
    private Title mTitleView;
    
    /**
     * Each cell is bound in initSubView from a fixed layout id, so these stay null until onCreate
     * has run.
     */
    HomeCell mHomeCell1 = null;
    HomeCell mHomeCell2 = null;
    HomeCell mHomeCell3 = null;
    HomeCell mHomeCell4 = null;
    HomeCell mHomeCell5 = null;
    HomeCell mHomeCell6 = null;

    /**
     * Collects only the permissions not yet granted and sends them in a single request. When both
     * are already granted, no dialog appears. The request code 0 is not checked in
     * onRequestPermissionsResult.
     */
    private void requestPermissions() {
        List<String> reqPerms = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(this, 
                Manifest.permission.ACCESS_COARSE_LOCATION) 
                != PackageManager.PERMISSION_GRANTED) {
            reqPerms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
            reqPerms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!reqPerms.isEmpty()) {
            String[] permissions = reqPerms.toArray(new String[reqPerms.size()]);
            ActivityCompat.requestPermissions(this, permissions, 0);
        } 
    }

    /**
     * Only logs each outcome; nothing is retried or disabled on denial. grantResults is read by a
     * running index in step with permissions, so both arrays are taken to have equal length and
     * order.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int idx = 0;
        for (String permission : permissions) {
            boolean isGranted = grantResults[idx++] == PackageManager.PERMISSION_GRANTED;
            switch (permission) {
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    if (isGranted) {
                        Logger.d(TAG, "Permission ACCESS_COARSE_LOCATION granted");
                    } else {
                        Logger.d(TAG, "Permission ACCESS_COARSE_LOCATION denied");
                    }
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if (isGranted) {
                        Logger.d(TAG, "Permission WRITE_EXTERNAL_STORAGE granted");
                    } else {
                        Logger.d(TAG, "Permission WRITE_EXTERNAL_STORAGE denied");
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * With no saved version (first run) or a different one, e.g. "1.0" saved and "1.1" running,
     * the whole cache directory is deleted. The current version is then saved unconditionally, so
     * the next start with the same version skips the delete. mkdirs creates any missing parents
     * and returns false without error when a directory already exists, so its result is ignored.
     */
    private void prepareForApp() {
        boolean bNewVersion = false;
        String savedVersion = SettingUtils.getValueByKey(this, SettingUtils.APP_VERSION, null);
        String curVersion = Utils.getAppVersionName(this);

        if (null == savedVersion 
                || !savedVersion.equals(curVersion)) {
            bNewVersion = true;
        }
        if (bNewVersion) {
            File cache = new File(MeasureConstants.CACHE_DIR);
            Utils.deleteDir(cache);
            Logger.e(TAG, "Clear cache");
        }
        SettingUtils.setValueByKey(this, SettingUtils.APP_VERSION, curVersion);
        
        File savePhotoDir = new File(MeasureConstants.PHOTO_CACHE_PATH);
        File saveThumbnailDir = new File(MeasureConstants.THUMBNAIL_CACHE_PATH);
        File saveExcelDir = new File(MeasureConstants.EXPORT_PATH);
        savePhotoDir.mkdirs();
        saveThumbnailDir.mkdirs();
        saveExcelDir.mkdirs();
    }

    /**
     * initSubView must run before the first onResume, because refreshTitle uses mTitleView. The
     * permission request is asynchronous, so prepareForApp can touch storage before the user has
     * answered. The receiver registered here is removed in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.home_main);

        requestPermissions();

        initSubView();
        
        prepareForApp();
        
        BluetoothCommonAdapter.getInstance().startBluetoothService(getApplicationContext());

        registerReceiverOfService();

    }
    
    /**
     * A device counts only when both the bonded MAC and the bonded name are non-empty; the ""
     * defaults keep length() from meeting null. If either is empty, the title shows unconnected
     * whatever the adapter reports. If both are set, the connection state picks either blue text,
     * the link icon and the device name, or the plain unconnected look.
     */
    private void refreshTitle() {
        String bondAddress = SettingUtils.getValueByKey(this, SettingUtils.BOND_DEVICE_MAC, "");
        String bondName = SettingUtils.getValueByKey(this, SettingUtils.BOND_DEVICE_NAME, "");
        if (bondAddress.length() > 0 && bondName.length() > 0) {
            if (BluetoothCommonAdapter.getInstance().isConnected()) {
                mTitleView.setRightTextBlueColor(true);
                mTitleView.setRightIcon(R.drawable.link);
                mTitleView.setRightItemName(bondName);
            } else {
                mTitleView.setRightTextBlueColor(false);
                mTitleView.setRightIcon(R.drawable.link_none);
                mTitleView.setRightItemName(R.string.unconnected);
            }
        } else {
            mTitleView.setRightIcon(R.drawable.link_none);
            mTitleView.setRightItemName(R.string.unconnected);
            mTitleView.setRightTextBlueColor(false);
        }
    }

    /**
     * Listens for the four connect-state actions. From API 33 the receiver is not exported, so it
     * only gets broadcasts from inside the app. Below API 33, a sender must hold the connect-state
     * permission for its broadcast to be delivered.
     */
    private void registerReceiverOfService() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectService.ACTION_CONNECT_FAILED);
        filter.addAction(ConnectService.ACTION_CONNECT_LOST);
        filter.addAction(ConnectService.ACTION_CONNECT_SUCCESSFUL);
        filter.addAction(ConnectService.ACTION_DISCONNECT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mDeviceConnect, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mDeviceConnect, filter, ConnectService.PERMISSION_CONNECT_STATE, null);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        refreshTitle();
    }

    @Override  
    protected void onPause() {  
        super.onPause();  
    }
    
    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
     * call must stay paired with registerReceiverOfService in onCreate.
     */
    @Override
    protected void onDestroy() {
        this.unregisterReceiver(mDeviceConnect);
        super.onDestroy();
    }
    
    /**
     * Stops the service with the application context, the same context used to start it, then
     * kills this process, so nothing else in the process keeps running afterwards.
     */
    @Override
    public void onBackPressed() {
        BluetoothCommonAdapter.getInstance().stopBluetoothService(getApplicationContext());
        super.onBackPressed();
        android.os.Process.killProcess(android.os.Process.myPid()); 
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Every one of the four actions leads to the same full redraw of the title; the action is not
     * inspected. A receiver registered without a handler runs on the main thread, so touching
     * views here is allowed.
     */
    public final BroadcastReceiver mDeviceConnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTitle();
            Logger.d(TAG, "onReceive");
        }
    };
    
    /**
     * The casts need the layout to declare Title and HomeCell views under these ids, or a
     * ClassCastException is thrown. Cell 2 starts settings for a result with request code 100,
     * which onActivityResult checks.
     */
    private void initSubView() {
        mTitleView = (Title)findViewById(R.id.title_home);
        mTitleView.setBackItemHide(false);
        mTitleView.setBackItemName(R.string.home_page);
        mTitleView.setBackItemIcon(R.drawable.icon);
        mTitleView.setTitleImageHide(false);
        
        mHomeCell1 = (HomeCell)findViewById(R.id.home_button1);
        mHomeCell2 = (HomeCell)findViewById(R.id.home_button2);
        mHomeCell3 = (HomeCell)findViewById(R.id.home_button3);
        mHomeCell4 = (HomeCell)findViewById(R.id.home_button4);
        mHomeCell5 = (HomeCell)findViewById(R.id.home_button5);
        mHomeCell6 = (HomeCell)findViewById(R.id.home_button6);
        
        mHomeCell1.setButtonDrawableAndName(R.drawable.home_icon01, R.string.data_measure);
        mHomeCell2.setButtonDrawableAndName(R.drawable.home_icon02, R.string.setting);
        mHomeCell3.setButtonDrawableAndName(R.drawable.home_icon03, R.string.data_browser);
        mHomeCell4.setButtonDrawableAndName(R.drawable.home_icon04, R.string.help_useage);
        mHomeCell5.setButtonDrawableAndName(R.drawable.home_icon05, R.string.data_export);
        mHomeCell6.setButtonDrawableAndName(R.drawable.home_icon06, R.string.bluetooth_connection);        
        
        mHomeCell1.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "on click item 1");
                Intent intent = new Intent(HomeActivity.this,DataMeasureListActivity.class);
                HomeActivity.this.startActivity(intent);
            }
        });
        
        mHomeCell2.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "on click item 2");
                Intent intent = new Intent(HomeActivity.this,SettingActivity.class);
                HomeActivity.this.startActivityForResult(intent, 100);
            }
        });
        
        mHomeCell3.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "on click item 3");
                Intent intent = new Intent(HomeActivity.this,BrowserActivity.class);
                HomeActivity.this.startActivity(intent);                
            }
        });
        
        mHomeCell4.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "on click item 4");
                // openPDFReader writes its copy under storage paths; for any state other than
                // mounted, a toast is shown and no copy is attempted.
                String sdState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(sdState)) {
                    openPDFReader();
                } else {
                    String tip = HomeActivity.this.getResources().getString(R.string.sdcard_disable);
                    Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        mHomeCell5.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "on click item 5");
                
                Intent intent = new Intent(HomeActivity.this, ExportActivity.class);
                HomeActivity.this.startActivity(intent);
            }
        });
        
        mHomeCell6.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "on click item 6");
                Intent intent = new Intent(HomeActivity.this, DeviceActivity.class);
                HomeActivity.this.startActivity(intent); 
            }
        });
    }

    /**
     * Settings returning result 101 for request 100 replaces this screen with a fresh instance.
     * The old instance unregisters its receiver in onDestroy, and the new one runs onCreate again,
     * which includes starting the Bluetooth service and registering a receiver.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode ==100 && resultCode ==101){
            finish();
            Intent intent=new Intent(HomeActivity.this,HomeActivity.class);
            startActivity(intent);
        } 
    }

    /**
     * mkdir creates only the last path level, so the cache directory's parent must already exist.
     * A stale copy is deleted first, then the asset is streamed in 1024-byte chunks;
     * try-with-resources closes both streams even when a read fails.
     */
    public void openPDFReader() {
        String sdcardPath = MeasureConstants.CACHE_DIR;
        File sdPath = new File(sdcardPath);
        if (!sdPath.exists()) {
            sdPath.mkdir();
        }
        
        String fileStr = MeasureConstants.INTRODUCTION_PATH;
        File file = new File(fileStr);
        if (file.exists()) {
            file.delete();
        }
        
        try (InputStream isPdf = getAssets().open("APP_Introduction.pdf");  
             FileOutputStream osPdf = new FileOutputStream(file)) {  
   
           byte[] buffer = new byte[1024];  
           int len;
           while ((len = isPdf.read(buffer)) != -1) {  
               osPdf.write(buffer, 0, len);  
           } 
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or partial copy is not handed to the viewer.
            return;
        }
        
        // From Lollipop the file is shared through a content URI, whose authority must match the
        // provider declared for the app. Older versions pass a plain file URI.
        Uri pdfUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pdfUri = FileProvider.getUriForFile(this, "com.peldevo.measure.fileprovider", file);
        } else {
            pdfUri = Uri.fromFile(file); 
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW);  
        intent.setDataAndType(pdfUri, "application/pdf");  
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Lets the viewer read the content URI without holding any storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {  
            startActivity(intent);
        } catch (ActivityNotFoundException e) {  
            // No app on this device to read PDF files  
            Toast.makeText(this, R.string.no_pdf_opener, Toast.LENGTH_SHORT).show();  
        }  
    }
}
