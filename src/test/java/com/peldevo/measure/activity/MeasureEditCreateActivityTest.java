/*
 * Tests drive the measurement edit and create screen under Robolectric. start opens it with or
 * without a Measurement extra, and next types a name, taps the edit button and returns the
 * Measurement handed on to MeasureActivity, or null when the name was refused. The tests check
 * that creating inserts a row and editing updates it, that empty or taken names are refused with a
 * toast, that a photo from the gallery or the camera is stored at full size with a 400x400
 * thumbnail, and that the picture button can be measured and drawn without bounds. The photo test
 * shares choose and assertPhotoAndThumbnail and sets up external storage before any photo arrives.
 */
package com.peldevo.measure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.peldevo.measure.R;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.db.StoredDataTest;
import com.peldevo.measure.db.access.MeasurementAccess;
import com.peldevo.measure.entity.Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** A measurement is created or edited under a unique name, optionally with a photo. */
@RunWith(RobolectricTestRunner.class)
public class MeasureEditCreateActivityTest {

    /**
     * The application context used to build the screens, to register content for the shadow
     * content resolver and to query the database through MeasurementAccess.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the screen through setup, so it is created, started and resumed before it is
     * returned. A null measurement leaves the extra out, which is how the tests create a new
     * measurement rather than edit one.
     */
    private MeasureEditCreateActivity start(Measurement measurement) {
        Intent intent = new Intent(app, MeasureEditCreateActivity.class);
        if (measurement != null) {
            intent.putExtra(MeasureConstants.KEY_MEASUREMENT, measurement);
        }
        return Robolectric.buildActivity(MeasureEditCreateActivity.class, intent).setup().get();
    }

