/*
 * Builds the compose row shown under a post's comments, with a text field, a send button, a
 * profile picture and a coming-soon label. A CellListener supplies the initial text, hint and
 * minimum length, and receives send clicks, focus changes and text edits. Views are found once per
 * inflated row and kept in a ViewHolder stored as the row's tag, so recycled rows skip the
 * lookups. The send button is enabled and coloured by comparing the trimmed text length with the
 * listener's minimum. It is checked on every bind and after every edit.
 */
package com.symelio.mypill.geetok.ui;

import static com.symelio.mypill.dao.ThemeColorCategory.App;

import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.geetok.ui.ListViewAdapter.RowType;
import com.symelio.mypill.utils.Utils;
import com.facebook.widget.ProfilePictureView;

public class ListViewNewPost implements ListViewItem, OnClickListener {

    /**
     * Caches the child views of one inflated row. It is stored as the tag of both the row and the
     * send button so click handlers can reach the text field.
     */
    static class ViewHolder {
        public EditText editText;
        public TextView sendButton;
        public View rowView;
        public ProfilePictureView picture;
        public TextView comingSoon;
    }

    public static interface CellListener {
        void onSend(EditText editText, View sendButton);

        void onEditFocusChanged(EditText editText);

        void onEditTextChanged(EditText editText);

        String getEditTextInitialValue();

        int getEditTextPlaceholder();

        int getEditTextMinLength();
    }

    private CellListener listener;
    /**
     * An empty or null id clears the profile picture.
     */
    private String facebookId;

    public ListViewNewPost(String facebookId, CellListener listener) {
        this.listener = listener;
        this.facebookId = facebookId;
    }

    @Override
    public int getViewType() {
        return RowType.NewPost.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, Resources resources, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            holder.rowView = inflater.inflate(R.layout.geetok_newpost_row, parent, false);
            holder.rowView.setTag(holder);
            holder.rowView.setMinimumHeight(100);

            holder.editText = (EditText) holder.rowView.findViewById(R.id.new_post_text);
            // The initial text is set only when the row is inflated, so a recycled row keeps what
            // the user typed.
            holder.editText.setText(listener.getEditTextInitialValue());
            holder.editText.setOnFocusChangeListener(new TextFocusListener());
            // Added once per row view, so a rebound row doesn't stack watchers.
            holder.editText.addTextChangedListener(new PostTextWatcher(holder));
            ThemeColor.setTextAttributes(holder.editText, App, false);

            holder.sendButton = (TextView) holder.rowView.findViewById(R.id.send_button);
            holder.sendButton.setClickable(true);
            holder.sendButton.setTag(holder);
            ThemeColor.setTextAttributes(holder.sendButton, App, true);

            holder.picture = ((ProfilePictureView) holder.rowView.findViewById(R.id.selection_profile_pic));
            holder.picture.setCropped(true);
            holder.picture.setDrawingCacheEnabled(true);

            holder.comingSoon = (TextView) holder.rowView.findViewById(R.id.coming_soon_label);
            holder.comingSoon.setAlpha(0.6f);
            ThemeColor.setTextAttributes(holder.comingSoon, App, true);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // These steps run on every bind. A recycled row gets this item's hint, click handler,
        // button state and picture.
        holder.editText.setHint(listener.getEditTextPlaceholder());
        holder.sendButton.setOnClickListener(this);
        updateSendButtonColor(holder);
        if (facebookId != null && facebookId.length() > 0)
            holder.picture.setProfileId(facebookId);
        else
            holder.picture.setProfileId("");
        return holder.rowView;
    }

    @Override
    public void onClick(View view) {
        Log.v(Utils.getGTLogTag(this), "Send button clicked");
        ViewHolder holder = (ViewHolder) view.getTag();
        listener.onSend(holder.editText, holder.sendButton);
    }

    private class TextFocusListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // The listener gets the field when it gains focus and null when it loses focus.
            EditText text = hasFocus ? (EditText) view : null;
            listener.onEditFocusChanged(text);
        }
    }

    private void updateSendButtonColor(ViewHolder holder) {
        String text = holder.editText.getText().toString().trim();
        // The length is measured after trimming. With a minimum of 3, "  ab " trims to "ab", which
        // has length 2, so the button is grey and disabled.
        boolean disabled = text.length() < listener.getEditTextMinLength();
        ThemeColor sendButtonColor = disabled ? ThemeColor.TEXT_COLOR_DGRAY : ThemeColor.NORMAL;
        holder.sendButton.setTextColor(sendButtonColor.getColor(App, 0xff));
        holder.sendButton.setEnabled(disabled ? false : true);
    }

    /**
     * Keeps its row's holder so each edit re-checks the send button and forwards the field to the
     * listener.
     */
    private class PostTextWatcher implements TextWatcher {

        private ViewHolder holder;

        private PostTextWatcher(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            Log.v(Utils.getGTLogTag(this), "Text changed, updating send button color");
            updateSendButtonColor(holder);
            listener.onEditTextChanged(holder.editText);
        }

    }

}
