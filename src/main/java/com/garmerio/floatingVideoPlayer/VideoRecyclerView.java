package com.garmerio.floatingVideoPlayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Holds the caller's list itself, so the owner must notify the adapter after changing it.
 */
public class VideoRecyclerView extends RecyclerView.Adapter<VideoRecyclerView.ViewHolder> {

    private ArrayList<RecyclerItem> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    VideoRecyclerView(Context context, ArrayList<RecyclerItem> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.video_recycler_view, parent, false);
        // Clips each cell's content to its background outline.
        view.setClipToOutline(true);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.videoThumbnail.setImageBitmap(mData.get(position).thumbnail);
        holder.myTextView.setText(mData.get(position).length);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView;
        ImageView videoThumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(R.id.info_text);
            videoThumbnail = itemView.findViewById(R.id.video_thumbnail);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // convenience method for getting data at click position
    String getItem(int id) {
        // Returns the path, not the item.
        return mData.get(id).path;
    }

    @Override
    public long getItemId(int position) {
        // The path's String hash code, widened to long; equal paths give equal ids.
        return mData.get(position).path.hashCode();
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        // Null disables click handling; taps are then ignored.
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
