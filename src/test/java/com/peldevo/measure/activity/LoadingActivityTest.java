/*
 * Starts the app the way the launcher would: it resolves ACTION_MAIN with CATEGORY_LAUNCHER in the
 * app's package and builds whatever activity the manifest names, then checks that this is
 * LoadingActivity. The splash fades its logo with the animation_alpha animation and later opens
 * NoticeActivity. The first test places that start between 5.5 and 6.5 seconds after launch. The
 * second shows that a back press during the splash stops that start.
 */
package com.peldevo.measure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.peldevo.measure.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts at the manifest's launcher activity, a splash that opens the notice. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity the manifest offers to the launcher, with the launcher's intent. */
    private Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity returns null when no activity declares the launcher filter, hence the
        // message on the assert.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The class is loaded by the name the manifest declares, so the test follows the manifest
        // and not a fixed class.
        Class<? extends Activity> type =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void splashFadesInTheLogoThenOpensTheNotice() throws Exception {
        // Launch time, the reference for both timing checks below.
        long start = SystemClock.uptimeMillis();
        Activity splash = launch();
        assertTrue(splash instanceof LoadingActivity);

        ImageView logo = splash.findViewById(R.id.loading_logo_image);
        // Exactly one animation runs on the logo: an AlphaAnimation lasting as long as the one
        // loaded from animation_alpha.
        assertEquals(1, shadowOf(logo).getAnimations().size());
        Animation fade = shadowOf(logo).getAnimations().get(0);
        Animation expected = AnimationUtils.loadAnimation(app, R.anim.animation_alpha);
        assertTrue(fade instanceof AlphaAnimation);
        assertEquals(expected.getDuration(), fade.getDuration());

        // Robolectric plays the 2 s fade while the activity is set up, so the clock has moved on:
        // count from the launch.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(start + 5500 - SystemClock.uptimeMillis()));
        // Up to 5.5 s after launch nothing has started and the splash is still open. One second
        // later NoticeActivity has been started and the splash is finishing.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringTheSplashCancelsTheTimer() throws Exception {
        Activity splash = launch();
        // Two seconds in, while the delay is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        splash.onBackPressed();
        assertTrue(splash.isFinishing());

        // Ten more seconds go well past the delay, and still no activity has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
