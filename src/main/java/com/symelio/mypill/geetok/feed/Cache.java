/*
 * Keeps one process-wide map from feed keys to QueryResult objects, stored as a single JSON file
 * in app-private storage. loadFromDisk must run before any other method, because data stays null
 * until it does; FeedProvider's constructor calls it. Every public method is synchronized on the
 * single instance, and saveToDisk rewrites the whole map each time.
 */
package com.symelio.mypill.geetok.feed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.symelio.mypill.geetok.dao.UserPost;
import com.symelio.mypill.utils.Utils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Cache {
    private static final String CACHE_FILENAME = "gtfc3";

    private static final ObjectMapper mapper = new ObjectMapper(new JsonFactory());
    private static Cache _instance = null;
    private Map<String, QueryResult> data = null;

    private Cache() {

    }

    public static synchronized Cache getInstance() {
        if (_instance == null)
            _instance = new Cache();

        return _instance;
    }

    public synchronized void loadFromDisk(Context context) {
        // Loads only once per process; later calls return at once, even with a different Context.
        if (data != null)
            return;

        try {
            Log.v(Utils.getGTLogTag(Cache.class), "Reading cache from disk...");
            String json = com.symelio.commons.app.Utils.slurp(context.openFileInput(CACHE_FILENAME), 2048);
            Log.v(Utils.getGTLogTag(Cache.class), "Parsing cache...");
            TypeReference<HashMap<String,QueryResult>> typeRef = new TypeReference<HashMap<String,QueryResult>>() {};
            data = mapper.readValue(json, typeRef);
            Log.v(Utils.getGTLogTag(Cache.class), "Cache loaded from disk.");
        } catch (FileNotFoundException e) {
            // A missing file is the normal first-run case, so it starts an empty map without
            // logging an error; any other failure, such as malformed JSON, also falls back to an
            // empty map.
            data = new HashMap<String,QueryResult>();
        } catch (Exception e) {
            Log.e(Utils.getGTLogTag(Cache.class), "Error reading cache from disk", e);
            data = new HashMap<String,QueryResult>();
        }
    }

    public synchronized void saveToDisk(Context context) {
        PrintWriter writer = null;

        try {
            Log.v(Utils.getGTLogTag(Cache.class), "Preparing cache...");
            // The map is serialized before the file is opened, so a serialization failure leaves
            // the previous file untouched; MODE_PRIVATE then overwrites the file.
            String json = mapper.writeValueAsString(data);
            Log.v(Utils.getGTLogTag(Cache.class), "Writing cache to disk...");
            FileOutputStream stream = context.openFileOutput(CACHE_FILENAME, Context.MODE_PRIVATE);
            writer = new PrintWriter(stream);
            writer.write(json);
            Log.v(Utils.getGTLogTag(Cache.class), "Cache saved to disk.");
        } catch (Exception e) {
			Log.e(Utils.getGTLogTag(this), "Unexpected error while saving feed to disk", e);
		} finally {
            if (writer != null)
                writer.close();
        }
    }

    public synchronized void put(FeedProvider.FilteredView feedView, QueryResult queryResult) {
        data.put(feedView.getKey(), queryResult);
    }

    public synchronized QueryResult get(FeedProvider.FilteredView feedView) {
        return data.get(feedView.getKey());
    }

    public synchronized QueryResult get(String key) {
        return data.get(key);
    }

    /**
     * Returns the map's live key view, so callers that change the map while iterating copy it
     * first, as FeedProvider does.
     */
    public synchronized Collection<String> getKeys() {
        return data.keySet();
    }

    public synchronized void printKeys() {
        Log.v(Utils.getGTLogTag(this), "Feed cache keys: " + TextUtils.join(",", data.keySet()));
    }

    public synchronized void removeFilteredResults() {
        // copy the keys so entries can be removed from the map while iterating
        List<String> newList = new LinkedList<String>(data.keySet());

        for (String key : newList) {
            // Unfiltered keys look like "0-1", two parts, while filtered keys add the filter
            // ordinal and value, as in "0-0-1-cats", so more than two parts marks a filtered
            // result.
            if (key.split("-").length > 2)
                data.remove(key);
        }
    }

    /**
     * Collects every cached copy of the post across all feed views, since one post can appear in
     * several; the list is empty, not null, when none match.
     */
    public synchronized List<UserPost> getPost(String postId) {
        List<UserPost> res = new LinkedList<UserPost>();
        for (QueryResult qr : data.values()) {
            UserPost post = qr.getPost(postId);
            if (post != null)
                res.add(post);
        }
        return res;
    }
}
