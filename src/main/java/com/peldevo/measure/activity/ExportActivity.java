/*
 * Lets the user pick stored measurements in a grid, export each chosen one to a spreadsheet file
 * and hand the files to a Bluetooth or mail app. onCreate builds the views, loads the list on a
 * worker thread and posts back to mLoadHandler, which feeds the adapter. mCheckList keeps one 0/1
 * flag per grid position and is shared by the cell taps, the per-cell checkbox, the select-all
 * title item and the send button count. Sending runs from the method dialog to a listener that
 * sets mSendMethod, then prepeareForSend starts ExportAsyncTask, which fills mSendList and
 * messages mExportHandler to launch the chosen app and clear the list.
 */
package com.peldevo.measure.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.measure.R;
import com.peldevo.measure.common.ExcelUtils;
import com.peldevo.measure.common.ImageAsyncTask;
import com.peldevo.measure.common.Logger;
import com.peldevo.measure.db.access.MeasurementAccess;
import com.peldevo.measure.entity.Measurement;
import com.peldevo.measure.view.CustomProgressDialog;
import com.peldevo.measure.view.SendDialog;
import com.peldevo.measure.view.Title;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 选择导出文件的Activity
 */
public class ExportActivity extends BaseActivity {

    private static final String TAG = "ExportActivity";

    /**
     * Values stored in mSendMethod; mExportHandler compares against them after the export finishes
     * to pick the sending channel.
     */
    private static final int SEND_BLUETOOTH = 1; // 发送方式为蓝牙
    private static final int SEND_EMAIL = 2; // 发送方式为邮箱

    Title mTitleView; // Tilte对象
    Button mSendButton; // 发送按钮

    GridView mGridView; // 网格视图
    RelativeLayout mBottomLayout; // 底部布局view

    ExportGridAdapter mGridAdapter; // 网格适配器

    /**
     * Changed only by the title's right item; tapping single cells never updates it, so the title
     * keeps its last select-all or deselect-all mode.
     */
    private boolean mIsSelectAll; // 是否在全选状态
    /**
     * Same index as mMeasureList and the grid position, 1 meaning selected and 0 not. The send
     * count is the plain sum of entries, so only 0 and 1 may be stored. Stays null when the loaded
     * list is null or empty.
     */
    int[] mCheckList; // 记录选项对应的点击状态
    private int mSendMethod; // 用于记录发送的方式

    CustomProgressDialog mProgressDialog; // 进度框
    SendDialog mSendDialog; // 发送方式选择框

    /** 测量数据列表 */
    List<Measurement> mMeasureList = new ArrayList<Measurement>();

    /** 导出后要发送文件的文件名数组 **/
    private ArrayList<String> mSendList;

