/*
 * A top-level feed post built from a loosely typed map. The constructor reads scalar fields
 * through JsonParser, turns each nested comment map into a UserComment tagged with this post's id,
 * then parses metadata. getLastTimestamp returns the timestamp of the last comment in list order,
 * or the post's own timestamp when it has no comments.
 */
package com.symelio.mypill.geetok.dao;

import com.symelio.mypill.geetok.utils.JsonParser;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserPost extends Post {
    public int                  reports;
    public int                  views;
    public int                  category;
    public boolean              locked;
    public double               popularity;
    public List<UserComment>    comments;

    public UserPost() {
        super();
    }

    @SuppressWarnings("unchecked")
    public UserPost(Map<String, Object> postMap) {
        super();

        JsonParser jp = new JsonParser(postMap);
        this.text = jp.getString("text");
        this.id = jp.getString("id");
        this.timestamp = jp.getLong("timestamp");
        this.userId = jp.getString("userId");
        this.userName = jp.getString("userName");
        // The Facebook id is read from the "fid" key here, while UserComment reads "facebookId".
        this.facebookId = jp.getString("fid");
        this.reports = jp.getInt("reports");
        this.views = jp.getInt("views");
        this.category = jp.getInt("category");
        this.likeCount = jp.getInt("likeCount");
        this.popularity = jp.getDouble("popularity");
        this.locked = jp.getBoolean("locked");
        this.blue = jp.getBoolean("blue");
        this.deleted = jp.getBoolean("deleted");
        this.os = jp.getInt("os");

        // After this constructor comments is never null, even when the map has no comments entry.
        // id is already set at this point, so each comment gets the right postId.
        this.comments = new LinkedList<UserComment>();
        List<Map<String, Object>> commentsMap = (List<Map<String, Object>>)postMap.get("comments");
        if (commentsMap != null) {
            for (Map<String, Object> commentMap : commentsMap) {
                this.comments.add(new UserComment(commentMap, this.id));
            }
        }

        parseMetadata((String)postMap.get("metadata"));
    }

    @JsonIgnore
    public long getLastTimestamp() {
        // Example: a post at 100 with comments at 150 and then 200 returns 200; with no comments
        // it returns 100.
        return comments.size() == 0 ? timestamp : comments.get(comments.size() - 1).timestamp;
    }
}
