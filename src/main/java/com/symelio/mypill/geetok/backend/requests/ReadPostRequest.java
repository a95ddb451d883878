/*
 * Fetches a single post by id and passes it to the listener, or passes null when the reply holds
 * no post. The lastTimestamp is sent along with the id and the device values, and a failure is
 * reported with the requested post id.
 */
package com.symelio.mypill.geetok.backend.requests;

import android.util.Log;

import com.symelio.mypill.geetok.backend.Request;
import com.symelio.mypill.geetok.dao.UserPost;
import com.symelio.mypill.utils.Utils;

import java.util.Map;

public class ReadPostRequest extends Request {

    private ResponseListener listener;
    private long lastTimestamp;
    private String postId;

    public ReadPostRequest(String postId, long lastTimestamp, ResponseListener listener) {
        this.lastTimestamp = lastTimestamp;
        this.postId = postId;
        this.listener = listener;
    }

    @Override
    public Object loadDataFromNetwork() {

        Log.d(Utils.getGTLogTag(this), "Sending read post request...");

        return getApi().getPost(
                dataProvider.getAppKey(),
                dataProvider.getDeviceId(),
                dataProvider.getLangCode(),
                dataProvider.getDeviceName(),
                postId,
                lastTimestamp);
    }

    @Override
    protected void onError(String error) {

        // The post id is echoed because the error callback has no post object to show which read
        // failed.
        listener.onReadPostResponseError(postId, error);
    }

    @Override
    protected void onSuccess(Map<String, Object> data) {

        Map<String, Object> postMap = (Map<String, Object>) data.get("post");
        UserPost post = null;

        // A missing "post" entry is not treated as an error: onReadPostResponseSuccess then
        // receives null, so listeners must check for it.
        if (postMap != null) {
            post = new UserPost(postMap);
        }

        listener.onReadPostResponseSuccess(post);
    }

    public interface ResponseListener {
        void onReadPostResponseSuccess(UserPost post);
        void onReadPostResponseError(String postId, String error);
    }
}
