/*
 * Browses the YouTube mobile site and sends each watch link to the floating player instead of
 * opening it in the page. The WebViewClient routes every navigation through launchVideoPlayer and
 * calls setNightMode after each page finishes. The floating player is built once here and reused
 * for every link.
 */
package com.garmerio.floatingVideoPlayer;

import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * YouTube's mobile site in a WebView; a tapped video link plays in the floating window.
 */
public class YoutubeWebView extends AppCompatActivity implements VideoLauncher {
    WebView webView;
    FloatingVideoPlayer floatingPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_web_view);
        floatingPlayer = new FloatingVideoPlayer(this);
        webView = findViewById(R.id.youtube_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return launchVideoPlayer(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setNightMode(view);
            }
        });
        webView.loadUrl("https://m.youtube.com");
    }

    /**
     * True when a video link went to the floating window; false lets the WebView load the URL.
     */
    @Override
    public boolean launchVideoPlayer(String url) {
        // Without overlay permission the link is not taken over, so the page opens in this WebView
        // instead.
        if (url.contains("/watch") && Settings.canDrawOverlays(this)) {
            ArrayList<RecyclerItem> videos = new ArrayList<>();
            // Only the path and display name are set; because the path is a web URL, playVideo
            // loads it in the window's WebView.
            videos.add(new RecyclerItem(url, null, null, null, Utils.getFileNameFromUrl(url)));
            floatingPlayer.play(this, videos, 0);
            return true;
        }
        return false;
    }

    @Override
    public void setNightMode(WebView webView) {
        // Inverting the page and then rotating hue by 180 degrees darkens it while keeping colors
        // near their original hues.
        webView.evaluateJavascript("document.documentElement.style.filter='invert(1) hue-rotate(180deg)';", null);
    }
}
