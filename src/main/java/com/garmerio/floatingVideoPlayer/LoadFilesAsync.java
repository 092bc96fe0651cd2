package com.garmerio.floatingVideoPlayer;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Walks the folder tree from the given root and reads every video file found there.
 */
public class LoadFilesAsync extends AsyncTask<File, ArrayList<RecyclerItem>, ArrayList<RecyclerItem>> {
    AsyncResponse asyncResponse;
    private ArrayList<RecyclerItem> videos = new ArrayList<>();

    @Override
    protected ArrayList<RecyclerItem> doInBackground(File... roots) {
        findVideos(roots[0]);
        return videos;
    }

    private void findVideos(File folder) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (isCancelled())
                return;
            if (file.isDirectory()) {
                findVideos(file);
            } else if (file.getName().toLowerCase().matches(".*\\.(mp4|3gp|mkv|webm)")) {
                RecyclerItem video = Utils.getVideoData(file.getPath());
                if (video != null) {
                    videos.add(video);
                    // a copy, so the list keeps growing here while the gallery shows this batch
                    publishProgress(new ArrayList<>(videos));
                }
            }
        }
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
