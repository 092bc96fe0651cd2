/*
 * Robolectric tests for the gallery activity, plus helpers shared with the other test classes.
 * video and decodes make a file readable as a video by registering its duration and size with the
 * shadow metadata retriever. routed and gallery open MainActivity as the floating window does.
 * finishLoading waits for whichever loader ran, then drains the main looper so its callbacks land.
 * The tests cover the intro and how-to screen, the folder scan and its cache, reloading, content
 * Uris and a denied storage permission.
 */
package com.garmerio.floatingVideoPlayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A file under external storage that the device's decoder reads as a video of that length. */
    static String video(String name, int millis) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Names with folders, such as Movies/trip/a.mp4, need their parent folders to exist before
        // the file can be created.
        file.getParentFile().mkdirs();
        // The file stays empty; the length and size the app reads come only from the metadata
        // registered below.
        file.createNewFile();
        decodes(file.getPath(), millis);
        return file.getPath();
    }

    /** The decoder reads that path or Uri as a 640 x 360 video of that length. */
    static void decodes(String source, int millis) {
        // Metadata is keyed by the exact string given, so a file path and a Uri string each need
        // their own call; the duration goes in as decimal milliseconds.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
    }

    /** MainActivity as the floating window's Gallery button starts it: no intro. */
    static MainActivity routed() {
        // The "floating" routing extra matches what the window's gallery button sends, and it
        // skips the intro.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("routing", "floating")).setup().get();
    }

    /** The gallery as a user reaches it from the floating window, with storage permission. */
    static MainActivity gallery() throws Exception {
        // Granted before the activity is built, so the activity can load at once instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = routed();
        finishLoading(activity);
        return activity;
    }

    static void finishLoading(MainActivity activity) throws Exception {
        (activity.loader != null ? activity.loader : activity.loaderLocal).get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    static List<String> durationsShown(MainActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.video_gallery_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            texts.add(((TextView) grid.getChildAt(i).findViewById(R.id.info_text)).getText().toString());
        // Sorted because the grid's child order follows the scan, whose order is not fixed.
        texts.sort(null);
        return texts;
    }

    static String cachedList() {
        // The preferences file and key the app keeps its path list under; null when nothing was
        // saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                .getString("video-list", null);
    }

    @Test
    public void coldStartShowsIntroThenGalleryAndHowToOnFirstLaunchOnly() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        View intro = first.findViewById(R.id.intro);
        // The intro is still up at 2999 ms and gone one millisecond later, which pins its delay at
        // 3000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(View.VISIBLE, intro.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.INVISIBLE, intro.getVisibility());
        assertEquals(HowTo.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // The second launch shares the same preferences within this test, so it neither shows the
        // intro after 3000 ms nor opens HowTo.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.INVISIBLE, second.findViewById(R.id.intro).getVisibility());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void routingSkipsIntroAndHowToButtonOpensItsText() {
        MainActivity activity = routed();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.intro).getVisibility());

        activity.findViewById(R.id.howto_button).performClick();
        Intent howTo = shadowOf(activity).getNextStartedActivity();
        assertEquals(HowTo.class.getName(), howTo.getComponent().getClassName());
        HowTo screen = Robolectric.buildActivity(HowTo.class, howTo).setup().get();
        // The how-to layout's first child is taken as the text view holding how_to_text.
        View text = ((android.view.ViewGroup) shadowOf(screen).getContentView()).getChildAt(0);
        assertEquals(screen.getString(R.string.how_to_text), ((TextView) text).getText().toString());
    }

    @Test
    public void scanFindsVideosInNestedFoldersShowsThemInGridAndCachesPaths() throws Exception {
        String nested = video("Movies/trip/a.mp4", 65000);
        // The upper-case extension checks that matching ignores case. 3725000 ms is 1 h 2 min 5 s
        // and shows as "01 : 02 : 05", while 65000 ms shows as "01 : 05".
        String top = video("b.MKV", 3725000);
        // This file has metadata but the wrong extension, so the scan must skip it; that is why
        // two videos are expected, not three.
        video("notes.txt", 1000);

        MainActivity activity = gallery();

        RecyclerView grid = activity.findViewById(R.id.video_gallery_view);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Sorted order puts "01 : 02 : 05" first, since its seventh character, 2, is below 5.
        assertEquals(List.of("01 : 02 : 05", "01 : 05"), durationsShown(activity));
        assertTrue(cachedList().contains(nested) && cachedList().contains(top));
        assertEquals(2, activity.videos.size());
    }

    @Test
    public void nextStartReloadsCacheWithoutScanAndReloadScansAgain() throws Exception {
        String kept = video("a.mp4", 65000);
        // A cached JSON array of two paths: one real file, and one with neither file nor metadata,
        // which should be dropped on load.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putString("video-list", "[\"" + kept + "\",\"/gone/b.mp4\"]").commit();

        MainActivity activity = gallery();
        // A null scan loader shows the cache was used instead of a folder walk.
        assertNull(activity.loader);
        assertEquals(List.of("01 : 05"), durationsShown(activity));

        // Added after the first load, so only a fresh scan can show its 5000 ms as "00 : 05"; the
        // missing path stays out.
        video("new/c.webm", 5000);
        activity.findViewById(R.id.reload_button).performClick();
        finishLoading(activity);
        assertEquals(List.of("00 : 05", "01 : 05"), durationsShown(activity));
    }

    @Test
    public void contentUriVideoIsStoredUnderItsMediaStoreId() {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "a.mp4");
        // Robolectric's content resolver returns a Uri for the new row, and the metadata is then
        // keyed by that Uri's string.
        Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        decodes(uri.toString(), 65000);

        // For a content Uri, the returned item's path is the Uri string itself.
        assertEquals(uri.toString(), Utils.getVideoData(context, uri).path);
    }

    @Test
    public void deniedStoragePermissionToastsAndDoesNotScan() {
        MainActivity activity = routed();
        // With no permission granted beforehand, the activity asks for read external storage
        // first.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered by calling the result callback directly with the activity's own
        // request code.
        activity.onRequestPermissionsResult(MainActivity.PERMISSION_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertNull(activity.loader);
    }
}
