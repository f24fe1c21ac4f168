/*
 * Feeds a list view with exam names: each item is the name of a string resource, which getView
 * looks up and shows in a recycled examination_view row.
 */
package com.selvitro.kit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.mimero.smartkit.R;

import java.util.List;

public class ExamNameAdapter extends BaseAdapter {
    private Context context;
    private List<String> items;

    public ExamNameAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExamNameViewHolder holder;
        // Rows are inflated once and then recycled through the holder stored in the tag, so
        // findViewById runs only for new rows.
        if (convertView == null) {
            holder = new ExamNameViewHolder();
            convertView = XMLParseInstrumentation.inflate(context, R.layout.examination_view, null);

            holder.nameView = (TextView) convertView.findViewById(R.id.examination_name);

            convertView.setTag(holder);
        } else {
            holder = (ExamNameViewHolder) convertView.getTag();
        }

        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException, so every item must name an existing string.
        int textId = context.getResources().getIdentifier(items.get(position), "string", context.getPackageName());
        String text = context.getResources().getString(textId);
        holder.nameView.setText(text);

        return convertView;
    }

    public class ExamNameViewHolder {
        public TextView nameView;
    }
}
