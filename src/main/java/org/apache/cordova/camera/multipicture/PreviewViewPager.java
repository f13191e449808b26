/*
 * Supplies full-screen, zoomable pages for a ViewPager, one page per image file path. Each page is
 * a layout inflated by name, and its ZoomageView shows the file. The inflated view itself is
 * returned as the page key, which isViewFromObject and destroyItem rely on. After any add or
 * remove, notifyDataSetChanged together with POSITION_NONE makes the pager rebuild every page, so
 * no page keeps showing an image whose index has shifted.
 */
package org.apache.cordova.camera.multipicture;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.viewpager.widget.PagerAdapter;

import com.jsibbold.zoomage.ZoomageView;

public class PreviewViewPager extends PagerAdapter {
    Context context;
    LayoutInflater mLayoutInflater;
    List<String> images;
    private final String TAG = "PreviewViewPager";

    public PreviewViewPager(Context context, List<String> images) {
        this.context = context;
        this.images = images;

        // A null list becomes an empty one so getCount and addImage work; a non-null list is kept
        // as given and changed in place by this adapter.
        if(this.images == null)
            this.images = new ArrayList<>();

        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addImage(String image) {
        Log.i(TAG, "Add image called");
        images.add(image);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return  images.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE: always recreate pages after a data change
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so an identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(getResId("layout", "preview_fullscreen"), container, false);

        ZoomageView imageView = itemView.findViewById(getResId("id", "imageViewMain"));
        imageView.setImageURI(Uri.fromFile(new File(images.get(position))));
        // The pager expects instantiateItem to attach the page to the container itself.
        container.addView(itemView);

        return itemView;
    }

    public void removeImage() {
        Log.i(TAG, "Remove image called");
        if (getCount() > 0) {
            // Drops the last path; an empty list is left alone.
            images.remove(getCount()-1);
            this.notifyDataSetChanged();
        }
    }

    public void removeImage(int position) {
        Log.i(TAG, "Remove image called at pos "+position);

        if (position < getCount()) {
            images.remove(position);
            this.notifyDataSetChanged();
        } else {
            Log.e(TAG, "Out of bound : "+position);
        }
    }

    private int getResId(String type, String resourceName) {
        return context.getResources()
                .getIdentifier(resourceName, type, context.getPackageName());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of the preview_fullscreen layout to be a LinearLayout; any
        // other root type would throw here.
        container.removeView((LinearLayout) object);
    }
}
