package com.symelio.mypill.geetok.feed;

import com.symelio.mypill.geetok.dao.Post;
import com.symelio.mypill.geetok.dao.UserComment;
import com.symelio.mypill.geetok.dao.UserPost;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * One cached feed: its posts in display order, the server's page cursor (timestamp) and the local
 * time the result was last refreshed (created), from which its age is measured. Cache stores it
 * as JSON through its public fields.
 */
public class QueryResult {
    public long timestamp;
    public long created;
    public List<UserPost> posts;

    public QueryResult() {
        posts = new LinkedList<UserPost>();
    }

    public QueryResult(long timestamp, List<UserPost> posts, Set<String> likedPostIds, Set<String> reportedPostIds) {
        this();
        this.timestamp = timestamp;
        this.created = System.currentTimeMillis();
        addPosts(posts, likedPostIds, reportedPostIds, true);
    }

    public List<UserPost> getPosts() {
        return posts;
    }

    /**
     * Returns null when no post has this id.
     */
    public UserPost getPost(String postId) {
        int index = indexOf(postId);
        return index >= 0 ? posts.get(index) : null;
    }

    @JsonIgnore
    public int getSize() {
        return posts.size();
    }

    public long getTimestamp() {
        return timestamp;
    }

    @JsonIgnore
    public long getAgeMillis() {
        return System.currentTimeMillis() - created;
    }

    @JsonIgnore
    public long getAgeMinutes() {
        return getAgeMillis() / (60 * 1000);
    }

    public void deletePost(String postId) {
        UserPost post = getPost(postId);
        if (post != null)
            posts.remove(post);
    }

    public void deletePosts(List<UserPost> postsToDelete) {
        for (UserPost post : postsToDelete)
            deletePost(post.id);
    }

    /**
     * With addOnEndNotMiddle an older page is appended and its cursor becomes the result's.
     * Otherwise the posts are newer: they go to the start, in their order, and the result counts
     * as refreshed. A post already held is replaced where it is.
     */
    public void addPosts(long timestamp, List<UserPost> newPosts, Set<String> likedPostIds, Set<String> reportedPostIds, boolean addOnEndNotMiddle) {
        if (addOnEndNotMiddle)
            this.timestamp = timestamp;
        else
            this.created = System.currentTimeMillis();
        addPosts(newPosts, likedPostIds, reportedPostIds, addOnEndNotMiddle);
    }

    /**
     * Replaces the post with the same id; a post not held is not added.
     */
    public void updatePost(UserPost post) {
        int index = indexOf(post.id);
        if (index >= 0)
            posts.set(index, post);
    }

    public void addNewPost(UserPost post) {
        deletePost(post.id);
        posts.add(0, post);
    }

    private void addPosts(List<UserPost> newPosts, Set<String> likedPostIds, Set<String> reportedPostIds, boolean addOnEnd) {
        int insertAt = 0;
        for (UserPost post : newPosts) {
            markPost(post, likedPostIds, reportedPostIds);
            if (post.comments != null) {
                for (UserComment comment : post.comments)
                    markPost(comment, likedPostIds, reportedPostIds);
            }

            int index = indexOf(post.id);
            if (index >= 0)
                posts.set(index, post);
            else if (addOnEnd)
                posts.add(post);
            else
                posts.add(insertAt++, post);
        }
    }

    private int indexOf(String postId) {
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).id.equals(postId))
                return i;
        }
        return -1;
    }

    private static void markPost(Post post, Set<String> likedPostIds, Set<String> reportedPostIds) {
        post.liked = likedPostIds != null && likedPostIds.contains(post.id);
        post.reported = reportedPostIds != null && reportedPostIds.contains(post.id);
    }
}