    private Measurement next(MeasureEditCreateActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.measure_edit_text)).setText(name);
        activity.findViewById(R.id.measure_edit_button).performClick();
        // Runs the work the click posted to the main looper, so any toast and started activity are
        // recorded before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the recorded intent, and null means the screen stayed
        // open. Because of that, the refusal test can call next again on the same screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        // An accepted name hands the measurement to MeasureActivity and finishes this screen.
        assertEquals(MeasureActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return (Measurement) started.getSerializableExtra(MeasureConstants.KEY_MEASUREMENT);
    }

    /**
     * Compresses a blank ARGB bitmap to JPEG at quality 90. Only the dimensions matter, because
     * the photo checks decode the saved files and compare width and height.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void nextInsertsThenEditingUpdatesAndOpensTheLiveScreen() {
        // A screen started without a measurement inserts one, and the database then finds the same
        // id under the typed name.
        Measurement created = next(start(null), "Duct A");
        assertEquals("Duct A", created.getName());
        assertEquals(created.getMeasureID(), MeasurementAccess.getMeasurement(app, "Duct A").getMeasureID());

        // Opening the created measurement prefills the name field with its stored name.
        MeasureEditCreateActivity edit = start(created);
        assertEquals("Duct A", ((EditText) edit.findViewById(R.id.measure_edit_text)).getText().toString());
        Measurement edited = next(edit, "Duct B");
        assertEquals(created.getMeasureID(), edited.getMeasureID());
        assertEquals("Duct B", MeasurementAccess.getMeasurement(app, created.getMeasureID()).getName());
        // The id is kept, the stored name changes and the list still holds one row, so editing
        // updated the row and inserted nothing.
        assertEquals(1, MeasurementAccess.getMeasurementList(app).size());
    }

    @Test
    public void emptyOrTakenNamesAreRefused() {
        // Stored directly rather than through the screen, so the names taken by other rows are
        // known before the screen opens.
        Measurement taken = StoredDataTest.saveMeasurement(app, "Duct A");
        MeasureEditCreateActivity create = start(null);
        // An empty name and the name of an existing row are each refused with their own toast, and
        // the screen stays open between the two attempts.
        assertNull(next(create, ""));
        assertEquals(app.getString(R.string.please_input_name), ShadowToast.getTextOfLatestToast());
        assertNull(next(create, "Duct A"));
        assertEquals(app.getString(R.string.measure_name_exist), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt inserted a row.
        assertEquals(1, MeasurementAccess.getMeasurementList(app).size());

        StoredDataTest.saveMeasurement(app, "Duct B");
        // While Duct A is being edited, renaming it to Duct B clashes with the other stored row.
        MeasureEditCreateActivity edit = start(taken);
        assertNull(next(edit, "Duct B"));
        assertEquals(app.getString(R.string.measure_name_exist), ShadowToast.getTextOfLatestToast());
        // keeping its own name is no clash
        assertEquals("Duct A", next(edit, "Duct A").getName());
    }

    @Test
    public void galleryOrCameraPhotoIsSavedFullSizeWithThumbnail() throws Exception {
        // a phone has one storage root; Robolectric gives each test another, MeasureConstants keeps the first
        ShadowEnvironment.setExternalStorageDirectory(new File(MeasureConstants.CACHE_DIR).getParentFile().toPath());
        // Reports external storage as mounted for the rest of the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        MeasureEditCreateActivity gallery = start(null);
        // This content is text and not an image, and with invalid image data disallowed the shadow
        // BitmapFactory cannot decode it. The picked content therefore stays unusable, and the
        // hint remains VISIBLE.
        Uri notes = Uri.parse("content://media/external/file/8");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(notes, () -> new ByteArrayInputStream("notes".getBytes()));
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(gallery).receiveResult(choose(gallery, R.id.btn__localalbum), Activity.RESULT_OK, new Intent().setData(notes));
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.measure_edit_hint_text).getVisibility());
        // A real 640x480 JPEG behind a media uri. Receiving it hides the hint (INVISIBLE) and is
        // then saved with the measurement.
        Intent pick = choose(gallery, R.id.btn__localalbum);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] photo = jpeg(640, 480);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.measure_edit_hint_text).getVisibility());
        assertPhotoAndThumbnail(next(gallery, "Duct A"));

        // The controller is kept so the same screen can be recreated later, as happens while the
        // camera is in front.
        ActivityController<MeasureEditCreateActivity> cameraScreen = Robolectric.buildActivity(
                MeasureEditCreateActivity.class, new Intent(app, MeasureEditCreateActivity.class)).setup();
        Intent capture = choose(cameraScreen.get(), R.id.btn__takephoto);
        // The camera request names an output uri from the app's file provider. The test writes the
        // photo to the file under PHOTO_CACHE_PATH that has the uri's last path segment as its
        // name.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.peldevo.measure.fileprovider", target.getAuthority());
        // the camera writes the file behind the provider's photo root
        OutputStream output = new FileOutputStream(new File(MeasureConstants.PHOTO_CACHE_PATH, target.getLastPathSegment()));
        output.write(jpeg(640, 480));
        output.close();
        // the screen was recreated while the camera was in front
        MeasureEditCreateActivity camera = cameraScreen.recreate().get();
        // The result carries null data, so the assertion below passes only if the recreated screen
        // still knows which file the camera wrote.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertPhotoAndThumbnail(next(camera, "Duct B"));
    }

    @Test
    public void pictureButtonDrawsAtItsPictureSizeWhenLeftUnbounded() {
        // Inflated with no parent, so the layout is measured and drawn on its own, outside the
        // activity's window.
        View screen = start(null).getLayoutInflater().inflate(R.layout.measurement_edit_main, null);
        View picture = screen.findViewById(R.id.measure_edit_imageButton);
        // An UNSPECIFIED spec of size 0 gives the button no limit, so it picks its own size. The
        // test has no assertion and passes when measuring and drawing onto a 400x400 canvas throw
        // nothing.
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        picture.measure(unbounded, unbounded);
        picture.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }

    /** Taps the picture, then a button of the chooser; returns the request it sends. */
    private Intent choose(MeasureEditCreateActivity activity, int button) {
        // Tapping the picture opens the chooser popup, and tapping one of its buttons must dismiss
        // it before the request is read.
        activity.findViewById(R.id.measure_edit_imageButton).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        // Consumes the request started for result, so the caller can deliver a result to that same
        // intent.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The photo at the picked size in the photo folder, its 400x400 thumbnail in the other. */
    private static void assertPhotoAndThumbnail(Measurement measurement) {
        // Both files sit directly in their cache folders. The full photo keeps the 640x480 size
        // written by jpeg, while the thumbnail is 400x400 even though the source is 4:3.
        assertEquals(MeasureConstants.PHOTO_CACHE_PATH, new File(measurement.getImgUrl()).getParent());
        Bitmap full = BitmapFactory.decodeFile(measurement.getImgUrl());
        assertEquals(640, full.getWidth());
        assertEquals(480, full.getHeight());
        assertEquals(MeasureConstants.THUMBNAIL_CACHE_PATH, new File(measurement.getImgUrlSmall()).getParent());
        Bitmap small = BitmapFactory.decodeFile(measurement.getImgUrlSmall());
        assertEquals(400, small.getWidth());
        assertEquals(400, small.getHeight());
    }
}
