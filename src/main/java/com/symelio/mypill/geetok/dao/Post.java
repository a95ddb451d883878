/*
 * Base type for feed posts and comments, whose identity depends on whether the instance is a
 * UserComment. A comment reports its parent postId and its own id, while a post reports only its
 * id. Subclasses call parseMetadata to fill metadata from a JSON string.
 */
package com.symelio.mypill.geetok.dao;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravomex.Utils;

public class Post {
    private static ObjectMapper mapper = new ObjectMapper(new JsonFactory());

    public String  id;
    public long    timestamp;
    public String  userId;
    public String  userName;
    public String  facebookId;
    public String  text;
    public int     likeCount;
    public boolean liked;
    public boolean reported;
    public boolean blue;
    public boolean deleted;
    public Metadata metadata;
    public int os;

    @JsonIgnore
    public boolean isComment() {
        return (this instanceof UserComment);
    }

    @JsonIgnore
    public String findPostId() {
        return isComment() ? ((UserComment)this).postId : this.id;
    }

    @JsonIgnore
    public String findCommentId() {
        return isComment() ? this.id : null;
    }

    @JsonIgnore
    public String getKey() {
        // A comment key joins the two ids with a hyphen, so post "p1" and comment "c9" give
        // "p1-c9"; a post's key is just its id.
        return isComment() ? findPostId() + "-" + findCommentId() : findPostId();
    }

    @Override
    public String toString() {
        return isComment() ? "[comment " + findCommentId() + " under post " + findPostId() + "]" : "[post " + this.id + "]";
    }

    /**
     * A null string gives an empty Metadata; a parse failure is logged and leaves metadata
     * unchanged.
     */
    protected void parseMetadata(String metadata) {
        try {
            if (metadata != null)
                this.metadata = mapper.readValue(metadata, Metadata.class);
            else
                this.metadata = new Metadata();
        } catch (Exception e) {
            Log.e(Utils.getLogTag(this), "Unexpected error", e);
        }
    }
}
