// Stand-in for the community server, which cannot be had here: a small in-memory HTTP server on
// 127.0.0.1 answering the calls of Api.java. Users are registered by Facebook id or email and may
// choose a unique username; posts and comments are stored, feeds are read by category, sorted by
// time or popularity and paged by timestamp, searched by text or user; notifications list the
// user's posts that others commented on. Every answer is a JSON object with "status" "OK", or
// "ERROR" and a "message".
package com.symelio.mypill.geetok.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.HttpJson;

public class CommunityServer implements HttpHandler {

    /** Posts in one page of a feed. */
    private static final int PAGE_SIZE = 10;

    private final HttpServer server;
    private final List<User> users = new ArrayList<User>();
    private final List<Entry> posts = new ArrayList<Entry>();
    private int nextId = 1;
    private long lastTimestamp = 0;

    private static class User {
        String id, email, facebookId, name, username;
    }

    /** A post, or a comment when post is set. */
    private static class Entry {
        String id;
        long timestamp;
        User user;
        String text;
        int category;
        int views;
        boolean locked, deleted;
        Entry post;
        Set<String> likes = new HashSet<String>();
        Set<String> reports = new HashSet<String>();
        List<Entry> comments = new ArrayList<Entry>();
    }

    private static class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private CommunityServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
    }

    /** Starts a server with no users and no posts on a free port. */
    public static CommunityServer start() throws IOException {
        CommunityServer communityServer = new CommunityServer();
        communityServer.server.start();
        return communityServer;
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        try {
            Map<String, String> query = HttpJson.query(exchange);
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            String call = exchange.getRequestMethod() + " /" + path[0] + (path.length > 1 && path[0].equals("user") ? "/" + path[1] : "");
            if (call.equals("POST /user/register")) {
                register(query, response);
            } else if (call.equals("POST /user/update")) {
                update(query, response);
            } else if (call.equals("POST /do") && path.length == 3) {
                doAction(query, path[1], path[2]);
            } else if (call.equals("POST /undo") && path.length == 3) {
                undoAction(query, path[1], path[2]);
            } else if (call.equals("POST /post")) {
                response.put("post", toMap(createPost(query)));
            } else if (call.equals("POST /comment")) {
                response.put("comment", toMap(createComment(query)));
            } else if (call.equals("GET /feed")) {
                feed(query, response);
            } else if (call.equals("GET /post") && path.length == 2) {
                Entry post = findPost(path[1]);
                if (post != null) {
                    response.put("post", toMap(post));
                }
            } else if (call.equals("GET /notifications")) {
                notifications(query, response);
            } else {
                throw new Failure("Unknown call " + call);
            }
            response.put("status", "OK");
        } catch (Failure e) {
            response.clear();
            response.put("status", "ERROR");
            response.put("message", e.getMessage());
        }
        HttpJson.reply(exchange, response);
    }

    private void register(Map<String, String> query, Map<String, Object> response) throws Failure {
        if (isEmpty(query.get("token")) || (isEmpty(query.get("fid")) && isEmpty(query.get("email")))) {
            throw new Failure("Login required");
        }
        User user = findUser(query);
        if (user == null) {
            user = new User();
            user.id = "u" + nextId++;
            user.email = query.get("email");
            user.facebookId = query.get("fid");
            users.add(user);
        }
        user.name = query.get("name");
        response.put("id", user.id);
        if (user.username != null) {
            response.put("username", user.username);
        }
    }

    private void update(Map<String, String> query, Map<String, Object> response) throws Failure {
        User user = loggedInUser(query);
        String username = query.get("un");
        if (isEmpty(username)) {
            throw new Failure("Missing username");
        }
        boolean available = true;
        for (User other : users) {
            if (other != user && username.equalsIgnoreCase(other.username)) {
                available = false;
            }
        }
        if (available) {
            user.username = username;
        }
        response.put("id", user.id);
        response.put("usernameAvailable", available);
    }

    private void doAction(Map<String, String> query, String postId, String action) throws Failure {
        Entry entry = findEntry(postId, query.get("cid"));
        if (action.equals("view")) {
            entry.views++;
            return;
        }
        User user = loggedInUser(query);
        if (action.equals("like")) {
            entry.likes.add(user.id);
        } else if (action.equals("report")) {
            entry.reports.add(user.id);
        } else if (action.equals("delete") || action.equals("lock")) {
            if (entry.user != user) {
                throw new Failure("Only the author may " + action + " this");
            }
            if (action.equals("delete")) {
                entry.deleted = true;
            } else {
                entry.locked = true;
            }
        } else {
            throw new Failure("Unknown action " + action);
        }
    }

    private void undoAction(Map<String, String> query, String postId, String action) throws Failure {
        Entry entry = findEntry(postId, query.get("cid"));
        User user = loggedInUser(query);
        if (!action.equals("like")) {
            throw new Failure("Can't undo " + action);
        }
        entry.likes.remove(user.id);
    }

    private Entry createPost(Map<String, String> query) throws Failure {
        User user = loggedInUser(query);
        Entry post = newEntry(user, query.get("text"));
        post.category = Integer.parseInt(query.get("cat"));
        posts.add(post);
        return post;
    }

    private Entry createComment(Map<String, String> query) throws Failure {
        User user = loggedInUser(query);
        if (user.username == null) {
            throw new Failure("Username required");
        }
        Entry post = findEntry(query.get("pid"), null);
        if (post.locked) {
            throw new Failure("Post is locked");
        }
        Entry comment = newEntry(user, query.get("text"));
        comment.post = post;
        post.comments.add(comment);
        return comment;
    }

    /**
     * Newest first; a page holds the PAGE_SIZE posts older than lt (any posts when lt is 0), and
     * "ts" is the time of its oldest post, the lt of the next page. Popular sorts a page by
     * popularity.
     */
    private void feed(Map<String, String> query, Map<String, Object> response) {
        int category = Integer.parseInt(query.get("cat"));
        long before = Long.parseLong(query.get("lt"));
        String userId = query.get("uid");
        String text = query.get("t");
        List<Entry> page = new ArrayList<Entry>();
        for (int i = posts.size() - 1; i >= 0 && page.size() < PAGE_SIZE; i--) {
            Entry post = posts.get(i);
            if (!post.deleted && post.category == category && (before == 0 || post.timestamp < before)
                    && (userId == null || userId.equals(post.user.id))
                    && (text == null || post.text.toLowerCase().contains(text.toLowerCase()))) {
                page.add(post);
            }
        }
        long timestamp = page.isEmpty() ? before : page.get(page.size() - 1).timestamp;
        if ("1".equals(query.get("sb"))) {
            Collections.sort(page, new Comparator<Entry>() {
                @Override
                public int compare(Entry a, Entry b) {
                    return popularity(b) - popularity(a);
                }
            });
        }
        List<Object> postMaps = new ArrayList<Object>();
        for (Entry post : page) {
            postMaps.add(toMap(post));
        }
        response.put("posts", postMaps);
        response.put("ts", timestamp);
    }

    /**
     * The user's posts that others commented on after lt, latest comment first, each with
     * notif_type "post"; "ts" is the time of the latest such comment, the lt of the next read.
     */
    private void notifications(Map<String, String> query, Map<String, Object> response) throws Failure {
        User user = loggedInUser(query);
        if (!user.id.equals(query.get("uid"))) {
            throw new Failure("Not allowed");
        }
        long since = Long.parseLong(query.get("lt"));
        final Map<Entry, Long> commented = new HashMap<Entry, Long>();
        for (Entry post : posts) {
            for (Entry comment : post.comments) {
                if (post.user == user && !post.deleted && !comment.deleted && comment.user != user
                        && comment.timestamp > since) {
                    commented.put(post, comment.timestamp);
                }
            }
        }
        List<Entry> commentedPosts = new ArrayList<Entry>(commented.keySet());
        Collections.sort(commentedPosts, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return Long.compare(commented.get(b), commented.get(a));
            }
        });
        List<Object> data = new ArrayList<Object>();
        for (Entry post : commentedPosts) {
            Map<String, Object> notification = toMap(post);
            notification.put("notif_type", "post");
            data.add(notification);
        }
        response.put("data", data);
        response.put("ts", commentedPosts.isEmpty() ? since : commented.get(commentedPosts.get(0)));
    }

    private Entry newEntry(User user, String text) throws Failure {
        if (isEmpty(text)) {
            throw new Failure("Missing text");
        }
        Entry entry = new Entry();
        entry.id = String.valueOf(nextId++);
        // Strictly increasing, so a timestamp names one place in a feed.
        entry.timestamp = lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        entry.user = user;
        entry.text = text;
        return entry;
    }

    private static int popularity(Entry post) {
        int comments = 0;
        for (Entry comment : post.comments) {
            comments += comment.deleted ? 0 : 1;
        }
        return post.likes.size() + comments;
    }

    private Map<String, Object> toMap(Entry entry) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", entry.id);
        map.put("timestamp", entry.timestamp);
        map.put("userId", entry.user.id);
        map.put("userName", entry.user.username == null ? "" : entry.user.username);
        map.put(entry.post == null ? "fid" : "facebookId", entry.user.facebookId);
        map.put("text", entry.text);
        map.put("likeCount", entry.likes.size());
        map.put("blue", false);
        map.put("deleted", entry.deleted);
        // Only the Android app talks to this server
        map.put("os", 1);
        if (entry.post == null) {
            map.put("reports", entry.reports.size());
            map.put("views", entry.views);
            map.put("category", entry.category);
            map.put("popularity", popularity(entry));
            map.put("locked", entry.locked);
            List<Object> comments = new ArrayList<Object>();
            for (Entry comment : entry.comments) {
                if (!comment.deleted) {
                    comments.add(toMap(comment));
                }
            }
            map.put("comments", comments);
        }
        return map;
    }

    private User findUser(Map<String, String> query) {
        String facebookId = query.get("fid");
        String email = query.get("email");
        for (User user : users) {
            if (!isEmpty(facebookId) ? facebookId.equals(user.facebookId) : !isEmpty(email) && email.equals(user.email)) {
                return user;
            }
        }
        return null;
    }

    private User loggedInUser(Map<String, String> query) throws Failure {
        User user = findUser(query);
        if (user == null || isEmpty(query.get("token"))) {
            throw new Failure("Not registered");
        }
        return user;
    }

    private Entry findPost(String postId) {
        for (Entry post : posts) {
            if (post.id.equals(postId) && !post.deleted) {
                return post;
            }
        }
        return null;
    }

    private Entry findEntry(String postId, String commentId) throws Failure {
        Entry post = findPost(postId);
        if (post != null && commentId != null) {
            for (Entry comment : post.comments) {
                if (comment.id.equals(commentId) && !comment.deleted) {
                    return comment;
                }
            }
            post = null;
        }
        if (post == null) {
            throw new Failure("Not found");
        }
        return post;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
