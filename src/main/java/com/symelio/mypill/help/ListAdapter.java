/*
 * Builds one flat item list from a DataProvider: for each section in order its header item, then
 * one row item per row. View creation and view type are left to the items themselves, and the
 * adapter only reports the type count from RowType so ListView keeps separate recycle pools.
 */
package com.symelio.mypill.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bravomex.info.DataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Help list built from the filtered data: each section's header followed by its rows. Each item
 * makes its own view; headers and rows are recycled separately through their view types.
 */
public class ListAdapter extends ArrayAdapter<ListItem> {

    /**
     * ListView expects every getItemViewType result to lie from zero to one below
     * getViewTypeCount, here 0 or 1.
     */
    public enum RowType {
        HEADER_ITEM, LIST_ITEM
    }

    private LayoutInflater inflater;

    public static ListAdapter createAdapter(Context context, DataProvider dataProvider) {
        List<ListItem> items = new ArrayList<ListItem>();

        // Two sections with 3 and 0 rows give 5 items: header, three rows, header.
        for (int section = 0; section < dataProvider.getSectionCount(); section++) {
            items.add(new ListHeader(dataProvider.getSection(section)));
            for (int row = 0; row < dataProvider.getRowCount(section); row++) {
                items.add(new ListRow(dataProvider.getRow(section, row)));
            }
        }

        return new ListAdapter(context, items);
    }

    private ListAdapter(Context context, List<ListItem> items) {
        // No layout resource is given, since getView is overridden and ArrayAdapter never inflates
        // one.
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The convertView passed in comes from the pool of this position's view type, so an item
        // only gets back a view of its own kind.
        return getItem(position).getView(inflater, convertView, parent);
    }
}
