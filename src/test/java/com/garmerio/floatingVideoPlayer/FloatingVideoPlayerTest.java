/*
 * Robolectric tests for the floating window, using the gallery helpers from MainActivityTest to
 * create decodable files and open the gallery. windows finds overlay views through the shadow
 * window manager, tap clicks a grid cell, and playing reads the path handed to the window's
 * VideoView. One test follows the path with no overlay permission; the other drives each button of
 * the window in turn.
 */
package com.garmerio.floatingVideoPlayer;

import static com.garmerio.floatingVideoPlayer.MainActivityTest.gallery;
import static com.garmerio.floatingVideoPlayer.MainActivityTest.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingVideoPlayerTest {

    /** The overlay windows shown, beside the activities' own. */
    static List<View> windows(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = new ArrayList<>();
        // Activities' own windows are in this list too, so only the overlay type counts as a
        // floating window.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                windows.add(view);
        return windows;
    }

    static void tap(MainActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.video_gallery_view);
        // This returns null until the grid is laid out, which is why callers first go through
        // gallery, which idles the main looper.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static String playing(View window) {
        return shadowOf((VideoView) window.findViewById(R.id.floating_video)).getVideoPath();
    }

    @Test
    public void withoutOverlayPermissionSettingsOpenAndReturnWithoutItToasts() throws Exception {
        video("a.mp4", 65000);
        MainActivity activity = gallery();
        tap(activity, 0);

        // With no overlay permission, tapping a video opens the system setting for this package
        // rather than a window.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
        // Cancelling the setting leaves permission off, so the expected outcome is a toast and no
        // window.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("Sorry cant play video without permission", ShadowToast.getTextOfLatestToast());
        assertTrue(windows(activity).isEmpty());
    }

    @Test
    public void tappedVideoPlaysInWindowWhoseControlsWork() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        video("a.mp4", 65000);
        video("b.mp4", 5000);
        MainActivity activity = gallery();
        tap(activity, 0);

        View window = windows(activity).get(0);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels - 40, window.getLayoutParams().width);
        // Compared with the gallery's own list because the scan's file order is not fixed, so item
        // 0 need not be a.mp4.
        assertEquals(activity.videos.get(0).path, playing(window));
        // Calling the completion listener directly ends item 0, so item 1 should play next.
        shadowOf((VideoView) window.findViewById(R.id.floating_video)).getOnCompletionListener().onCompletion(null);
        assertEquals(activity.videos.get(1).path, playing(window));

        // The gallery button leaves the window open, which the later close step relies on.
        window.findViewById(R.id.floating_gallery).performClick();
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("floating", gallery.getStringExtra("routing"));

        // After turning to landscape the width is checked against the new screen width, so the
        // window must be resized rather than kept at its portrait size.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels - 40, window.getLayoutParams().width);

        window.findViewById(R.id.floating_close).performClick();
        assertTrue(windows(activity).isEmpty());

        // With the window closed, a new tap builds a fresh one, so get(0) is that new window.
        tap(activity, 1);
        windows(activity).get(0).findViewById(R.id.floating_full_screen).performClick();
        Intent fullScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals(activity.videos.get(1).path, fullScreen.getStringExtra("FILE_PATH"));
        // Full screen closes the window after handing over the path.
        assertTrue(windows(activity).isEmpty());
    }
}
