/*
 * Robolectric test for the full-screen player. A FILE_PATH extra becomes a file Uri for the
 * VideoView. The test then walks through preparing, hiding and showing the controls, pause and
 * play, seeking, the gallery button, a new intent and picture-in-picture.
 */
package com.garmerio.floatingVideoPlayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    static Intent play(String path) {
        return new Intent().putExtra("FILE_PATH", path);
    }

    @Test
    public void playsFileWithControlsSeekBackNewFileAndPictureInPicture() {
        ActivityController<VideoPlayerActivity> controller =
                Robolectric.buildActivity(VideoPlayerActivity.class, play("/sdcard/a.mp4")).setup();
        VideoPlayerActivity activity = controller.get();
        VideoView video = activity.findViewById(R.id.playerView);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals("file:///sdcard/a.mp4", shadowVideo.getVideoURIString());

        shadowVideo.setDuration(65000);
        // The shadow never prepares on its own, so the duration is set and the prepared listener
        // called by hand; the seek bar's max and the "01 : 05" label both come from that 65000 ms.
        shadowVideo.getOnPreparedListener().onPrepared(null);
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        assertEquals(65000, seekBar.getMax());
        assertEquals("01 : 05", ((TextView) activity.findViewById(R.id.duration)).getText().toString());

        View controls = activity.findViewById(R.id.control_layer);
        // The controls hide three seconds after start, and a tap on the video brings them back.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, controls.getVisibility());
        video.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, controls.getVisibility());

        ImageView pausePlay = activity.findViewById(R.id.pause_play);
        boolean wasPlaying = video.isPlaying();
        pausePlay.performClick();
        // Each press flips the playing state, and the icon then shows the action the next press
        // would take.
        assertEquals(!wasPlaying, video.isPlaying());
        assertEquals(video.isPlaying() ? R.drawable.pause : R.drawable.play,
                shadowOf(pausePlay.getDrawable()).getCreatedFromResId());
        pausePlay.performClick();
        assertEquals(wasPlaying, video.isPlaying());

        // One key press moves the bar one step forward, and the player must seek to the same
        // millisecond the bar shows.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(seekBar.getProgress(), video.getCurrentPosition());
        assertTrue(video.getCurrentPosition() > 0);

        activity.findViewById(R.id.back_to_main_gallery).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Stopping and restarting with a new FILE_PATH must load the new file into the same
        // VideoView.
        controller.pause().stop().newIntent(play("/sdcard/b.mp4")).restart().resume();
        assertEquals("file:///sdcard/b.mp4", shadowVideo.getVideoURIString());

        activity.onBackPressed();
        // Back enters picture-in-picture instead of leaving.
        assertTrue(activity.isInPictureInPictureMode());
        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        // Leaving picture-in-picture while the activity is still started keeps it; after stop, the
        // same change finishes it.
        assertFalse(activity.isFinishing());
        controller.pause().stop();
        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        assertTrue(activity.isFinishing());
    }
}
