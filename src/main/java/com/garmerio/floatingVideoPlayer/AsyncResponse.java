package com.garmerio.floatingVideoPlayer;

import java.util.ArrayList;

/**
 * Loader callbacks, on the main thread: the list found so far, then the whole list.
 */
public interface AsyncResponse {
    void processFinish(ArrayList<RecyclerItem> videos);

    void updateProgress(ArrayList<RecyclerItem> videos);
}
