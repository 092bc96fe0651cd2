/*
 * Full-screen player for one local file: the path from the intent becomes a file Uri that plays in
 * a VideoView, with a seek bar, elapsed and total time, and a control layer shown and hidden by
 * runnables posted to views. Once the video is prepared, a 100 ms tick keeps the seek bar and
 * elapsed time current, and doPauseResume toggles playback and restarts that tick. A new intent
 * replaces the playing file in the same instance. onStart and onStop track stopping, which decides
 * whether leaving picture-in-picture finishes the activity.
 */
package com.garmerio.floatingVideoPlayer;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Plays the file named by the "FILE_PATH" extra. Leaving the screen or pressing back requests
 * picture-in-picture instead of closing; below API 26, back closes it.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    VideoView video;
    ImageView backButton, pausePlayButton;
    RelativeLayout controlLayer;
    TextView currentRunTimeView, durationView;
    /**
     * Used only as the 800:580 aspect ratio for picture-in-picture.
     */
    int width = 800;
    int height = 580;
    /**
     * Set when stopped and cleared when started again, so leaving picture-in-picture after a
     * stop finishes the activity.
     */
    boolean onStopCalled = false;
    private SeekBar seekBar;
    /**
     * Milliseconds per second for the control-hide delays: 10 s after a tap, 3 s after pausing.
     */
    int seconds = 1000;

    /**
     * Both visibility runnables check for a null layer and for its current state, so posting them
     * repeatedly changes nothing extra.
     */
    private Runnable hideActions = new Runnable() {
        @Override
        public void run() {
            if (controlLayer != null) {
                if (controlLayer.getVisibility() == View.VISIBLE) {
                    controlLayer.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    private Runnable displayActions = new Runnable() {
        @Override
        public void run() {
            if (controlLayer != null) {
                if (controlLayer.getVisibility() == View.INVISIBLE) {
                    controlLayer.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Reschedules every 100 ms and only while playing; doPauseResume and onPrepared restart it.
     */
    private Runnable onEveryTick = new Runnable() {

        @Override
        public void run() {
            // The seek bar's maximum is the duration, so the position in milliseconds maps
            // straight onto it.
            if (seekBar != null) {
                seekBar.setProgress(video.getCurrentPosition());
                currentRunTimeView.setText(Utils.getAsTime(video
                        .getCurrentPosition()));
            }
            if (video.isPlaying()) {
                seekBar.postDelayed(onEveryTick, 100);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        pausePlayButton = findViewById(R.id.pause_play);
        backButton = findViewById(R.id.back_to_main_gallery);
        video = findViewById(R.id.playerView);
        seekBar = findViewById(R.id.seek_bar);
        controlLayer = findViewById(R.id.control_layer);
        currentRunTimeView = findViewById(R.id.current_run_time);
        durationView = findViewById(R.id.duration);

        // A tap shows the controls at once and schedules them to hide after 10 s.
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlLayer.postDelayed(displayActions, 0);
                controlLayer.postDelayed(hideActions, seconds * 10);
                System.out.println(" layout clicked ");
            }
        });
        pausePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPauseResume();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the tick's own setProgress calls also reach this listener
                // and would otherwise seek the video every 100 ms.
                if (fromUser) {
                    video.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        findViewById(R.id.back_to_main_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                startActivity(intent);
            }
        });
        // The "FILE_PATH" extra must be present; a null path makes new File throw.
        File file = new File(getIntent().getStringExtra("FILE_PATH"));
        playVideo(file);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that created
        // the activity.
        setIntent(intent);
        File file = new File(intent.getStringExtra("FILE_PATH"));
        playVideo(file);
    }

    /**
     * @param file start play in video view
     */
    void playVideo(File file) {
        // Uri.fromFile builds a file Uri, so the extra must be a filesystem path.
        Uri uri = Uri.fromFile(file);

        if (video != null) {
            // Stops any earlier file before the new Uri is set, which matters when onNewIntent
            // reuses the view.
            video.stopPlayback();
        }
        video.setVideoURI(uri);
        video.start();

        MediaController mediaController = new MediaController(this);
        mediaController.setMediaPlayer(video);

        video.requestFocus();
        //when the video file ready for playback.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Runs once the file is ready: the duration sets the seek bar range and total time,
            // the tick starts, and doPauseResume starts or pauses according to isPlaying at that
            // moment.
            public void onPrepared(MediaPlayer mp) {
                seekBar.setMax(video.getDuration());
                seekBar.postDelayed(onEveryTick, 100);
                durationView.setText(Utils.getAsTime(
                        video.getDuration()));
                // toggle play/pause state
                doPauseResume();
            }
        });
    }

    /**
     * Pausing shows the controls and hides them after 3 s; resuming hides them at once and posts
     * the tick again, because the tick stopped rescheduling itself while paused. The button icon
     * is updated last, from the new state.
     */
    private void doPauseResume() {
        if (video == null) {
            return;
        }
        if (video.isPlaying()) {
            video.pause();
            controlLayer.postDelayed(displayActions, 0);
            controlLayer.postDelayed(hideActions, seconds * 3);
        } else {

            video.start();
            controlLayer.postDelayed(hideActions, 0);
            seekBar.postDelayed(onEveryTick, 100);
        }
        updatePausePlay();
    }

    /**
     * Sets the icon from the actual playing state, so it matches whichever path changed playback.
     */
    public void updatePausePlay() {
        if (pausePlayButton != null) {
            if (video != null) {
                if (video.isPlaying())
                    pausePlayButton.setImageResource(R.drawable.pause);
                else
                    pausePlayButton.setImageResource(R.drawable.play);
            }
        }
    }

    void gotoPipMode() {
        // Below API 26 nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // API 26
        {
            // 800 by 580 gives a landscape window about 1.38 times as wide as it is high.
            Rational aspectRatio = new Rational(width, height);
            PictureInPictureParams.Builder params = new PictureInPictureParams.Builder();
            params.setAspectRatio(aspectRatio);
            enterPictureInPictureMode(params.build());
        }
    }

    /**
     * From API 26 on, back never closes the player; it only enters picture-in-picture. Below that,
     * super finishes the activity and gotoPipMode does nothing.
     */
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            super.onBackPressed();
        gotoPipMode();
    }

    /**
     * Called when the user leaves the screen, for example with Home, so the player moves into
     * picture-in-picture.
     */
    @Override
    public void onUserLeaveHint() {
        gotoPipMode();
    }

    @Override
    public void onStart() {
        super.onStart();
        onStopCalled = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        onStopCalled = true;
    }

    /**
     * Entering the window hides the controls; leaving shows them again, and if a stop came first
     * the activity finishes instead of staying open.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        if (isInPictureInPictureMode) {
            controlLayer.postDelayed(hideActions, 0);
        } else {
            controlLayer.postDelayed(displayActions, 0);
            if (onStopCalled) {
                finish();
            }
        }
    }

}
