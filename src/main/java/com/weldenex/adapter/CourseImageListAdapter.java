/*
 * Shows a fixed series of six tutorial images, loaded from drawable resources with Glide, with no
 * click handling. The mode given at construction picks the layouts: mode 0 uses one layout for
 * every image, any other value alternates two layouts by position.
 */
package com.weldenex.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.maintenancemaster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * vnc 课程列表适配器
 */
public class CourseImageListAdapter extends RecyclerView.Adapter<CourseImageListAdapter.ImageViewHolder> {
    static class ImageViewHolder extends RecyclerView.ViewHolder
    {
        ImageView image;

        public ImageViewHolder(View itemView) {
            super(itemView);
            image=(ImageView)itemView.findViewById(R.id.vnc_course_image);
        }
    }

    private final List<Integer> images=new ArrayList<>();
    private int mode;
    /**
     * The order added here is the order shown, from position 0 to 5.
     */
    public CourseImageListAdapter(int mode){
        this.mode = mode;
        images.add(R.drawable.single_click);
        images.add(R.drawable.double_click);
        images.add(R.drawable.right_key_menu);
        images.add(R.drawable.drag);
        images.add(R.drawable.mouse_roller);
        images.add(R.drawable.screen_scale);
    }

    @Override
    public int getItemViewType(int position) {
        // Mode 0 always gives type 1; otherwise even positions such as 0, 2 and 4 get type 2 and
        // odd ones type 3.
        if (mode == 0) {
            return 1;
        } else {
            if (position%2 == 0) {
                return 2;
            } else {
                return 3;
            }
        }
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
        ImageViewHolder holder = null;
        // The switch covers the three types getItemViewType can return, so holder is set on every
        // path.
        switch (viewType) {
            case 1:
                holder = new ImageViewHolder(LayoutInflater.from(parentViewGroup.getContext())
                        .inflate(R.layout.adapter_course_image_list, parentViewGroup, false));
                break;
            case 2:
                holder = new ImageViewHolder(LayoutInflater.from(parentViewGroup.getContext())
                        .inflate(R.layout.adapter_course_image_list2, parentViewGroup, false));
                break;
            case 3:
                holder = new ImageViewHolder(LayoutInflater.from(parentViewGroup.getContext())
                        .inflate(R.layout.adapter_course_image_list3, parentViewGroup, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(CourseImageListAdapter.ImageViewHolder holder, int position) {
        // Glide loads the resource id into the image; DiskCacheStrategy.RESULT keeps the
        // transformed image in the disk cache.
        Glide.with(holder.itemView.getContext())
                .load(images.get(position)).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
