/*
 * Lets the user create a measurement, or edit the one passed in the launching intent, by giving it
 * a name and optionally a picture. Tapping the picture button opens a popup whose choices lead to
 * the camera (request 1001) or a gallery picker (request 1002). onActivityResult downsamples the
 * returned image, writes a full JPEG and a 400x400 thumbnail into the cache folders, and records
 * their shared file name in mPhotoName. The Next button checks the name, saves through
 * MeasurementAccess, opens MeasureActivity with the result and finishes. The title's back button
 * deletes any picture made in this session before leaving.
 */
package com.peldevo.measure.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.measure.R;
import com.peldevo.measure.common.Logger;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.common.Utils;
import com.peldevo.measure.db.access.MeasurementAccess;
import com.peldevo.measure.entity.Measurement;
import com.peldevo.measure.view.AddPicturePopView;
import com.peldevo.measure.view.RoundImageButton;
import com.peldevo.measure.view.Title;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MeasureEditCreateActivity extends BaseActivity implements View.OnClickListener {
    private static String Tag = "MeasureEditCreateActivity";
    private RoundImageButton mPictureImgBtn;
    private Title mTitleView;
    private PopupWindow mChoosePop;
    private Button mNextButton;

    // Photo String
    private String mCameraPhotoPath;
    /**
     * Timestamped file name shared by the full photo and its thumbnail. It stays null until a
     * camera or gallery result has been processed, and both Next and the back button read it to
     * decide which files belong to this session.
     */
    private String mPhotoName;

    // Hint apper
    private TextView mHintTextView;

    // Edit name
    private EditText mNameEditText;

    /**
     * Non-null only when an existing measurement arrived in the intent, which switches onCreate
     * and onClick into edit mode.
     */
    private Measurement mMeasurement;

    /**
     * Any message posted here shows the "please input name" toast; onClick sends message 0 when
     * the name field is empty.
     */
    Handler mDoneHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(MeasureEditCreateActivity.this,
                    R.string.please_input_name, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.measurement_edit_main);
        initSubViews();

        // In edit mode the stored thumbnail is shown; if that file is missing or unreadable,
        // decodeFile returns null and the hint text stays visible.
        mMeasurement = (Measurement) getIntent().getSerializableExtra(MeasureConstants.KEY_MEASUREMENT);
        if (mMeasurement != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(mMeasurement.getImgUrlSmall());
            if (bitmap != null) {
                mPictureImgBtn.setImageBitmap(bitmap);
                mHintTextView.setVisibility(View.INVISIBLE);
            }
            mNameEditText.setText(mMeasurement.getName());
            mTitleView.setTitleName(R.string.edit_test_unit);
        }
    }

    private void initSubViews() {
        mTitleView = (Title)findViewById(R.id.title_measurement_edit);
        mTitleView.setTitleName(R.string.edit_test_unit);
        mTitleView.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only files created in this session are removed; an edited measurement's existing
                // pictures are untouched because mPhotoName never holds their name.
                if (mPhotoName != null && mPhotoName.length() > 0) {
                    String imgUrl = getPhotoFullPath(mPhotoName);
                    deleteImageFile(imgUrl);
                    String thumbnailPath = getThumbnailPath(mPhotoName);
                    deleteImageFile(thumbnailPath);
                    mPhotoName = null;
                }
                onBackPressed();
            }
        });
        mTitleView.setRightItemHide(true);
        mPictureImgBtn = (RoundImageButton)findViewById(R.id.measure_edit_imageButton);
        mPictureImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File photoCacheFile = new File(MeasureConstants.PHOTO_CACHE_PATH);
                File thumbnailCacheFile = new File(MeasureConstants.THUMBNAIL_CACHE_PATH);
                // Both cache folders are created before any choice is offered, since the camera
                // target and the later writes assume they exist; mkdirs does nothing if they
                // already do.
                photoCacheFile.mkdirs();
                thumbnailCacheFile.mkdirs();
                showChoosePopUpWindow();
            }
        });

        mNextButton = (Button)findViewById(R.id.measure_edit_button);
        mNameEditText = (EditText)findViewById(R.id.measure_edit_text);
        mNextButton.setOnClickListener(this);
        mHintTextView = (TextView)findViewById(R.id.measure_edit_hint_text);
    }

    public Measurement getmMeasurement() {
        return mMeasurement;
    }

    public void setmMeasurement(Measurement mMeasurement) {
        this.mMeasurement = mMeasurement;
    }

    /**
     * The popup fills the screen and takes focus so that the back key reaches its key listener;
     * any touch on its content view also dismisses it.
     */
    public void showChoosePopUpWindow() {
        View view  = new AddPicturePopView(MeasureEditCreateActivity.this);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelChoosePopUpWindow();
                    return true;
                }
                return false;
            }
        });
        mChoosePop = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        mChoosePop.setFocusable(true);
        mChoosePop.setBackgroundDrawable(null);
        mChoosePop.setOutsideTouchable(true);
        mChoosePop.getContentView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cancelChoosePopUpWindow();
                return true;
            }
        });
        try {
            // Anchored to the first child of the activity's content frame; a failure to show is
            // only logged.
            mChoosePop.showAtLocation(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0),
                Gravity.CENTER, 0 , 0);
        } catch (Exception e) {
            Logger.e("", e.getMessage());
        }
    }

    public void cancelChoosePopUpWindow() {
        if (null != mChoosePop && mChoosePop.isShowing()) {
            mChoosePop.dismiss();
        }
    }

    /**
     * Both choice handlers dismiss the popup before launching the external activity.
     */
    public void doChooseLocal() {
        cancelChoosePopUpWindow();
        doPickPhotoFromGallery();
    }

    public void doTakePhoto() {
        cancelChoosePopUpWindow();
        // The camera's output file lives in the photo cache folder, so mounted external storage is
        // required; otherwise a toast is shown and nothing is launched.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            TakePhoto();
        } else {
            String string = getResources().getString(R.string.sdcard_disable);
            Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT)
                    .show();
        }
    }


    protected void doPickPhotoFromGallery() {
        try {
            startActivityForResult(getPhotoPickIntent(), 1002);
        } catch (ActivityNotFoundException e) {
            String string = getResources().getString(R.string.no_album);
            Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    protected void TakePhoto() {
        try {
            // The camera writes to a fixed name, the package name, inside the photo cache folder;
            // the result handler later rebuilds this same path.
            mCameraPhotoPath = getPhotoFullPath(getPackageName());
            startActivityForResult(getCaptureIntent(new File(mCameraPhotoPath)),
                    1001);
        } catch (ActivityNotFoundException e) {
            String string = getResources().getString(R.string.no_camera);
            Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT)
                    .show();
        }
    }
    /**
     * Wrapped in a chooser so the user can pick among the apps that return images.
     */
    public Intent getPhotoPickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra("android.intent.extra.screenOrientation", 0);

        return Intent.createChooser(intent, getString(R.string.app_name));
    }

    /**
     * Produces names made of IMG_, then year-month-day, then hour_minute_second and .jpg. Two
     * pictures taken in the same second therefore share one name, and the later one replaces the
     * earlier.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyy-MM-dd_HH_mm_ss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * From Lollipop on, the file is exposed through the FileProvider authority, which must match a
     * provider declared for the app, with a read grant. Older versions pass a plain file URI.
     */
    public Intent getCaptureIntent(File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            uri = FileProvider.getUriForFile(this, "com.peldevo.measure.fileprovider", file);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("android.intent.extra.screenOrientation", 0);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed requests leave mPhotoName and the shown picture unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1001:
                // The camera writes to a temporary file named after the package. It is re-encoded
                // under a timestamped name, and the temporary file is deleted after the switch
                // even if decoding failed. The path is built again here, since a screen that was
                // recreated while the camera was open no longer holds it.
                String photoFullPath = getPhotoFullPath(getPackageName());
                try {
                    FileInputStream fileInputStream = null;

                    InputStream inputStream = new FileInputStream(photoFullPath);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first pass only reads the image's dimensions. That consumes the stream,
                    // so a second stream is opened for the real decode.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, opts);
                    float scale = getScale(opts.outWidth, opts.outHeight, 1280, 720);
                    opts.inJustDecodeBounds = false;
                    // The float scale is truncated and used as the sample size: 4.17 becomes 4, so
                    // a 4000x3000 photo decodes to about 1000x750.
                    opts.inSampleSize = (int) scale;
                    inputStream.close();
                    inputStream = null;
                    fileInputStream = new FileInputStream(photoFullPath);
                    Bitmap photoBitmap = BitmapFactory.decodeStream(fileInputStream, null, opts);
                    fileInputStream.close();
                    if (photoBitmap == null) {
                        throw new IOException("cannot decode " + photoFullPath);
                    }
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The downsampled bitmap is saved at JPEG quality 100 under a new timestamped
                    // name, replacing any file already at that path.
                    photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    mPhotoName = getPhotoFileName();
                    String photoPath = getPhotoFullPath(mPhotoName);
                    File photoFile = new File(photoPath);
                    if (photoFile.exists()) {
                        photoFile.delete();
                    }

                    FileOutputStream fileOutputStream = new FileOutputStream(photoFile);
                    fileOutputStream.write(byteArrayOutputStream.toByteArray());
                    fileOutputStream.close();

                    // Generate thumbnail
                    Bitmap bitmap = ThumbnailUtils.extractThumbnail(photoBitmap, 400, 400);
                    mPictureImgBtn.setImageBitmap(bitmap);
                    mHintTextView.setVisibility(View.INVISIBLE);
                    photoFile = new File(getThumbnailPath(mPhotoName));
                    if (photoFile.exists()) {
                        photoFile.delete();
                    }

                    fileOutputStream = new FileOutputStream(photoFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                File file = new File(photoFullPath);
                if (file.exists()) {
                    file.delete();
                }

                break;
            case 1002:
                // Runs the same two-pass decode as the camera case, but reads the picked image
                // through the ContentResolver; the source image itself is not modified or deleted.
                Uri photoUri = data.getData();
                ContentResolver contentResolver = getContentResolver();
                try {
                    InputStream inputStream = contentResolver.openInputStream(photoUri);
                    /***********   Decode the file Size   *************/
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, o);
                    float scale = getScale(o.outWidth, o.outHeight, 1280, 720);
                    o.inJustDecodeBounds = false;
                    o.inSampleSize = (int) scale;
                    inputStream.close();
                    inputStream = null;

                    inputStream = contentResolver.openInputStream(photoUri);
                    Bitmap photoBitmap = BitmapFactory.decodeStream(inputStream, null, o);
                    inputStream.close();
                    if (photoBitmap == null) {
                        throw new IOException("cannot decode " + photoUri);
                    }
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

                    mPhotoName = getPhotoFileName();
                    String photoPath = getPhotoFullPath(mPhotoName);
                    File photoFile = new File(photoPath);
                    if (photoFile.exists()) {
                        photoFile.delete();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(photoFile);
                    fileOutputStream.write(byteArrayOutputStream.toByteArray());
                    fileOutputStream.close();

                    Bitmap bitmap = ThumbnailUtils.extractThumbnail(photoBitmap, 400, 400);
                    mPictureImgBtn.setImageBitmap(bitmap);
                    mHintTextView.setVisibility(View.INVISIBLE);

                    photoFile = new File(getThumbnailPath(mPhotoName));
                    if (photoFile.exists()) {
                        photoFile.delete();
                    }
                    fileOutputStream = new FileOutputStream(photoFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {

        // Empty input sends message 0 to mDoneHandler, which shows the toast, and nothing is
        // saved.
        String name = mNameEditText.getText().toString();
        if (name == null || name.length() == 0) {
            mDoneHandler.sendEmptyMessage(0);
            return;
        }

        // Check the name is existing
        if (MeasurementAccess.isExistMeasurement(this, name)) {

            // In edit mode, keeping the current name raises no alert
            if (null == mMeasurement || !mMeasurement.getName().equals(name)) {
                // Reached when the name belongs to another measurement, or, in create mode, to any
                // existing one.
                Toast.makeText(this, R.string.measure_name_exist, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Measurement measurement = null;
        if (null == mMeasurement) {     // New created
            measurement = new Measurement();
            measurement.setName(name);

            // set current time
            measurement.setCreateTime(Utils.getCurrentTime());

            if (mPhotoName != null) {
                measurement.setImgUrl(getPhotoFullPath(mPhotoName));
                measurement.setImgUrlSmall(getThumbnailPath(mPhotoName));
            } else {
                measurement.setImgUrl(null);
                measurement.setImgUrlSmall(null);
            }

            // A new measurement starts with no data, so its count, minimum, maximum and average
            // are zeroed.
            measurement.setMaxValue(0);
            measurement.setMinValue(0);
            measurement.setDataCount(0);
            measurement.setAverageValue(0);
            MeasurementAccess.saveMeasurement(this, measurement);
            // Read back by name after saving, which relies on names being unique as the check
            // above keeps them, so the object passed on is the stored record.
            measurement = MeasurementAccess.getMeasurement(this, name);
        } else {    // Edit mode
            // Modify picture
            if (mPhotoName != null) {
                // The old picture files are deleted only here, when their replacement is saved;
                // backing out instead keeps them and discards the new ones.
                if (mMeasurement.getImgUrl() != null &&
                        mMeasurement.getImgUrl().length() > 0) {
                    // Delete old image file
                    deleteImageFile(mMeasurement.getImgUrl());
                }
                if (mMeasurement.getImgUrlSmall() != null &&
                        mMeasurement.getImgUrlSmall().length() > 0) {
                    // Delete old image file
                    deleteImageFile(mMeasurement.getImgUrlSmall());
                }
                mMeasurement.setImgUrl(getPhotoFullPath(mPhotoName));
                mMeasurement.setImgUrlSmall(getThumbnailPath(mPhotoName));
            }
            mMeasurement.setName(name);
            MeasurementAccess.saveMeasurement(this, mMeasurement);
            measurement = mMeasurement;
        }
        // Either branch hands the saved measurement to MeasureActivity and closes this screen, so
        // going back does not return here.
        Intent intent = new Intent (this, MeasureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(MeasureConstants.KEY_MEASUREMENT, measurement);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Null or empty paths and missing files are ignored; the result of delete is not checked.
     */
    private void deleteImageFile(String url) {
        if (url != null && url.length() > 0) {
            File file = new File(url);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private String getPhotoFullPath(String name) {
        return MeasureConstants.PHOTO_CACHE_PATH + "/" + name;
    }
    private String getThumbnailPath(String name) {
        return MeasureConstants.THUMBNAIL_CACHE_PATH + "/thumbnail_" + name;
    }

    /**
     * Returns 1 when the image already fits within the target. Otherwise it divides the side that
     * constrains more by its target side. For 4000x3000 against 1280x720, the target ratio 1.78 is
     * at least 1.33, so scale = 3000/720 ≈ 4.17; a 2000x500 image instead gives 2000/1280 ≈ 1.56.
     */
    private float getScale(float imageW, float imageH, float targetW, float targetH) {
        float scale = (float) (imageW <= targetW && imageH <= targetH ? 1.0 : (targetW / targetH >= imageW
                / imageH ? imageH / targetH : imageW / targetW));
        // Replaces a non-positive result with 1, since the caller uses the value as a sample size.
        return scale <= 0 ? 1 : scale;
    }
}
