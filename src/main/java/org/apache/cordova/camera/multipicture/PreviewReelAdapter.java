/*
 * Feeds a horizontal reel of thumbnail images into a RecyclerView from a list of local file paths.
 * The list is shared with the caller and changed in place by addImage and both removeImage
 * overloads. Each of these sends the matching insert or remove notification, so the view updates
 * just that row. Layout, view id and string resources are looked up by name at runtime through
 * getResId, and row taps go to an optional ItemClickListener.
 */
package org.apache.cordova.camera.multipicture;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

public class PreviewReelAdapter extends RecyclerView.Adapter<PreviewReelAdapter.ViewHolder> {
    /**
     * File system paths of the thumbnails. The constructor stores the caller's list reference, so
     * changes made here are visible to the caller and the other way round.
     */
    private List<String> thumbnails;
    private LayoutInflater mInflater;
    /**
     * Null until setClickListener is called; taps are ignored while it is null.
     */
    private PreviewReelAdapter.ItemClickListener mClickListener;
    private Context context;

    // data is passed into the constructor
    public PreviewReelAdapter(Context context, List<String> thumbnails) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.thumbnails = thumbnails;
    }

    // inflates the row layout from xml when needed
    @Override
    public PreviewReelAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Because the lookup is by name, the row layout must be named recyclerview_item in the
        // host app's package; getIdentifier yields 0 if it is missing.
        View view = mInflater.inflate(getResId("layout", "recyclerview_item"), parent, false);
        return new PreviewReelAdapter.ViewHolder(view);
    }

    public void addImage(String image) {
        thumbnails.add(image);
        // The new path is appended, so its position is the last index, size minus one.
        notifyItemInserted(thumbnails.size() - 1);
    }

    public void removeImage(int position) {
        Log.i("PreviewReel", "Remove image called at position "+position);
        // Positions at or beyond the current count are only logged and leave the list untouched.
        if(position < getItemCount()) {
            thumbnails.remove(position);
            notifyItemRemoved(position);
        }
        else {
            Log.e("PreviewReel", "Out of bound : "+position);
        }


    }

    public void removeImage() {
        Log.i("PreviewReel", "Remove image called");
        if(getItemCount() > 0) {
            thumbnails.remove(getItemCount()-1);
            // This runs after the removal, so getItemCount() now equals the removed index: with 4
            // items, index 3 is removed, the count drops to 3 and position 3 is notified.
            notifyItemRemoved(getItemCount());
        }
    }

    // binds the thumbnail to the ImageView in each row
    @Override
    public void onBindViewHolder(PreviewReelAdapter.ViewHolder holder, int position) {
        ImageView previewImage = holder.previewImage;

        previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        previewImage.setImageURI(Uri.fromFile(new File(thumbnails.get(position))));

        // The string's {NUMBER} placeholder gets the 1-based position, so the row at position 0 is
        // described as number 1.
        previewImage.setContentDescription(
                context.getString(getResId("string", "ofsc_camera_unselected")).replace("{NUMBER}", String.valueOf(position+1))
        );
    }

    /**
     * Resolves a resource id by name and type in the app's own package, so this class needs no
     * generated R references; returns 0 when no such resource exists.
     */
    private int getResId(String type, String resourceName) {
        return context.getResources()
                .getIdentifier(resourceName, type, context.getPackageName());
    }

    // convenience method for getting data at click position
    public String getItem(int id) {
        return thumbnails.get(id);
    }


    // total number of rows
    @Override
    public int getItemCount() {
        return thumbnails.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView previewImage;

        /**
         * As an inner class, the holder uses the adapter's getResId to find the image view and
         * registers itself as the whole row's click handler.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(getResId("id", "previewImage"));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while a change is pending, so the
            // listener may receive -1.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callback for clicks on a row
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
