/*
 * Builds and binds one list row for a post, reusing a recycled row through the ViewHolder kept as
 * the row's tag, and passes taps and touches on to a CellListener. A fresh row is inflated and its
 * child views are looked up once. Every call then rebinds text, picture, user name, like and
 * comment counts, time and platform logo from the current post. The unread flag is used up on the
 * first bind: that bind fades the background once, and later binds show the plain colour. onClick
 * tells a row tap from a like tap by the tag on the clicked view: the ViewHolder for the row, and
 * TAG_LIKE for the like image and count.
 */
package com.symelio.mypill.geetok.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.dao.ThemeColorCategory;
import com.symelio.mypill.geetok.dao.Post;
import com.symelio.mypill.geetok.dao.UserComment;
import com.symelio.mypill.geetok.dao.UserPost;
import com.symelio.mypill.geetok.feed.FeedProvider;
import com.symelio.mypill.logic.TimeLogic;
import com.facebook.widget.ProfilePictureView;

import java.util.List;

public class ListViewPost implements ListViewItem, View.OnClickListener, View.OnTouchListener {
    /**
     * Set as the tag on the like image and the like count, so onClick can tell them from the row,
     * whose tag is the ViewHolder.
     */
    private static final int TAG_LIKE = 1;

    private Post post;

    private FeedProvider.FeedView feedView;

    /**
     * Cleared by getView after its first bind, so the fade plays only once per item;
     * setUnreadIndication can turn it on again.
     */
    private boolean unreadIndication;

    /**
     * Picks the highlighted comment icon, but only when a comment count is shown.
     */
    private boolean newComments;

    /**
     * When true, UserPost items show their comment count; the flag is also passed to the text
     * preparation.
     */
    private boolean feedViewMode;

    private CellListener listener;

