/*
 * Turns a query result into a list of row items for a ListView, with rows that draw themselves. It
 * works either as a feed of posts or as one post followed by its comments and a trailing compose
 * row. Comments that are reported, or written by ignored users, get no row. Both sets are read
 * from local settings on each build or merge. The synchronized mutators edit the row list in place
 * and then notify the list view. mergePost relies on the first row being the post itself, as the
 * detail build lays it out.
 */
package com.symelio.mypill.geetok.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.geetok.dao.Post;
import com.symelio.mypill.geetok.dao.UserComment;
import com.symelio.mypill.geetok.dao.UserPost;
import com.symelio.mypill.geetok.feed.FeedProvider.FeedView;
import com.symelio.mypill.geetok.feed.QueryResult;
import com.symelio.mypill.geetok.ui.ListViewPost.CellListener;
import com.symelio.mypill.settings.LocalVariable;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListViewAdapter extends BaseAdapter {

    /**
     * Ordinals of these values are the view type numbers that rows return, and their count is the
     * view type count.
     */
    public static enum RowType {
        Post, NewPost
    }

    private final LayoutInflater inflater;
    private final Context context;
    private final Resources resources;
    private LinkedList<ListViewItem> data;
    private FeedView feedView;
    private CellListener postListener;

    /**
     * There are three layouts. A null query gives only a compose row. A null postId gives one row
     * per visible post. Otherwise the result is the post with that id, its visible comments, and
     * then a compose row, or no rows at all if the post is not in the query.
     */
    public static ListViewAdapter createAdapter(LayoutInflater inflater, Context context, FeedView feedView,
            QueryResult query, String postId, String facebookId, int currentReadComments, CellListener postListener,
            ListViewNewPost.CellListener newPostListener) {
        LinkedList<ListViewItem> rows = new LinkedList<ListViewItem>();

        Set<String> ignoredUsers = LocalVariableSettings.getStringSet(LocalVariable.GeetokIgnored, context);
        Set<String> reportedPosts = LocalVariableSettings.getStringSet(LocalVariable.GeetokReported, context);

        if (query != null) {
            if (postId == null) {
                // Stored comment counts per post id, cast unchecked to Integer values. A post is
                // flagged when its stored count differs from its current comment count. For
                // example, 3 stored against 5 now gives true, and a post with no stored count
                // gives false.
                Map<String, Integer> commentsCount = (Map<String, Integer>) LocalVariableSettings.getStringMap(
                        LocalVariable.GeetokComments, context);
                for (UserPost post : query.getPosts()) {
                    if (!reportedPosts.contains(post.id) && !ignoredUsers.contains(post.userId)) {
                        Integer count = commentsCount.get(post.id);
                        boolean commentsChanged = (count != null && count != post.comments.size());
                        rows.add(new ListViewPost(post, feedView, true, commentsChanged, false, postListener));
                    }
                }
            } else {
                UserPost post = query.getPost(postId);
                if (post != null) {
                    rows.add(new ListViewPost(post, feedView, false, false, false, postListener));
                    // The index counts hidden comments too. With currentReadComments 2 and
                    // comments a, b, c where b is reported, a (index 0) is built with the flag
                    // false and c (index 2) with it true.
                    int commentIndex = 0;
                    for (UserComment comment : post.comments) {
                        if (!reportedPosts.contains(comment.id) && !ignoredUsers.contains(comment.userId))
                            rows.add(new ListViewPost(comment, feedView, false, false, commentIndex >= currentReadComments,
                                    postListener));
                        commentIndex++;
                    }
                    rows.add(new ListViewNewPost(facebookId, newPostListener));
                }
            }
        } else {
            rows.add(new ListViewNewPost(facebookId, newPostListener));
        }

        return new ListViewAdapter(inflater, context, rows, feedView, postListener);
    }

    private ListViewAdapter(LayoutInflater inflater, Context context, LinkedList<ListViewItem> rowData,
            FeedView feedView, CellListener postListener) {
        this.inflater = inflater;
        this.data = rowData;
        this.context = context;
        this.resources = context.getResources();
        this.postListener = postListener;
        this.feedView = feedView;
    }

    public synchronized void addNewPost(Post post) {
        // Assumes at least one row. A trailing compose row is taken out and put back after the new
        // post, so the input row stays last.
        ListViewItem addNewItem = data.getLast();
        if (addNewItem != null && addNewItem instanceof ListViewNewPost)
            data.removeLast();

        // Clear unread marks of comments that were previously added
        clearUnreadIndication();

        data.add(new ListViewPost(post, feedView, false, false, false, postListener));
        if (addNewItem != null && addNewItem instanceof ListViewNewPost)
            data.add(addNewItem);

        notifyDataSetChanged();
    }

    public synchronized void mergePost(UserPost post) {
        if (data.size() > 0) {
            // Assumes row 0 is the post row from a detail build, which is replaced with the fresh
            // post.
            ListViewPost rootItem = (ListViewPost) data.get(0);
            rootItem.setPost(post);

            // Comments reported or by ignored users have no row, as in createAdapter, so they are
            // left out of the matching and not appended.
            Set<String> ignoredUsers = LocalVariableSettings.getStringSet(LocalVariable.GeetokIgnored, context);
            Set<String> reportedPosts = LocalVariableSettings.getStringSet(LocalVariable.GeetokReported, context);
            List<UserComment> comments = new LinkedList<UserComment>();
            for (UserComment comment : post.comments) {
                if (!reportedPosts.contains(comment.id) && !ignoredUsers.contains(comment.userId))
                    comments.add(comment);
            }

            // Existing comment rows are matched to the filtered comments in order, by id. For
            // example, rows [post, A, B, C, compose] with comments [A, C, D] update A and C, mark
            // B for deletion, and then insert D before the compose row, flagged true. The compose
            // row is skipped because it is not a ListViewPost.
            int updatedCommentIndex = 0;
            List<Integer> commentsToDelete = new LinkedList<Integer>();
            for (int i = 1; i < data.size(); i++) {
                ListViewItem item = data.get(i);
                if (item instanceof ListViewPost) {
                    ListViewPost postItem = (ListViewPost) item;
                    UserComment updatedComment = null;
                    if (updatedCommentIndex < comments.size())
                        updatedComment = comments.get(updatedCommentIndex);
                    if (updatedComment != null && postItem.getPost().id.equals(updatedComment.id)) {
                        postItem.setPost(updatedComment);
                        updatedCommentIndex++;
                    } else
                        commentsToDelete.add(i); // to be deleted
                }
            }
            // Remove from the end so earlier removals don't shift later indexes
            for (int k = commentsToDelete.size() - 1; k >= 0; k--) {
                // pos is an int so that remove(int) removes by index. An Integer would call
                // remove(Object) and look for a matching element instead.
                int pos = commentsToDelete.get(k);
                data.remove(pos);
            }

            // Add remaining comments
            int posToInsert = data.size();
            // New comments go before a trailing compose row so it stays the last row.
            if (data.get(posToInsert - 1) instanceof ListViewNewPost && posToInsert > 0)
                posToInsert--; // Add new post comment before the "add new post" window
            int j = updatedCommentIndex;
            // Appends comments that no existing row matched, in their order, each built with the
            // unread-style flag set to true.
            while (j < comments.size()) {
                UserComment updatedComment = comments.get(j);
                data.add(posToInsert++, new ListViewPost(updatedComment, feedView, false, false, true, postListener));
                j++;
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Does not notify the list view. Callers such as addNewPost notify afterwards.
     */
    public synchronized void clearUnreadIndication() {
        for (ListViewItem item : data) {
            if (item instanceof ListViewPost)
                ((ListViewPost) item).setUnreadIndication(false);
        }
    }

    /**
     * Removes only the first row whose post id matches. The list view is notified even when
     * nothing matched.
     */
    public synchronized void deletePost(String id) {
        for (int i = 0; i < data.size(); i++) {
            ListViewItem item = data.get(i);
            if (item instanceof ListViewPost)
                if (((ListViewPost) item).getPost().id.equals(id)) {
                    data.remove(i);
                    break;
                }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Two types, Post and NewPost, so the list view keeps separate recycled views for each.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return data.get(position).getView(inflater, resources, convertView, parent);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when rows are inserted or deleted.
        return position;
    }

}
