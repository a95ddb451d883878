/*
 * Publishes a new post in a chosen feed category and hands the created post back as a UserPost.
 * The request stores the category and text, and loadDataFromNetwork sends them with the account
 * and device values from dataProvider. Either onError or onSuccess then calls onCreatePostResponse
 * once.
 */
package com.symelio.mypill.geetok.backend.requests;

import android.util.Log;

import com.symelio.mypill.geetok.backend.Request;
import com.symelio.mypill.geetok.dao.UserPost;
import com.symelio.mypill.geetok.feed.FeedProvider;
import com.symelio.mypill.utils.Utils;

import java.util.Map;

public class CreatePostRequest extends Request {

    private ResponseListener listener;
    private String text;
    private FeedProvider.Category category;

    public CreatePostRequest(ResponseListener listener, FeedProvider.Category category, String text) {
        this.listener = listener;
        this.text = text;
        this.category = category;
    }

    @Override
    public Object loadDataFromNetwork() {

        Log.d(Utils.getGTLogTag(this), "Sending do action request...");

        // The category goes out as its enum ordinal, so reordering or inserting
        // FeedProvider.Category constants changes the number the server receives; for example, the
        // first constant is sent as 0.
        return getApi().createPost(
                dataProvider.getAppKey(),
                dataProvider.getDeviceId(),
                dataProvider.getLangCode(),
                dataProvider.getDeviceName(),
                dataProvider.getEmail(),
                dataProvider.getToken(),
                dataProvider.getFacebookId(),
                category.ordinal(),
                text);
    }

    @Override
    protected void onError(String error) {

        listener.onCreatePostResponse(null, error);
    }

    @Override
    protected void onSuccess(Map<String, Object> data) {

        Map<String, Object> postMap = (Map<String, Object>) data.get("post");
        UserPost post = new UserPost(postMap);

        listener.onCreatePostResponse(post, null);
    }

    public interface ResponseListener {
        /**
         * Exactly one of post or error is non-null: a post with a null error on success, or null
         * with the error text on failure.
         */
        void onCreatePostResponse(UserPost post, String error);
    }
}