    public ListViewPost(Post post, FeedProvider.FeedView feedView, boolean feedViewMode, boolean newComments,
            boolean unreadIndication, CellListener listener) {
        this.listener = listener;
        this.post = post;
        this.feedView = feedView;
        this.feedViewMode = feedViewMode;
        this.newComments = newComments;
        this.unreadIndication = unreadIndication;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public void setUnreadIndication(boolean unreadIndication) {
        this.unreadIndication = unreadIndication;
    }

    @Override
    public int getViewType() {
        return ListViewAdapter.RowType.Post.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, Resources resources, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a newly inflated row gets child lookups, styling and tags; a recycled convertView
        // is expected to carry this class's ViewHolder as its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            holder.rowView = inflater.inflate(R.layout.geetok_post_row, parent, false);
            // onClick and onTouch read this tag to recognise a row and to get its holder.
            holder.rowView.setTag(holder);
            holder.rowView.setMinimumHeight(100);
            ((ViewGroup) holder.rowView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            holder.text = (TextView) holder.rowView.findViewById(R.id.post_text);
            ThemeColor.setTextAttributes(holder.text, ThemeColorCategory.App, false);

            holder.username = (TextView) holder.rowView.findViewById(R.id.username);
            ThemeColor.setTextAttributes(holder.username, ThemeColorCategory.App, false);

            holder.posttime = (TextView) holder.rowView.findViewById(R.id.post_time);

            holder.likeCount = (TextView) holder.rowView.findViewById(R.id.like_count);
            // Taps on the count go to onLikeClick through this tag.
            holder.likeCount.setTag(TAG_LIKE);

            holder.commentCount = (TextView) holder.rowView.findViewById(R.id.comments_count);

            holder.picture = (ProfilePictureView) holder.rowView.findViewById(R.id.selection_profile_pic);
            holder.picture.setCropped(true);
            holder.picture.setDrawingCacheEnabled(true);

            holder.osImage = (ImageView) holder.rowView.findViewById(R.id.os_image);

            holder.likeImage = (ImageView) holder.rowView.findViewById(R.id.like_image);
            holder.likeImage.setTag(TAG_LIKE);

            holder.commentImage = (ImageView) holder.rowView.findViewById(R.id.comments_image);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Example: an unread item is set to the unread colour, then faded over 4000 ms to the
        // normal background, and the flag is cleared. Scrolling back to the same item then sets
        // the normal colour straight away.
        if (unreadIndication) {
            holder.rowView.setBackgroundColor(resources.getColor(R.color.geetok_background_unread));
            startUnreadIndicationFade(holder.rowView, resources.getColor(R.color.geetok_background_unread),
                    resources.getColor(R.color.geetok_background));
            unreadIndication = false;
        } else {
            holder.rowView.setBackgroundColor(resources.getColor(R.color.geetok_background));
        }

        // TODO find a way to set these once for each view
        holder.rowView.setOnClickListener(this);
        // The listeners are set again on every bind because a recycled row may last have been
        // bound to another ListViewPost, and onClick reports this instance's post.
        holder.rowView.setOnTouchListener(this);
        holder.likeImage.setOnClickListener(this);
        holder.likeCount.setOnClickListener(this);

        holder.text.setText(TextUtils.prepareText(resources, post, holder.text,
                feedViewMode, FeedProvider.getSearchText()));

        // Both branches reassign the id, so a recycled row never keeps the previous post's
        // picture.
        if (post.facebookId != null && post.facebookId.length() > 0) {
            holder.picture.setProfileId(post.facebookId);
        } else {
            holder.picture.setProfileId("");
        }

        // A user name such as "anna" shows as "@anna"; a null or empty name clears the label.
        if (post.userName != null && post.userName.length() > 0) {
            holder.username.setText("@" + post.userName);
        } else {
            holder.username.setText("");
        }

        // With zero likes the count is INVISIBLE, which keeps its space, and the plain icon shows
        // even if the post is liked; the pressed icon needs a count above zero.
        if (post.likeCount > 0) {
            holder.likeCount.setText(String.valueOf(post.likeCount));
            holder.likeCount.setVisibility(View.VISIBLE);
            if (post.liked) {
                holder.likeImage.setImageResource(R.drawable.geetok_like_p);
            } else {
                holder.likeImage.setImageResource(R.drawable.geetok_like);
            }
        } else {
            holder.likeCount.setVisibility(View.INVISIBLE);
            holder.likeImage.setImageResource(R.drawable.geetok_like);
        }

        boolean commentsShown = false;
        // Example: in feed view mode a UserPost with 3 comments shows "3" and the icon. With no
        // comments, outside feed view mode, or for any other Post type, the icon and count are
        // both INVISIBLE.
        if (feedViewMode && post instanceof UserPost) {
            List<UserComment> comments = ((UserPost) post).comments;
            if (comments.size() > 0) {
                holder.commentCount.setText(String.valueOf(comments.size()));
                commentsShown = true;
            }
        }

        if (commentsShown) {
            holder.commentImage.setVisibility(View.VISIBLE);
            holder.commentCount.setVisibility(View.VISIBLE);

            if (newComments) {
                holder.commentImage.setImageResource(R.drawable.geetok_comments_p);
            } else {
                holder.commentImage.setImageResource(R.drawable.geetok_comments);
            }
        } else {
            holder.commentImage.setVisibility(View.INVISIBLE);
            holder.commentCount.setVisibility(View.INVISIBLE);
        }

        holder.posttime.setText(TimeLogic.getFriendlyTimeInterval(post.timestamp));

        // The holder is handed to onRowTouched, so it carries the key of the post it is now bound
        // to.
        holder.postKey = post.getKey();

        // An os of -1 hides the logo, 0 shows the Apple logo and 1 shows the Android logo, all at
        // half opacity.
        holder.osImage.setAlpha(0.5f);
        switch (post.os) {
        case -1:
            holder.osImage.setVisibility(View.GONE);
            break;
        case 0:
            holder.osImage.setImageResource(R.drawable.logo_apple);
            holder.osImage.setVisibility(View.VISIBLE);
            break;
        case 1:
            holder.osImage.setImageResource(R.drawable.logo_android);
            holder.osImage.setVisibility(View.VISIBLE);
            break;
        }

        return holder.rowView;
    }

    @Override
    public void onClick(View view) {
        // Only the row, the like image and the like count get this listener; the row's tag is the
        // holder and the other two carry TAG_LIKE.
        Object tag = view.getTag();
        if (tag instanceof ViewHolder) {
            listener.onRowClicked(view, feedView, post);
        } else if ((Integer) tag == TAG_LIKE) {
            listener.onLikeClick(view, feedView, post);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves the event unconsumed, so the row still gets its click and
        // long-press handling after the listener is told of the touch.
        ViewHolder holder = (ViewHolder) view.getTag();
        listener.onRowTouched(view, holder);
        return false;
    }

    private void startUnreadIndicationFade(View v, int unreadColor, int readColor) {
        // The animator calls setBackgroundColor on each frame with a colour interpolated channel
        // by channel by ArgbEvaluator.
        ObjectAnimator colorFade = ObjectAnimator.ofObject(v, "backgroundColor", new ArgbEvaluator(), unreadColor,
                readColor);
        colorFade.setDuration(4000);
        colorFade.start();
    }

    /**
     * Caches the child views of one inflated row so rebinding needs no lookups; postKey is
     * overwritten on every bind.
     */
    static class ViewHolder {
        public View rowView;

        public TextView text;
        public ProfilePictureView picture;
        public ImageView likeImage;
        public ImageView commentImage;
        public ImageView osImage;
        public TextView username;
        public TextView likeCount;
        public TextView commentCount;
        public TextView posttime;

        public String postKey;
    }

    /**
     * Implemented by the screen that owns the list; feedView and post are those of the item last
     * bound to the tapped row.
     */
    public interface CellListener {
        void onRowClicked(View view, FeedProvider.FeedView feedView, Post post);

        void onLikeClick(View view, FeedProvider.FeedView feedView, Post post);

        void onRowTouched(View view, ListViewPost.ViewHolder holder);
    }
}
