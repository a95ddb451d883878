/*
 * Draws a section title in the help list. A new view is inflated only when no recycled view is
 * passed in, and its text view is kept in a ViewHolder stored as the view's tag. It reports the
 * HEADER_ITEM ordinal as its view type.
 */
package com.symelio.mypill.help;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;
import com.bravomex.info.Section;

public class ListHeader implements ListItem {

    static class ViewHolder {
        public TextView text;
    }

    private Section section;

    public ListHeader(Section section) {
        this.section = section;
    }

    @Override
    public int getViewType() {
        return ListAdapter.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        // reuse views
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.help_header, parent, false);
            // configure view holder
            holder = new ViewHolder();
            holder.text = (TextView) rowView.findViewById(R.id.help_title);
            ThemeColor.setTextAttributes(holder.text, ThemeColorCategory.App, true);
            rowView.setTag(holder);
        } else {
            // A recycled view is assumed to be a header view, so its tag is this class's
            // ViewHolder; a row view passed here would fail the cast.
            holder = (ViewHolder) rowView.getTag();
        }

        int resId = section.getName();
        // Zero or negative ids skip setText, so a recycled view keeps the title it showed before.
        if (resId > 0) {
            holder.text.setText(resId);
        }

        return rowView;
    }
}
