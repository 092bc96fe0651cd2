/*
 * One grid entry: video path, thumbnail, formatted duration, "P" or "L" orientation flag and
 * display title, all set by the constructor.
 */
package com.garmerio.floatingVideoPlayer;

import android.graphics.Bitmap;

class RecyclerItem {
    Bitmap thumbnail;
    String path, length, orientation, title;

     RecyclerItem(String path, Bitmap thumbnail, String length, String orientation, String title) {
        this.path = path;
        this.length = length;
        this.orientation= orientation;
        this.thumbnail = thumbnail;
        this.title=title;
    }

}