    /** 显示加载框的对象 **/
    private CustomProgressDialog mLoadingProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_main);
        mIsSelectAll = false;
        initView();
        // Loading runs off the main thread; the result is handed back through mLoadHandler so the
        // adapter and title are only touched on the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // 初始化数据
                initData();
                mLoadHandler.sendEmptyMessage(0);
            }
        }).start();

        // 正在加载进度框
        showProgressDialog();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both the loading and the export dialogs are dismissed so neither stays attached to the
        // closing window.
        dismissProgressDialog();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 显示进度框
     */
    private void showProgressDialog() {
        // The dialog is created on the first call and later re-shown instead of built again.
        if (mLoadingProgressDialog == null) {
            mLoadingProgressDialog = CustomProgressDialog.show(this,
                    getResources().getString(R.string.loading), true, false, null);
        } else {
            mLoadingProgressDialog.show();
        }
    }

    /**
     * 取消进度框
     */
    private void dismissProgressDialog() {
        if (mLoadingProgressDialog != null && mLoadingProgressDialog.isShowing()) {
            mLoadingProgressDialog.dismiss();
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Replaces the empty list from the field initializer; the result may be null, which the
        // adapter's getCount treats as zero items.
        mMeasureList = MeasurementAccess.getMeasurementList(this);
        if (mMeasureList != null && mMeasureList.size() > 0) {
            // 初始化全选框数组
            mCheckList = new int[mMeasureList.size()];
            for (int i = 0; i < mMeasureList.size(); i++) {
                mCheckList[i] = 0;
            }
        }
    }

    /**
     * 加载数据的Handler
     */
    private Handler mLoadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The loading thread can finish after the activity has closed; returning here keeps
            // its views from being touched.
            if (isDestroyed()) {
                return;
            }
            // 取消进度框
            dismissProgressDialog();
            // 设置显示的数据
            mGridAdapter.setData(mMeasureList);
            // 有数据时才显示全选项
            if (mMeasureList != null && mMeasureList.size() > 0) {
                // The select-all item is only offered when there is something to select, since an
                // empty load leaves mCheckList null.
                mTitleView.setRightItemHide(false);
            } else {
                mTitleView.setRightItemHide(true);
            }
        }

    };

    /**
     * 初始化View
     */
    private void initView() {
        // Title
        mTitleView = (Title) findViewById(R.id.title_export);
        mTitleView.setTitleName(R.string.select_export_file);
        mTitleView.setBackOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ExportActivity.this.onBackPressed();
            }
        });
        // 全选
        mTitleView.setRightTextBlueColor(true);
        mTitleView.setRightItemHide(true);
        mTitleView.setRightItemName(R.string.select_all);
        mTitleView.setRightIcon(R.drawable.unselect);
        mTitleView.setRightOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // mIsSelectAll chooses the direction: when set, every flag becomes 0 and the item
                // goes back to "select all"; otherwise every flag becomes 1. Example: three items,
                // one selected, not in select-all mode gives flags [1,1,1] and a button count of
                // 3.
                if (mIsSelectAll) {
                    // 已经全选了，反选
                    for (int i = 0; i < mCheckList.length; i++) {
                        mCheckList[i] = 0;
                    }
                    mTitleView.setRightItemName(R.string.select_all);
                    mTitleView.setRightIcon(R.drawable.unselect);

                    // 设置发送按钮上对应的数字
                    setSendNumberTextAndButton();
                } else {
                    // 还没全选
                    for (int i = 0; i < mCheckList.length; i++) {
                        mCheckList[i] = 1;
                    }
                    mTitleView.setRightItemName(R.string.diselect_all);
                    mTitleView.setRightIcon(R.drawable.select);

                    // 设置发送按钮上对应的数字
                    setSendNumberTextAndButton();
                }
                // notifyDataSetChanged makes getView redraw every checkbox from the updated flags.
                mIsSelectAll = !mIsSelectAll; // 全选状态反转
                // 刷新flag的显示
                mGridAdapter.notifyDataSetChanged();
            }
        });

        // 底部导出按钮
        mBottomLayout = (RelativeLayout) findViewById(R.id.export_bottom);
        mSendButton = (Button) findViewById(R.id.export_button);
        mSendButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 发送数据
                sendData();
            }
        });

        // 网格控件
        mGridView = (GridView) findViewById(R.id.export_gridView);
        // The adapter starts with an empty list so the grid is valid before loading ends;
        // mLoadHandler later swaps in the real list through setData.
        mGridAdapter = new ExportGridAdapter(this, new ArrayList<Measurement>());
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the flag is flipped here; the redraw calls setChecked on the cell's
                // checkbox, whose listener then refreshes the send button count.
                boolean ischeck = mCheckList[position] == 1;
                if (ischeck) {
                    mCheckList[position] = 0;
                } else {
                    mCheckList[position] = 1;
                }
                Logger.d(TAG, "onItemClick");
                // 通知更新
                mGridAdapter.notifyDataSetChanged();
            }
        });

        // Runs before the data arrives, when mCheckList is still null, so the button starts
        // disabled with a count of 0.
        setSendNumberTextAndButton();
    }

    /**
     * 设置发送按钮上显示的名称和可用与否
     */
    private void setSendNumberTextAndButton() {
        // The count is the sum of the 0/1 flags. Example: flags [1,0,1] give 2, so the button is
        // enabled and reads send, prefix, 2, suffix.
        int count = 0;
        if (mCheckList != null) {
            for (int i = 0; i < mCheckList.length; i++) {
                count += mCheckList[i];
            }
        }
        // 设置可用与否
        if (count == 0) {
            mSendButton.setEnabled(false);
        } else {
            mSendButton.setEnabled(true);
        }
        // 设置名称
        String send = getResources().getString(R.string.send)
                + getResources().getString(R.string.bracket_prefix) + count
                + getResources().getString(R.string.bracket_suffix);
        mSendButton.setText(send);
    }

    /**
     * 发送数据
     */
    private void sendData() {
        // Exporting is only offered when external storage reports mounted; otherwise a toast is
        // shown and nothing else happens.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // SD卡无效
            String info = getResources().getString(R.string.sdcard_disable);
            Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
        } else {
            // SD有效
            if (mSendDialog == null) {
                // The dialog is built once with both listeners and reused on later taps.
                mSendDialog = new SendDialog(this, mEmailOnClick, mBluetoothOnClick);
            }
            mSendDialog.show();
        }
    }


    /**
     * 用于准备发送
     */
    private void prepeareForSend() {
        // The first call creates the dialog; later calls re-show it if hidden and reset its text
        // to the exporting message.
        if (mProgressDialog == null) {
            mProgressDialog = CustomProgressDialog.show(this, getResources().getString(
                    R.string.exporting), true, false, null);
        } else {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            String text = getResources().getString(R.string.exporting);
            mProgressDialog.setMessage(text);
        }

        // File writing happens on the AsyncTask's worker thread; each send tap starts a new task.
        new ExportAsyncTask().execute();// 进行导出文件
    }

    /**
     * 导出文件
     */
    private void exportDataToFile() {

        // 将所有选中的数据组写进文件
        ArrayList<String> fileNameList = new ArrayList<String>();
        // Index i maps straight to mMeasureList.get(i). A null path from saveExcelFile is skipped,
        // so the result can be shorter than the selection or empty.
        for (int i = 0; i < mCheckList.length; i++) {
            if (mCheckList[i] == 1) {
                // 选中的数据,保存进文件
                String filePath = ExcelUtils.saveExcelFile(this, mMeasureList.get(i));
                if (filePath != null) {
                    fileNameList.add(filePath);
                }
            }
        }
        // Assigned only after the loop, so the handler receives the complete list.
        mSendList = fileNameList;


    }

    /**
     * 蓝牙发送文件
     * 
     * @param files
     */
    private void sendFileThroughBluetooth(ArrayList<String> files) {
        // Builds one share intent carrying every file, then narrows it to a Bluetooth activity
        // instead of showing a chooser.
        PackageManager pkManager = getPackageManager();
        // 创建蓝牙的Intent
        Intent intent = null;
        Map<String, ActivityInfo> localBluetoothMap = null;
        try {
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("*/*");

            // 设置要发送的文件
            ArrayList<Uri> uris = new ArrayList<Uri>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    for (int i = 0; i < files.size(); i++) {
                        uris.add(FileProvider.getUriForFile(ExportActivity.this,
                                "com.peldevo.measure.fileprovider",
                                new File(files.get(i))));
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 添加这一句表示对目标应用临时授权该Uri所代表的文件
                } else {
                    for (int i = 0; i < files.size(); i++) {
                        uris.add(Uri.parse("file://" + files.get(i)));
                    }
                }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // 查看蓝牙
            List<ResolveInfo> localList = pkManager
                    .queryIntentActivities(intent, 0);
            Logger.d(TAG, "localList:" + localList.size());
            localBluetoothMap = new HashMap<String, ActivityInfo>();
            for (ResolveInfo resolveInfo : localList) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                // Matching uses the application's process name, not the package name; any process
                // containing "bluetooth" qualifies, and a repeated name keeps the last activity
                // found.
                String packageName = activityInfo.applicationInfo.processName;
                Logger.d(TAG, "Package name:" + packageName);
                if (packageName.contains("bluetooth")) {
                    localBluetoothMap.put(packageName, activityInfo);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Preference order is the stock Bluetooth process, then the MediaTek one, then whatever
        // entry the HashMap iterates first, which has no defined order.
        ActivityInfo goBluetooth = localBluetoothMap.get("com.android.bluetooth");
        if (goBluetooth == null) {
            // MTK可能是com.mediatek.bluetooth
            goBluetooth = localBluetoothMap.get("com.mediatek.bluetooth");
        }
        if (goBluetooth == null) {
            Collection<ActivityInfo> set = localBluetoothMap.values();
            Iterator<ActivityInfo> itr = set.iterator();
            // 获取集合的第一个对象
            if (itr.hasNext()) {
                goBluetooth = itr.next();
            }
        }

        // 启动蓝牙发送
        if (goBluetooth != null) {
            // An explicit component sends the intent straight to the chosen activity. When nothing
            // matched, no activity starts and no message is shown.
            intent.setComponent(new ComponentName(goBluetooth.packageName, goBluetooth.name));
            startActivity(intent);
        }
    }

    /**
     * 邮箱发送文件
     * 
     * @param files
     */
    public void sendFileThroughEmail(ArrayList<String> files) {
        // Same URI and lookup scheme as the Bluetooth path, but it keeps activities whose process
        // name contains "email" or "mail".
        PackageManager pkManager = getPackageManager();
        Intent intent = null;
        Map<String, ActivityInfo> mail = null;
        try {
            intent = new Intent();
            // 用-send-multioile才能发送多个附件
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);

            // 设置要发送的文件
            ArrayList<Uri> uris = new ArrayList<Uri>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (int i = 0; i < files.size(); i++) {
                    uris.add(FileProvider.getUriForFile(ExportActivity.this,
                            "com.peldevo.measure.fileprovider",
                            new File(files.get(i))));
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 添加这一句表示对目标应用临时授权该Uri所代表的文件
            } else {
                for (int i = 0; i < files.size(); i++) {
                    uris.add(Uri.parse("file://" + files.get(i)));
                }
            }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // The wildcard type is set before the query so resolution covers any sharing activity;
            // the type is replaced before launch.
            intent.setType("*/*");
            // 获用邮件开启接口
            List<ResolveInfo> localList = pkManager
                    .queryIntentActivities(intent, 0);
            Logger.e(TAG, "localList:" + localList.size());
            mail = new HashMap<String, ActivityInfo>();
            for (ResolveInfo resolveInfo : localList) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                String packageName = activityInfo.applicationInfo.processName;
                Logger.e(TAG, "Package name:" + packageName);
                // 只获取邮件软件
                if (packageName.contains("email") || packageName.contains("mail")) {
                    mail.put(packageName, activityInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recipient, CC, body and subject are left empty, so the mail app opens a draft with only
        // the attachments filled in.
        String[] email = {""}; // 收件人
        String[] CC = {""}; // 抄送给
        intent.putExtra(Intent.EXTRA_EMAIL, email);
        intent.putExtra(Intent.EXTRA_CC, CC);
        intent.putExtra(Intent.EXTRA_TEXT, ""); // 邮件正文
        intent.putExtra(Intent.EXTRA_SUBJECT, ""); // 邮件主题
        // Each setType replaces the previous type, so the launched intent carries message/rfc822.
        intent.setType("image/*");
        intent.setType("message/rfc822");

        // 启动邮件程序
        ActivityInfo goMail = mail.get("com.android.email.composer");
        if (goMail == null) {
            // 三星手机
            goMail = mail.get("com.samsung.android.email.composer");
        }
        if (goMail == null) {
            Collection<ActivityInfo> set = mail.values();
            Iterator<ActivityInfo> itr = set.iterator();
            // 获取集合的第一个对象
            if (itr.hasNext()) {
                goMail = itr.next();
            }
        }
        if (goMail != null) {
            intent.setComponent(new ComponentName(goMail.packageName, goMail.name));

            // 启动activity
            startActivity(intent);
            Logger.e(TAG, "Email:" + goMail.packageName);
            Logger.e(TAG, "Email:" + goMail.name);
        } else {
            // Unlike the Bluetooth path, a missing mail app is reported with a toast.
            Toast.makeText(this, R.string.no_email_app, Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * 选中蓝牙的监听接口
     */
    private OnClickListener mBluetoothOnClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The method is recorded before exporting because the channel is only acted on later,
            // in mExportHandler, once the background work is done.
            mSendDialog.dismiss();
            // 蓝牙发送
            mSendMethod = SEND_BLUETOOTH;

            // 准备发送数据
            prepeareForSend();
        }
    };

    /**
     * 选中邮箱的监听接口
     */
    private OnClickListener mEmailOnClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mSendDialog.dismiss();
            // 邮箱发送
            mSendMethod = SEND_EMAIL;

            // 准备发送数据
            prepeareForSend();
        }
    };

    /**
     * 导出完毕的Handler
     */
    Handler mExportHandler = new Handler() {
        // Created on the main thread, so the message sent from doInBackground is handled on the UI
        // thread, where dialogs and startActivity can be used.
        @Override
        public void handleMessage(Message msg) {
            // 取消进度框
            super.handleMessage(msg);
            // Exists after prepeareForSend, which always runs before the task that sends this
            // message.
            mProgressDialog.dismiss();

            if (mSendMethod == SEND_BLUETOOTH) {
                // 蓝牙发送
                sendFileThroughBluetooth(mSendList);
            } else if (mSendMethod == SEND_EMAIL) {
                // 邮箱发送
                sendFileThroughEmail(mSendList);
            }
            // 释放存放文件的数组
            mSendList = null;

        }
    };

    private class ExportAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Export and the completion message both run on the worker thread; onPostExecute is
            // not used, so this message is the only signal that the files are ready.
            exportDataToFile();
            mExportHandler.sendEmptyMessage(0);

            return null;
        }

    }

    // ----------------GridAdapter---------------------

    private class ExportGridAdapter extends BaseAdapter {

        /**
         * Keeps a reference to the given list rather than a copy; after setData it is the
         * activity's mMeasureList, so positions line up with mCheckList.
         */
        private List<Measurement> meaureList = new ArrayList<Measurement>();
        private Context mContext;
        /** LayoutInflater instance for getView() method **/
        private LayoutInflater inflater;

        public ExportGridAdapter(Context context, List<Measurement> list) {
            inflater = LayoutInflater.from(context);
            mContext = context;
            meaureList = list;
        }

        @Override
        public int getCount() {
            if (meaureList != null) {
                return meaureList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return meaureList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setData(List<Measurement> list) {
            meaureList = list;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled cells keep their old contents; every field below is set again for the
                // current position.
                convertView = inflater.inflate(R.layout.browser_cell, null);
            }
            // text
            TextView textView = (TextView) convertView.findViewById(R.id.browser_cell_text);
            textView.setText(meaureList.get(position).getName().trim());

            // sub text
            textView = (TextView) convertView.findViewById(R.id.browser_cell_sub_text);
            String str = getResources().getString(R.string.bracket_prefix)
                    + meaureList.get(position).getDataCount()
                    + getResources().getString(R.string.group)
                    + getResources().getString(R.string.bracket_suffix);
            textView.setText(str);

            // imageview
            ImageView image = (ImageView) convertView
                    .findViewById(R.id.browser_cell_imageView);
            String url = meaureList.get(position).getImgUrlSmall();
            // With no thumbnail URL the default drawable is shown and the tag is cleared, so a
            // later URL in this recycled view always starts a load.
            if (url == null || url.length() == 0) {
                // 默认显示默认图片
                image.setImageResource(R.drawable.img);
                image.setTag(null);
            } else {
                // The tag holds the URL last requested for this ImageView, so a redraw of a cell
                // already showing the same URL starts no new load.
                String existUrl = (image.getTag() == null) ? null : image.getTag().toString();
                if (existUrl == null || !existUrl.equals(url)) {
                    // 本地esixt的图片路径和要显示的不相等，则开始异步加载图像
                    image.setTag(url);
                    ImageAsyncTask asyncTask = new ImageAsyncTask();
                    asyncTask.execute(image);
                }
            }

            // checkbox
            CheckBox cBox = (CheckBox) convertView.findViewById(R.id.browser_cell_checkbox);
            cBox.setVisibility(View.VISIBLE); // 设置CheckBox可视
            // Keeping the checkbox unfocusable lets taps on the cell still reach the grid's
            // onItemClick.
            cBox.setFocusable(false); // 取消焦点设置
            // The listener is replaced before setChecked below, so the change event that
            // setChecked may fire writes this position's flag, not the flag of the view's previous
            // position, and refreshes the button count.
            cBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // 点击事件
                    if (isChecked) {
                        mCheckList[position] = 1;
                    } else {
                        mCheckList[position] = 0;
                    }
                    // 设置发送按钮上的字
                    setSendNumberTextAndButton();
                }

            });
            // The checkbox state always follows mCheckList, which stays the record of each item's
            // selection.
            if (mCheckList[position] == 0) {
                cBox.setChecked(false);
            } else {
                cBox.setChecked(true);
            }

            return convertView;
        }
    }
}
