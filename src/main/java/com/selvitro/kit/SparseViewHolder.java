/*
 * Row holder for list adapters. get inflates a new row when convertView is null; otherwise it
 * takes the holder stored in the row's tag and updates its position. Child views are looked up
 * once by id and cached in views. The fluent setters return the holder so that calls can chain.
 */
package com.selvitro.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;

public class SparseViewHolder {
    private Context context;

    private int position;

    private final SparseArray<View> views;

    private View itemView;

    private SparseViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.context = context;
        this.views = new SparseArray<>();
        this.position = position;
        this.itemView = XMLParseInstrumentation.inflate(LayoutInflater.from(parent.getContext()), layoutId, parent, false);
        // get recovers the holder from this tag, so every convertView passed to get must have been
        // created by this class.
        this.itemView.setTag(this);
    }

    public static SparseViewHolder get(View convertView, ViewGroup parent, int layoutId,
                                       int position) {
        if (convertView == null) {
            return new SparseViewHolder(parent.getContext(), parent, layoutId, position);
        }
        SparseViewHolder holder = (SparseViewHolder) convertView.getTag();
        holder.position = position;
        return holder;
    }

    public SparseViewHolder setText(int viewId, String value) {
        ((TextView) getView(viewId)).setText(value);
        return this;
    }

    public SparseViewHolder setImageUrl(int viewId, String url) {
        return this;
    }

    public SparseViewHolder setImageResource(int viewId, int resId) {
        ((ImageView) getView(viewId)).setImageResource(resId);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        // An id that is not found is cached as null, so each later call searches the row again.
        View view = this.views.get(viewId);
        if (view == null) {
            view = this.itemView.findViewById(viewId);
            this.views.put(viewId, view);
        }
        return (T) view;
    }

    public SparseViewHolder hideView(int viewId) {
        ((ImageView) getView(viewId)).setVisibility(View.GONE);
        return this;
    }

    public int getPosition() {
        return this.position;
    }

    public View getItemView() {
        return this.itemView;
    }

    public SparseViewHolder setImageBitmap(int viewId, Bitmap bitmap) {
        ((ImageView) getItemView().findViewById(viewId)).setImageBitmap(bitmap);
        return this;
    }

    public SparseViewHolder setBackgroundResource(int viewId, int resId) {
        ((ImageView) getView(viewId)).setBackgroundResource(resId);
        return this;
    }
}
