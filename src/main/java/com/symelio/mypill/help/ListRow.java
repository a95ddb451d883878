/*
 * Draws one clickable help entry for a Row. On each bind the row is stored in the view's
 * ViewHolder tag, which is how HelpActivity's click handler finds the row to call onClick on.
 * Views are inflated only when no recycled view is given.
 */
package com.symelio.mypill.help;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;
import com.bravomex.info.Row;

public class ListRow implements ListItem {

    static class ViewHolder {
        public Row row;
        public TextView text;
        public ImageView image;
    }

    public Row row;

    public ListRow(Row row) {
        this.row = row;
    }

    @Override
    public int getViewType() {
        return ListAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        // reuse views
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.help_row, parent, false);
            // configure view holder
            holder = new ViewHolder();
            holder.text = (TextView) rowView.findViewById(R.id.help_label);
            ThemeColor.setTextAttributes(holder.text, ThemeColorCategory.App, false);
            holder.image = (ImageView) rowView.findViewById(R.id.help_icon);

            rowView.setTag(holder);

            // setMinimumHeight takes pixels; it is set once at inflation and recycled views keep
            // it.
            rowView.setMinimumHeight(100);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Set on every bind, not only on inflation, because a recycled view may have shown another
        // row; without this a click would run the earlier row's action.
        holder.row = row;

        int resId = row.getName();
        // A zero id skips setText, so a recycled view keeps its previous label.
        if (resId != 0) {
            holder.text.setText(resId);
        }

        // INVISIBLE hides the icon but keeps its space in the layout.
        holder.image.setVisibility(View.INVISIBLE);

        return rowView;
    }
}
