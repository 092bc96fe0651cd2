/*
 * Main screen of the app: after a 3000 ms intro, or at once when a "routing" extra is present, it
 * starts ads and builds a three-column video grid. The grid is filled either from a path list
 * cached in shared preferences or from a scan of external storage, which starts only once
 * read-storage permission is held. Both loaders are given this activity as their asyncResponse,
 * and its processFinish and updateProgress replace the contents of the one videos list the adapter
 * shares, so the grid redraws without a new adapter. Tapping a cell hands the list and position to
 * the floating player once overlay permission is granted.
 */
package com.garmerio.floatingVideoPlayer;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements VideoRecyclerView.ItemClickListener, AsyncResponse {
    static int PICKVIDEO_RESULT_CODE = 23;
    /**
     * Request code sent with the overlay settings screen and matched in onActivityResult.
     */
    static int OVERLAY_PERMISSION_REQ_CODE = 2123;
    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    public static final int PERMISSION_EXTERNAL_STORAGE = 1111;
    LoadFilesAsync loader;
    TextView progressText;
    ProgressBar progressBar;
    /**
     * Created while the activity is built on the main thread, so runnables posted here run on the
     * UI thread, where views may be changed.
     */
    private Handler mHandler = new Handler();
    /**
     * Count from the latest updateProgress call, read later by mUpdateResults when the handler
     * runs it.
     */
    private static int progressCount;

    /**
     * The list the adapter holds; it is assigned only in initializeContent and afterwards refilled
     * in place, so the adapter keeps seeing the same object.
     */
    ArrayList<RecyclerItem> videos;
    VideoRecyclerView adapter;
    FloatingVideoPlayer floatingPlayer;
    LoadFileLocalAsync loaderLocal;

    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            TextView progt = findViewById(R.id.recycler_progressText);
            progt.setText("Loaded " + progressCount + " files");
        }
    };

    /**
     * Returns true only when read access is already granted; otherwise it opens the system prompt
     * and returns false, and the answer arrives in onRequestPermissionsResult, which calls
     * loadVideoList again.
     */
    public boolean requestForPermission() {
        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_EXTERNAL_STORAGE);
        else
            return true;
        return false;
    }

    private boolean hasPermission(String permission) {
        return (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Without the "routing" extra the intro stays up for 3000 ms and hideIntro then builds the
        // content; with it the intro is hidden and the content built at once.
        if (getIntent().getStringExtra("routing") == null) {
            findViewById(R.id.intro).postDelayed(hideIntro, 3000);
        } else {
            findViewById(R.id.intro).setVisibility(View.INVISIBLE);
            initializeContent();
        }
        progressBar = findViewById(R.id.recycler_progressBar);
        progressText = findViewById(R.id.recycler_progressText);

        // One floating player for this activity, reused for every tap and told about switches to
        // landscape.
        floatingPlayer = new FloatingVideoPlayer(this);

        findViewById(R.id.youtube_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), YoutubeWebView.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.howto_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHowTo();
            }
        });
        findViewById(R.id.reload_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadVideoList();
            }
        });
    }

    /**
     * Order matters: the list must exist before initializeRecyclerView gives it to the adapter,
     * and the adapter must exist before any loader result arrives. A full storage scan runs only
     * when no cached list was found.
     */
    private void initializeContent() {
        startAds();

        videos = new ArrayList<>();
        initializeRecyclerView();
        if (!retriveFileList())
            loadVideoList();
    }

    /**
     * Does nothing until permission is held; the scan starts at the external storage root, and the
     * reload button can run it again.
     */
    private void loadVideoList() {
        if (requestForPermission() == true) {
            loader = new LoadFilesAsync();
            loader.asyncResponse = this;
            loader.execute(Environment.getExternalStorageDirectory());
        }
    }

    public void openHowTo() {
        Intent intent = new Intent(this.getBaseContext(), HowTo.class);
        startActivity(intent);
    }

    /**
     * The position comes from the adapter, so it indexes the same videos list. Without overlay
     * permission the settings page opens and nothing plays; the user must tap again afterwards.
     */
    @Override
    public void onItemClick(View view, int position) {
        Log.i("TAG", "You clicked number " + videos.get(position).path + ", which is at cell position " + position);
        if (checkPermissionOverlay()) {
            floatingPlayer.play(this, videos, position);
        }
    }

    // Video collection recycler view
    public void initializeRecyclerView() {
        // set up the RecyclerView
        RecyclerView recyclerView = findViewById(R.id.video_gallery_view);
        // Three equal columns of thumbnails.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        adapter = new VideoRecyclerView(this, videos);
        adapter.setClickListener(this);
        // Ids come from getItemId, which hashes each item's path, so two items with the same path
        // share an id.
        adapter.setHasStableIds(true);

        recyclerView.setHasFixedSize(true);
        // Keeps up to 30 off-screen cells so scrolling back to them needs no rebinding.
        recyclerView.setItemViewCacheSize(30);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Final result of a loader: the list contents are swapped, the grid refreshed and the paths
     * stored, so the next launch can skip the full scan.
     */
    @Override
    public void processFinish(ArrayList<RecyclerItem> v) {
        // Removing the list from itself empties it while keeping the object the adapter holds.
        videos.removeAll(videos);
        videos.addAll(v);
        adapter.notifyDataSetChanged();  // cache recycler items
        cacheFileList();
    }

    /**
     * Returns null until setNotFirstAnymore has stored "Y", so null means this is the first
     * launch.
     */
    public String isItFirstTime() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        return prefs.getString("notfirst", null);
    }

    public void setNotFirstAnymore() {
        SharedPreferences.Editor prefs = getApplicationContext().getSharedPreferences(
                "MyPref", MODE_PRIVATE).edit();
        prefs.putString("notfirst", "Y");
        // commit writes synchronously, so the flag is saved before openHowTo starts the next
        // screen.
        prefs.commit();
    }

    /**
     * Stores only the paths, as a JSON string array under "video-list"; thumbnails and other
     * metadata are not kept.
     */
    private void cacheFileList() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        ArrayList<String> videosPaths = new ArrayList<>();
        Gson gson = new Gson();
        for (RecyclerItem v : videos) {
            videosPaths.add(v.path);
        }
        String json = gson.toJson(videosPaths);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("video-list", json);
        editor.commit();

    }

    /**
     * Returns true when a cached path list exists and a LoadFileLocalAsync has been started with
     * it; false sends the caller to a full scan.
     */
    private boolean retriveFileList() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        Gson gson = new Gson();
        String videoPaths = prefs.getString("video-list", null);
        if (videoPaths != null) {
            // The TypeToken subclass carries the generic type, so Gson builds an ArrayList of
            // String rather than a raw list.
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            ArrayList<String> videoList = gson.fromJson(videoPaths, type);
            loaderLocal = new LoadFileLocalAsync();
            loaderLocal.asyncResponse = this;
            loaderLocal.execute(videoList);
            return true;
        }
        return false;
    }

    /**
     * Progress callback: it refills the list like processFinish but does not cache it, hides the
     * spinner and its text, and posts the count text update through the handler.
     */
    @Override
    public void updateProgress(ArrayList<RecyclerItem> v) {
        progressCount = v.size();
        videos.removeAll(videos);
        videos.addAll(v);
        progressBar.setVisibility(View.INVISIBLE);
        progressText.setVisibility(View.INVISIBLE);
        mHandler.post(mUpdateResults);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns whether overlays may be drawn; when they may not, it opens this package's overlay
     * settings page, and the user's return arrives in onActivityResult.
     */
    public boolean checkPermissionOverlay() {
        if (Settings.canDrawOverlays(this) == false) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request is handled: a grant starts the scan that was held back, while a
        // denial or a cancelled prompt (empty arrays) shows the denial toast.
        switch (requestCode) {
            case PERMISSION_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    loadVideoList();

                } else {

                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }


    /**
     * The user comes back from overlay settings here; only a refusal is reported, and no video
     * starts by itself afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(MainActivity.this, "Sorry cant play video without permission", Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Initializes the ads SDK and sends a new request to each of the two banner views in the
     * layout.
     */
    private void startAds() {
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this);
        AdView adViewTop, adViewMiddle;
        adViewTop = findViewById(R.id.adViewTop);
        adViewMiddle = findViewById(R.id.adViewMiddle);
        /* Load the ads! */
        AdRequest adRequestTop, adRequestMiddle;
        adRequestTop = new AdRequest.Builder().build();
        adRequestMiddle = new AdRequest.Builder().build();
        adViewTop.loadAd(adRequestTop);
        adViewMiddle.loadAd(adRequestMiddle);
    }

    /**
     * Acts only while the intro is still visible: it hides the intro and builds the content, and
     * on the first launch alone it stores the flag before opening the how-to screen.
     */
    private Runnable hideIntro = new Runnable() {

        @Override
        public void run() {
            if (findViewById(R.id.intro) != null)
                if (findViewById(R.id.intro).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.intro).setVisibility(View.INVISIBLE);
                    initializeContent();
                    // on first launch mark it as seen and show HowTo
                    if (isItFirstTime() == null) {
                        setNotFirstAnymore();
                        openHowTo();
                    }
                }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a switch to landscape is passed to the floating player; portrait and other values
        // do nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // code for Landscape mode
                floatingPlayer.orientationChanged();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                // code for portrait mode
                break;
            default:
                break;
        }
    }


    /**
     * Cancels any loader still running, passing true so its thread may be interrupted, before the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {

        if (loader != null) {
            loader.cancel(true);
        }
        if (loaderLocal != null)
            loaderLocal.cancel(true);

        super.onDestroy();
    }
}
