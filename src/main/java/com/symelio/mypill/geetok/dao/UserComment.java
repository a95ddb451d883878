/*
 * Builds a comment from a loosely typed map through JsonParser, taking the parent post id from the
 * caller rather than from the map.
 */
package com.symelio.mypill.geetok.dao;

import com.symelio.mypill.geetok.utils.JsonParser;

import java.util.Map;

public class UserComment extends Post {
    public String postId;

    public UserComment() {
        super();
    }

    @SuppressWarnings("unchecked")
    public UserComment(Map<String, Object> commentMap, String postId) {
        super();

        JsonParser jp = new JsonParser(commentMap);
        this.id = jp.getString("id");
        this.facebookId = jp.getString("facebookId");
        this.userId = jp.getString("userId");
        this.text = jp.getString("text");
        this.userName = jp.getString("userName");
        this.timestamp = jp.getLong("timestamp");
        this.likeCount = jp.getInt("likeCount");
        this.blue = jp.getBoolean("blue");
        this.deleted = jp.getBoolean("deleted");
        this.os = jp.getInt("os");
        this.postId = postId;

        // The metadata entry is cast to String, so a non-string value there throws
        // ClassCastException out of the constructor.
        parseMetadata((String)commentMap.get("metadata"));
    }
}
