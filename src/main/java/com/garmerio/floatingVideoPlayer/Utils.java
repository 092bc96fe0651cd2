/*
 * Static helpers for the video gallery and player. getVideoData, in a file-path form and a
 * content-Uri form, opens a video with MediaMetadataRetriever and turns its duration, a frame, its
 * size and its name into a RecyclerItem, returning null when any step fails. getAsTime formats
 * millisecond durations for those items and for the player's time labels. The other helpers make
 * thumbnails, take the last path segment, drain a stream into bytes and size overlay layout params
 * from the screen width.
 */
package com.garmerio.floatingVideoPlayer;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Utils {
    /**
     * Milliseconds per second, used by getAsTime.
     */
    static int seconds=1000;
     /**
      * Uses the smallest thumbnail kind; the result may be null when no frame can be made.
      */
     static Bitmap getThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
    }
     /**
      * Returns the text after the last slash, so "/sdcard/Movies/clip.mp4" gives "clip.mp4"; a
      * string with no slash comes back whole.
      */
     static String getFileNameFromUrl(String url) {
        String[] pathSegments = url.split("/");

        return pathSegments[pathSegments.length - 1];
    }
     /**
      * Any exception, such as parseInt failing on a missing duration, is caught and gives null;
      * finally releases the retriever on every path.
      */
     static RecyclerItem getVideoData(String file) {
        String time, title, paths, ratio;
        Bitmap thumb;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            System.out.println("file path :" + file);

            retriever.setDataSource(file);
            int length = (Integer.parseInt(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));

            time = getAsTime(length);
            thumb = retriever.getFrameAtTime(); // extract a video frame, this can be slow

            title = getFileNameFromUrl(file);
            paths = file;
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int heightI = Integer.parseInt(height);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int widthI = Integer.parseInt(width);
            // Height at least equal to width counts as portrait: 1080 wide by 1920 high and a
            // square 720 by 720 both give "P", while 1920 by 1080 gives "L".
            if (heightI > widthI || (heightI == widthI)) {
                ratio = "P"; // Portrait
            } else {
                ratio = "L"; // Landscape
            }
            return new RecyclerItem(paths, thumb, time, ratio, title);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // release declares IOException, so it needs its own catch inside finally.
                retriever.release();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Copies the stream in 1024-byte chunks until read returns -1; an IOException gives null, and
     * the stream stays open for the caller to close.
     */
    public static byte[] toByteArray(InputStream in) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;

        // read bytes from the input stream and store them in buffer
        try {
            while ((len = in.read(buffer)) != -1) {
                // write bytes from the buffer into output stream
                os.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return os.toByteArray();
    }

    static void setDefaultVideoSize(Context context, WindowManager.LayoutParams lp) {
        Resources mResources = context.getResources();
        DisplayMetrics mDisplayMetrics = mResources.getDisplayMetrics();

        // Screen width minus 40 px, with a height of half that plus 50: a 1080 px wide screen
        // gives 1040 by 570.
        lp.width = mDisplayMetrics.widthPixels - 40;
        lp.height = lp.width / 2 + 50;
    }

    static void setIconsSize(Context context, WindowManager.LayoutParams lp) {
        Resources mResources = context.getResources();
        DisplayMetrics mDisplayMetrics = mResources.getDisplayMetrics();

        // icons take one fifth of the screen width
        lp.width = mDisplayMetrics.widthPixels / 5;
        // Square icons: a 1080 px wide screen gives 216 by 216.
        lp.height = lp.width;
    }

    /**
     * Content Uri variant. The stored path joins the MediaStore external video Uri with the
     * item's id, not the Uri passed in.
     */
    static RecyclerItem getVideoData(Context context, Uri file) {
        String time, title, paths, ratio;
        Bitmap thumb;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // base URI used to build the MediaStore path of the video
        Uri mediaUriMediaStore = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try {
            System.out.println("file path :" + file.getPath());

            // The Uri form needs a Context so the retriever can resolve the content Uri.
            retriever.setDataSource(context, file);
            int length = (Integer.parseInt(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));

            time = getAsTime(length);
            thumb = retriever.getFrameAtTime(); // extract a video frame, this can be slow

            String[] mediaProjection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns._ID};
            // The display name gives the title with its extension, and the _ID column builds the
            // stored path.
            Cursor cur = context.getContentResolver().query(file, mediaProjection, null, null, null);
            int column_index = cur.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            cur.getColumnIndex(MediaStore.MediaColumns.DATA);
            cur.moveToFirst();
            title = cur.getString(column_index); // title with ext
            paths = mediaUriMediaStore + "/" + cur.getLong(cur.getColumnIndex(MediaStore.MediaColumns._ID));
            cur.close();

            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int heightI = Integer.parseInt(height);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int widthI = Integer.parseInt(width);
            if (heightI > widthI || (heightI == widthI)) {
                ratio = "P"; // Portrait
            } else {
                ratio = "L"; // Landscape
            }
            // skip videos without duration
            if (time.equals("00 : 00")) {
                // A duration under one second formats as "00 : 00", as does an exact multiple of
                // 24 hours, so such videos are left out of the gallery.
                return null;
            } else {
                return new RecyclerItem(paths, thumb, time, ratio, title);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Splits milliseconds by integer division: 3725000 gives "01 : 02 : 05" and 65000 gives "01 :
     * 05"; hours wrap at 24, so 25 hours shows as 01.
     */
    static String getAsTime(int millis) {
        long second = (millis / seconds) % 60;
        long minute = (millis / (seconds * 60)) % 60;
        long hour = (millis / (seconds * 60 * 60)) % 24;

        // The hour field appears only when it is nonzero after the wrap.
        if (hour > 0)
            return String.format("%02d : %02d : %02d", hour, minute, second);
        else
            return String.format("%02d : %02d", minute, second);
    }
}
