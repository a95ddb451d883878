/*
 * Fetches one page of a feed, filtered by category, perspective and an optional search user or
 * text, and converts the returned posts into UserPost objects. The timestamp passed in both
 * selects the page and sets readNext. The reply's "ts" value is forwarded so the caller can ask
 * for the following page. The tag chosen by the caller comes back unchanged in both callbacks so
 * replies can be matched to requests.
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

public class ReadFeedRequest extends Request {

    private boolean readNext;
    private ResponseListener listener;
    private String searchUserId;
    private String searchText;
    private int perspective;
    private int tag;
    private int category;
    private long lastTimestamp;

    public ReadFeedRequest(int tag, int category, int perspective, long lastTimestamp, String searchUserId, String searchText, ResponseListener listener) {
        this.tag = tag;
        // A zero timestamp marks the first page. For example, 0 gives readNext false, while a
        // timestamp taken from an earlier reply gives true, so the listener can tell a first load
        // from a follow-on page.
        this.readNext = lastTimestamp != 0;
        this.category = category;
        this.perspective = perspective;
        this.lastTimestamp = lastTimestamp;
        this.searchUserId = searchUserId;
        this.searchText = searchText;
        this.listener = listener;
    }

    @Override
    public Object loadDataFromNetwork() {

        Log.d(Utils.getGTLogTag(this), "Sending read feed request...");
        Log.v(Utils.getGTLogTag(this), "Lang=" + dataProvider.getLangCode() + ", Category=" + category + ", Perspective=" + perspective + ", Timestamp=" + lastTimestamp + ", SearchText=" + searchText + ", SearchUser=" + searchUserId);

        // This call sends only the app key, device id and language from dataProvider, not the
        // email, token or other account values the other requests send.
        return getApi().feed(
                dataProvider.getAppKey(),
                dataProvider.getDeviceId(),
                dataProvider.getLangCode(),
                category,
                perspective,
                lastTimestamp,
                searchUserId,
                searchText);
    }

    @Override
    protected void onError(String error) {

        listener.onReadFeedResponseError(tag, error);
    }

    @Override
    protected void onSuccess(Map<String, Object> data) {

        ArrayList<Map<String, Object>> postMaps = (ArrayList<Map<String, Object>>) data.get("posts");
        // Posts are added in the order the server listed them.
        List<UserPost> posts = new LinkedList<>();

        for (Map<String, Object> postMap : postMaps) {
            UserPost post = new UserPost(postMap);

            posts.add(post);
        }

        // "ts" is read from the top level of the reply, not from the posts, and reaches the
        // listener as oldestTimestamp, ready to be passed back as lastTimestamp.
        long oldestTimestamp = new JsonParser(data).getLong("ts");

        listener.onReadFeedResponseSuccess(tag, readNext, oldestTimestamp, posts);
    }

    public interface ResponseListener {
        void onReadFeedResponseSuccess(int tag, boolean readNext, long oldestTimestamp, List<UserPost> posts);
        void onReadFeedResponseError(int tag, String error);
    }
}
