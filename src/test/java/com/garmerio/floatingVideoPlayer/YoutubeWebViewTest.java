/*
 * Robolectric test that the gallery's YouTube button opens YoutubeWebView on the mobile site, that
 * the night-mode script runs after a page loads, and that only watch links open the floating
 * window. The WebViewClient callbacks are called directly on the shadow's client.
 */
package com.garmerio.floatingVideoPlayer;

import static com.garmerio.floatingVideoPlayer.FloatingVideoPlayerTest.windows;
import static com.garmerio.floatingVideoPlayer.MainActivityTest.routed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class YoutubeWebViewTest {

    @Test
    public void youtubeButtonOpensSiteInNightModeAndWatchLinkFloats() {
        // Overlay permission is on, so only the kind of link decides whether a window opens.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = routed();
        main.findViewById(R.id.youtube_button).performClick();
        YoutubeWebView activity = Robolectric.buildActivity(YoutubeWebView.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        WebView webView = activity.findViewById(R.id.youtube_web_view);
        ShadowWebView shadowWeb = shadowOf(webView);
        assertEquals("https://m.youtube.com", shadowWeb.getLastLoadedUrl());
        shadowWeb.getWebViewClient().onPageFinished(webView, "https://m.youtube.com/");
        // Only the invert part of the script is checked.
        assertTrue(shadowWeb.getLastEvaluatedJavascript().contains("invert"));

        // Returning false lets the WebView load the feed page itself, and no window appears.
        assertFalse(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView, "https://m.youtube.com/feed/trending"));
        assertTrue(windows(activity).isEmpty());
        String watch = "https://m.youtube.com/watch?v=abc";
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(webView, watch));
        View window = windows(activity).get(0);
        // A web URL goes to the window's WebView, and the VideoView is hidden.
        assertEquals(watch, shadowOf((WebView) window.findViewById(R.id.floating_web)).getLastLoadedUrl());
        assertEquals(View.GONE, window.findViewById(R.id.floating_video).getVisibility());
    }
}
