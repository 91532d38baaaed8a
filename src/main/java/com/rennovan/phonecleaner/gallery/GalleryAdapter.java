/*
 * Supplies a slider with one page per GalleryItem: an image loaded by Glide from the item's title
 * string, the title as text, and a check icon plus mask that mirror the item's checked flag. A tap
 * on a page flips that flag in place, redraws the page's check views and then tells the optional
 * listener. The list is kept by reference, so getItems returns the same objects whose flags taps
 * change, and setItems swaps in a new list and asks the slider to redraw every page.
 */
package com.rennovan.phonecleaner.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rennovan.phonecleaner.R;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.List;

public class GalleryAdapter extends SliderViewAdapter<GalleryAdapter.GalleryViewHolder> {
    private List<GalleryItem> items;
    private Context context;
    private OnItemCheckListener listener;

    public GalleryAdapter(Context context, List<GalleryItem> items) {
        this.items = items;
        this.context = context;
    }


    /**
     * The flag is flipped first, so the views and the listener both see the new state; for
     * example, an unchecked item becomes checked, shows ic_checked with a visible mask, and the
     * listener gets (pos, true).
     */
    private void toggleItem(int pos, GalleryViewHolder holder, View v) {
        items.get(pos).checked  = !items.get(pos).checked;
        if (items.get(pos).checked) {
            holder.checkBox.setImageResource(R.drawable.ic_checked);
            holder.selectedMask.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setImageResource(R.drawable.ic_unchecked);
            holder.selectedMask.setVisibility(View.INVISIBLE);
        }

        // The listener is null until setListener is called; in that case only the page's views
        // change.
        if (listener != null) {
            listener.onItemChecked(pos, items.get(pos).checked);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final GalleryViewHolder holder, final int position) {
        // The title string itself is the Glide model, so it must be something Glide can load, such
        // as a file path.
        Glide.with(context).load(items.get(position).title)
                .placeholder(R.drawable.ic_file)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the loaded drawable into the view as
                        // usual.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Shows the same file icon used as the placeholder; returning false keeps
                        // Glide's own failure handling as well.
                        holder.icon.setImageResource(R.drawable.ic_file);
                        return false;
                    }
                })
                .into(holder.icon);
        holder.title.setText(items.get(position).title);

        // Draws the stored flag the same way toggleItem does, so a freshly bound page matches its
        // item.
        if (items.get(position).checked) {
            holder.checkBox.setImageResource(R.drawable.ic_checked);
            holder.selectedMask.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setImageResource(R.drawable.ic_unchecked);
            holder.selectedMask.setVisibility(View.INVISIBLE);
        }

        // The lambda captures the position passed to this bind, so a tap toggles that index in
        // whatever list the adapter holds at that moment.
        holder.itemView.setOnClickListener(v -> toggleItem(position, holder, v));
    }

    @Override
    @NonNull
    public GalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        return new GalleryViewHolder(LayoutInflater.from(context).inflate(R.layout.row_gallery, parent, false));
    }

    public void setItems (List<GalleryItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<GalleryItem> getItems() {
        return items;
    }

    /**
     * Reads the flag straight from the list; a position outside 0 to getCount()-1 makes List.get
     * throw IndexOutOfBoundsException.
     */
    public boolean isChecked(int pos) {
        return  items.get(pos).checked;
    }

    @Override
    public int getCount() {
        return items.size();
    }


    static class GalleryViewHolder extends SliderViewAdapter.ViewHolder {
        TextView title;
        AppCompatImageView icon;
        AppCompatImageView checkBox;
        View selectedMask;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_gallery_item);
            icon = itemView.findViewById(R.id.img_gallery_item);
            checkBox = itemView.findViewById(R.id.img_gallery_checkbox);
            selectedMask = itemView.findViewById(R.id.selected_mask);
        }
    }


    /**
     * checked is package-private and mutable; taps on the slider change it in place.
     */
    public static class GalleryItem {
        String title;
        boolean checked;

        public GalleryItem(String title, boolean checked) {
            this.title = title;
            this.checked = checked;
        }
    }

    public void setListener(OnItemCheckListener listener) {
        this.listener = listener;
    }

    public interface OnItemCheckListener {
        void onItemChecked(int pos, boolean status);
    }
}
