/*
 * Loads a page of notifications for a user and keeps only the entries that are posts. As with the
 * feed request, a zero timestamp marks a first read. The reply's "ts" value comes back as the
 * timestamp for the next page. The tag is echoed unchanged to whichever listener method runs.
 */
package com.symelio.mypill.geetok.backend.requests;

import android.util.Log;

import com.symelio.mypill.geetok.backend.Request;
import com.symelio.mypill.geetok.dao.UserPost;
import com.symelio.mypill.geetok.utils.JsonParser;
import com.symelio.mypill.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReadNotificationsRequest extends Request {

    private boolean readNext;
    private ResponseListener listener;
    private long timestamp;
    private int tag;
    private String userId;

    public ReadNotificationsRequest(int tag, long timestamp, String userId, ResponseListener listener) {
        this.tag = tag;
        // For example, a timestamp of 0 gives readNext false, and any other value gives true.
        this.readNext = timestamp != 0;
        this.timestamp = timestamp;
        this.listener = listener;
        this.userId = userId;
    }

    @Override
    public Object loadDataFromNetwork() {

        Log.v(Utils.getGTLogTag(this), "Sending read notifications request for timestamp " + timestamp + "...");

        return getApi().notifications(
                dataProvider.getAppKey(),
                dataProvider.getDeviceId(),
                dataProvider.getLangCode(),
                dataProvider.getDeviceName(),
                dataProvider.getEmail(),
                dataProvider.getToken(),
                timestamp,
                userId);
    }

    @Override
    protected void onError(String error) {

        listener.onReadNotificationsResponseError(tag, error);
    }

    @Override
    protected void onSuccess(Map<String, Object> data) {

        ArrayList<Map<String, Object>> dataMaps = (ArrayList<Map<String, Object>>) data.get("data");
        List<UserPost> posts = new LinkedList<>();

        // Entries whose "notif_type" is not "post", including ones with no type, are skipped. For
        // example, types post, comment, post yield two posts, so the list can be shorter than the
        // page or even empty.
        for (Map<String, Object> dataMap : dataMaps) {

            String dataType = (String) dataMap.get("notif_type");
            if ("post".equals(dataType)) {
                // The whole notification entry is parsed as the post.
                UserPost post = new UserPost(dataMap);

                posts.add(post);
            }
        }

        long oldestTimestamp = new JsonParser(data).getLong("ts");

        listener.onReadNotificationsResponseSuccess(tag, readNext, oldestTimestamp, posts);
    }

    public interface ResponseListener {
        void onReadNotificationsResponseSuccess(int tag, boolean readNext, long oldestTimestamp, List<UserPost> posts);
        void onReadNotificationsResponseError(int tag, String error);
    }
}
