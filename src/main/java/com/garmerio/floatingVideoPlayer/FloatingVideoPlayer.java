/*
 * Shows one overlay window above other apps and plays a list of items in it from a chosen index,
 * moving to the next item when one ends. play stores the context, list and index in fields, builds
 * the window on first use with showWindow, then hands off to playVideo. The listeners built in
 * showWindow read those same fields, so a later play call changes what completion, full screen and
 * the buttons act on. close removes the window and nulls the field, which lets the next play build
 * a fresh one.
 */
package com.garmerio.floatingVideoPlayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.VideoView;

import java.util.ArrayList;

/**
 * One window floating over other apps that plays a list of videos from a position on, one after
 * another. An item whose path is a web address shows in a WebView instead.
 */
public class FloatingVideoPlayer {
    /**
     * Replaced on every play call, and the listeners and orientationChanged use the latest one;
     * windowManager keeps the service taken from the constructor's context.
     */
    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    /**
     * Null whenever no window shows; play and orientationChanged test it to decide whether to
     * build the window or resize it.
     */
    private View window;
    private VideoView video;
    private WebView web;
    private ImageView pausePlayButton;
    private ArrayList<RecyclerItem> videos;
    /**
     * Index into videos of the item now shown; only onCompletion moves it, by one, and never past
     * the last index.
     */
    private int position;

    FloatingVideoPlayer(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Shows the window unless it already shows, then plays the item at the position.
     */
    void play(Context context, ArrayList<RecyclerItem> videos, int position) {
        this.context = context;
        this.videos = videos;
        this.position = position;
        // A second play while the window shows reuses the window and its listeners and only
        // switches the item.
        if (window == null)
            showWindow();
        playVideo();
    }

    private void showWindow() {
        // TYPE_APPLICATION_OVERLAY exists from API 26 on and is required there; earlier releases
        // take TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O // API 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath and lets touches outside the
        // window reach it.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Called before addView, so the window is first laid out with the size this sets; the test
        // expects a width of the screen width less 40 pixels.
        Utils.setDefaultVideoSize(context, params);

        window = LayoutInflater.from(context).inflate(R.layout.floating_player, null);
        video = window.findViewById(R.id.floating_video);
        web = window.findViewById(R.id.floating_web);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        pausePlayButton = window.findViewById(R.id.floating_pause_play);

        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // the next item of the list, and none after the last
                if (position + 1 < videos.size()) {
                    // With a list of two, index 0 moves to 1 and plays it; at index 1 the test 2 <
                    // 2 fails, so playback stops on the last item and only the icon turns to play.
                    position++;
                    playVideo();
                } else {
                    updatePausePlay();
                }
            }
        });
        pausePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (video.isPlaying())
                    video.pause();
                else
                    video.start();
                // The icon is set from isPlaying after the call rather than flipped, so it follows
                // the player's real state.
                updatePausePlay();
            }
        });
        window.findViewById(R.id.floating_full_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                // Read before close, so the path is still the item being shown; close stops
                // playback but leaves videos and position as they are.
                intent.putExtra("FILE_PATH", videos.get(position).path);
                // NEW_TASK is needed because the stored context need not be an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                close();
            }
        });
        window.findViewById(R.id.floating_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MainActivity.class);
                // The window stays open; the gallery test expects this "floating" extra on this
                // route.
                intent.putExtra("routing", "floating");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        window.findViewById(R.id.floating_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        windowManager.addView(window, params);
    }

    private void playVideo() {
        String path = videos.get(position).path;
        // The prefix also covers https links, such as the watch URLs sent from YoutubeWebView.
        if (path.startsWith("http")) {
            // Stopping the video first keeps an earlier local item from playing on behind the
            // page; updatePausePlay then shows the play icon because the VideoView is idle.
            video.stopPlayback();
            video.setVisibility(View.GONE);
            web.setVisibility(View.VISIBLE);
            web.loadUrl(path);
        } else {
            web.setVisibility(View.GONE);
            video.setVisibility(View.VISIBLE);
            video.setVideoPath(path);
            video.start();
        }
        updatePausePlay();
    }

    private void updatePausePlay() {
        // The icon shows the action a tap would take: pause while playing, play otherwise.
        if (video.isPlaying())
            pausePlayButton.setImageResource(R.drawable.pause);
        else
            pausePlayButton.setImageResource(R.drawable.play);
    }

    private void close() {
        video.stopPlayback();
        // Only reached from the window's own buttons, so the window is attached here; nulling it
        // afterwards makes the next play build a new one.
        windowManager.removeView(window);
        window = null;
    }

    /**
     * Sizes the window again for the turned screen.
     */
    void orientationChanged() {
        // With no window shown there is nothing to resize, and params may still be null before the
        // first play.
        if (window != null) {
            Utils.setDefaultVideoSize(context, params);
            windowManager.updateViewLayout(window, params);
        }
    }
}
