package com.tellevik.upbc.cashier.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.tellevik.upbc.cashier.R;
import com.tellevik.upbc.cashier.pay.model.PayType;

/**
 * List item view
 *
 */
public class ListItemView<T extends PayType> extends RelativeLayout {

    /** Item data */
    private T item;
    /** Icon view */
    private ImageView iconView;
    /** Name view */
    private TextView nameView;
    /** Tag view for special attention */
    private TextView tagView;
    /** Selection view */
    private ImageView selectedView;

    /**
     * item must be non-null, because bindData dereferences it right away.
     */
    public ListItemView(Context context, T item) {
        super(context);

        // Assign item
        this.item = item;

        // Inflate list item layout xml
        LayoutInflater inflater = LayoutInflater.from(context);
        if (!(inflater instanceof LayoutInflater)) {
            inflater.inflate(R.layout.tellevik_layout_list_item, this, true);
        } else {
            XMLParseInstrumentation.inflate(inflater, R.layout.tellevik_layout_list_item, this, true);
        }

        // Find views and bind data
        iconView = (ImageView) findViewById(R.id.tellevik_li_iv_icon);
        nameView = (TextView) findViewById(R.id.tellevik_li_tv_name);
        tagView = (TextView) findViewById(R.id.tellevik_li_tv_tag);
        selectedView = (ImageView) findViewById(R.id.tellevik_li_iv_selected);
        bindData();
    }

    /**
     * Settings the data to the views
     */
    private void bindData() {
        // Icon and name are read once here, so later changes to item do not show.
        iconView.setImageResource(item.getIconResId());
        nameView.setText(item.getName());
    }

    /**
     * Sets tag
     *
     * @param tagString Tag string
     */
    public void setTag(String tagString) {
        // Any call shows the tag, even with an empty string, and nothing here hides it again. This
        // overload is chosen only for a String-typed argument; an Object argument calls
        // View.setTag instead.
        tagView.setVisibility(View.VISIBLE);
        tagView.setText(tagString);
    }

    /**
     * Update the selection state according to item
     *
     * @param selectedItem currently selected item
     */
    public void updateSelection(PayType selectedItem) {
        // Matching relies on PayType.equals. A null selectedItem shows the unselected icon,
        // following the equals contract.
        if (item.equals(selectedItem)) {
            selectedView.setImageResource(R.mipmap.tellevik_base_selected);
        } else {
            selectedView.setImageResource(R.mipmap.tellevik_base_unselected);
        }
    }
}
