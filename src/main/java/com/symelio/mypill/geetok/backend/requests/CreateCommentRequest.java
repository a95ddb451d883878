/*
 * Sends a new comment for a given post to the backend and turns the reply into a UserComment for
 * the caller's listener. The constructor captures the post id and text. loadDataFromNetwork adds
 * the device and account values from dataProvider to the API call. Whichever of onError or
 * onSuccess runs calls onCreateCommentResponse once.
 */
package com.symelio.mypill.geetok.backend.requests;

import android.util.Log;

import com.symelio.mypill.geetok.backend.Request;
import com.symelio.mypill.geetok.dao.UserComment;
import com.symelio.mypill.utils.Utils;

import java.util.Map;

public class CreateCommentRequest extends Request {

    private ResponseListener listener;
    private String text;
    private String postId;

    public CreateCommentRequest(ResponseListener listener, String postId, String text) {
        this.listener = listener;
        this.text = text;
        this.postId = postId;
    }

    @Override
    public Object loadDataFromNetwork() {

        Log.d(Utils.getGTLogTag(this), "Sending do action request...");

        return getApi().createComment(
                dataProvider.getAppKey(),
                dataProvider.getDeviceId(),
                dataProvider.getLangCode(),
                dataProvider.getDeviceName(),
                dataProvider.getEmail(),
                dataProvider.getToken(),
                dataProvider.getFacebookId(),
                postId,
                text);
    }

    @Override
    protected void onError(String error) {

        listener.onCreateCommentResponse(null, error);
    }

    @Override
    protected void onSuccess(Map<String, Object> data) {

        // The "comment" entry is cast to a map without a check, and the post id is taken from this
        // request rather than from the reply.
        Map<String, Object> commentMap = (Map<String, Object>) data.get("comment");
        UserComment comment = new UserComment(commentMap, postId);

        listener.onCreateCommentResponse(comment, null);
    }

    public interface ResponseListener {
        /**
         * Success passes a comment with a null error, and failure passes a null comment with the
         * error text.
         */
        void onCreateCommentResponse(UserComment comment, String error);
    }
}
