/*
 * Contract for one row in ListViewAdapter, giving a RowType ordinal and building or rebinding its
 * view.
 */
package com.symelio.mypill.geetok.ui;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface ListViewItem {
    int getViewType();

    View getView(LayoutInflater inflater, Resources resources, View convertView, ViewGroup parent);
}
