/*
 * Rebuilds the gallery list from saved path strings off the main thread. Each path in the first
 * list goes through Utils.getVideoData, non-null results are kept in order, and a copy of the list
 * so far is published after each one. asyncResponse must be set before execute, since both
 * callbacks call it on the main thread.
 */
package com.garmerio.floatingVideoPlayer;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Reads the cached video paths again; a path that no longer loads is left out.
 */
public class LoadFileLocalAsync extends AsyncTask<ArrayList<String>, ArrayList<RecyclerItem>, ArrayList<RecyclerItem>> {
    AsyncResponse asyncResponse;

    @Override
    protected ArrayList<RecyclerItem> doInBackground(ArrayList<String>... pathLists) {
        ArrayList<RecyclerItem> videos = new ArrayList<>();
        for (String path : pathLists[0]) {
            if (isCancelled())
                break;
            RecyclerItem video = Utils.getVideoData(path);
            if (video != null) {
                videos.add(video);
                publishProgress(new ArrayList<>(videos));
            }
        }
        return videos;
    }

    @Override
    protected void onProgressUpdate(ArrayList<RecyclerItem>... batch) {
        asyncResponse.updateProgress(batch[0]);
    }

    @Override
    protected void onPostExecute(ArrayList<RecyclerItem> result) {
        asyncResponse.processFinish(result);
    }
}
