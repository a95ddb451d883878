/*
 * Contract for help list entries: a view-type number and a view built or recycled from convertView
 * with the given inflater.
 */
package com.symelio.mypill.help;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface ListItem {
    public int getViewType();

    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent);
}
