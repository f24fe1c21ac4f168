/*
 * RecyclerView adapter showing SampleRecord thumbnails, each with a select mark and a frame.
 * Binding sets the image, picks the mark icon from selected and the frame color from active, and
 * hides the mark for MODE_BACK_FAT records. Tapping the image reports its position to the
 * listener. Tapping the mark flips selected, reports the new value and rebinds that row. The
 * adapter works on the caller's list directly, and selectItem leaves exactly one record active.
 */
package com.selvitro.kit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilio.sdk.agent.engine.external.MethodInfo;
import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.mimero.smartkit.R;
import com.mimero.smartkit.open.SmartSetting;

import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ItemViewHolder> {
    private List<SampleRecord> items;

    private ItemListener listener;

    public ThumbnailAdapter(List<SampleRecord> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = XMLParseInstrumentation.inflate(parent.getContext(), R.layout.list_item, null);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        SampleRecord item = items.get(position);
        holder.image.setImageBitmap(item.thumbnail);
        // The listeners capture the bound position. Every rebind replaces them, so after a notify
        // call they carry the row's current position.
        holder.image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MethodInfo.onClickEventEnter(view, ThumbnailAdapter.class);
                if (listener != null) {
                    listener.onItemClick(position);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                MethodInfo.onClickEventEnd();
            }
        });
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MethodInfo.onClickEventEnter(view, ThumbnailAdapter.class);
                // The record is read again at click time, not taken from the one captured at bind.
                SampleRecord item = items.get(position);
                item.selected = !item.selected;
                if (listener != null) {
                    listener.onItemChecked(position, item.selected);
                }
                // Rebinding the row is what updates the mark icon after selected flips.
                notifyItemChanged(position);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                MethodInfo.onClickEventEnd();
            }
        });
        if (item.mode == SmartSetting.MODE_BACK_FAT) {
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        if (item.active) {
            holder.root.setBackgroundResource(R.drawable.shape_frame_green);
        } else {
            holder.root.setBackgroundResource(R.drawable.shape_frame_gray);
        }
        if (item.selected) {
            holder.checkBox.setImageResource(R.drawable.ic_baseline_check_circle_24);
        } else {
            holder.checkBox.setImageResource(R.drawable.shape_circle);
        }
    }

    public void selectItem(int pos) {
        // Only the upper bound is checked: pos 5 with 5 items returns with nothing changed.
        if (pos > items.size() - 1) {
            return;
        }
        // Every record is deactivated first, so only the chosen one stays active.
        for (SampleRecord item : items) {
            item.active = false;
        }
        items.get(pos).active = true;
        notifyDataSetChanged();
    }

    public void clearItems() {
        // This empties the list that was passed to the constructor, because the adapter holds that
        // list itself and not a copy.
        items.clear();
        notifyDataSetChanged();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView checkBox;
        public View root;

        public ImageView image;

        public ItemViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            image = itemView.findViewById(R.id.list_item_us_image);
            checkBox = itemView.findViewById(R.id.list_item_select);
        }
    }

    public interface ItemListener {
        void onItemChecked(int pos, boolean checked);

        void onItemClick(int pos);
    }
}
