/*
 * Two methods: one takes a URL and returns a boolean, the other takes a WebView.
 */
package com.garmerio.floatingVideoPlayer;

import android.webkit.WebView;

public interface VideoLauncher {
     boolean launchVideoPlayer(String url);
     void setNightMode(WebView webView);

}
