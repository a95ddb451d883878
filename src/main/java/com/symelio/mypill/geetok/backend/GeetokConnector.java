/*
 * Connects the app to the community backend. It builds the Retrofit client, supplies each request
 * with device, language and stored login values, and gates writes behind a chain of app login,
 * backend registration and, for some actions, a chosen username. A request that cannot run yet is
 * carried as a postponed Request through LoginHandler, RegisterUserResponseHandler or the
 * postUsernameRequest field, and it is executed once the chain completes. Response handlers update
 * stored likes, the feed cache and FeedProvider, then report to the single ConnectorListener.
 * start must run before the request methods, since it sets the context, listener and main-thread
 * Handler.
 */
package com.symelio.mypill.geetok.backend;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.commons.app.login.LoginLocalVariable;
import com.symelio.commons.app.login.LoginManager;
import com.symelio.mypill.geetok.backend.requests.CreateCommentRequest;
import com.symelio.mypill.geetok.backend.requests.CreatePostRequest;
import com.symelio.mypill.geetok.backend.requests.DoActionRequest;
import com.symelio.mypill.geetok.backend.requests.ReadFeedRequest;
import com.symelio.mypill.geetok.backend.requests.ReadNotificationsRequest;
import com.symelio.mypill.geetok.backend.requests.ReadPostRequest;
import com.symelio.mypill.geetok.backend.requests.RegisterUserRequest;
import com.symelio.mypill.geetok.backend.requests.UndoActionRequest;
import com.symelio.mypill.geetok.backend.requests.UpdateUserRequest;
import com.symelio.mypill.geetok.dao.Post;
import com.symelio.mypill.geetok.dao.UserComment;
import com.symelio.mypill.geetok.dao.UserPost;
import com.symelio.mypill.geetok.feed.Cache;
import com.symelio.mypill.geetok.feed.FeedProvider;
import com.symelio.mypill.login.LoginActivity;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.utils.Utils;
import com.bravomex.Bravomex;

import java.util.regex.Pattern;

import retrofit.RestAdapter;

/**
 * Also serves as FeedProvider's feed reader. Feed and notification reads skip the login chain and
 * run straight away.
 */
public class GeetokConnector implements FeedProvider.FeedReadConnector {
    private Api api;
    /**
     * \w matches ASCII letters, digits and underscore only, so "anna_92" passes while "anna-92" or
     * "anna 92" fails. An empty name also matches but is caught by the length check.
     */
    private static final Pattern validUsernameChars = Pattern.compile("^\\w*$");

    /**
     * Read live by RequestDataProvider.shouldStop, so calling shouldStop() reaches requests that
     * check it after they started. start resets it to false.
     */
    boolean shouldStopRequests;
    private String appKey;
    private String deviceId;
    private Activity context;
    private ConnectorListener listener;
    /**
     * Holds the request that waited for a username, so setChosenUsername can hand it to the update
     * call once the user types a name. It is only assigned in _sendRequestRegistered.
     */
    private Request postUsernameRequest = null;

    /**
     * Created in start from the activity's main looper. The create handlers post through it
     * because they touch views.
     */
    private Handler mainHandler;

    /**
     * Every callback of the connector lands here. In onGeetokUsernameRequired, the first flag
     * means the typed name was rejected locally and the second that the server reported it taken;
     * both false means a name is simply still needed.
     */
    public interface ConnectorListener {
        void onPostCreated(FeedProvider.FeedView feedView, UserPost post);
        void onCommentCreated(UserComment comment);
        void onUndoActionCompleted(UndoActionRequest.Action action, FeedProvider.FeedView feedView, Post post, boolean success);
        void onDoActionCompleted(DoActionRequest.Action action, FeedProvider.FeedView feedView, Post post, boolean success);
        void onReadPostCompleted(UserPost post);
        void onRegistrationCompleted();
        void onGeetokUsernameRequired(boolean invalidUsername, boolean usernameExists);

    }

    /**
     * A fresh instance is handed to each execution, but every getter reads the connector's fields
     * or stored settings at call time. A login or stop that happens after a request starts is
     * therefore seen on its next call.
     */
    private class RequestDataProvider implements Request.DataProvider {
        @Override
        public Api getApi(){
            return api;
        }

        @Override
        public boolean shouldStop() {
            return shouldStopRequests;
        }

        @Override
        public String getAppKey() {
            return appKey;
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public String getLangCode() {
            return Bravomex.getInstance().getPlatform().getLangCode();
        }

        @Override
        public String getDeviceName() {
            return Bravomex.getInstance().getPlatform().getDeviceName();
        }

        @Override
        public String getEmail() {
            return LocalVariableSettings.getString(LoginLocalVariable.LoginEmail, context);
        }

        @Override
        public String getToken() {
            return LocalVariableSettings.getString(LoginLocalVariable.LoginToken, context);
        }

        @Override
        public String getFacebookId() {
            return LocalVariableSettings.getString(LoginLocalVariable.LoginFacebookId, context);
        }

        @Override
        public String getFacebookName() {
            return LocalVariableSettings.getString(LoginLocalVariable.LoginFacebookName, context);
        }

        /**
         * setUsername and setUserId write the values that isLoggedIn and _sendRequestRegistered
         * later test, so a request that stores them moves the login chain forward.
         */
        @Override
        public void setUsername(String username) {
            Log.d(Utils.getGTLogTag(this), "Settings username " + username);
            LocalVariableSettings.setString(LocalVariable.GeetokUsername, context, username);
        }

        @Override
        public void setUserId(String userId) {
            Log.d(Utils.getGTLogTag(this), "Settings userId " + userId);
            LocalVariableSettings.setString(LocalVariable.GeetokUserId, context, userId);
        }
    }

    /**
     * Only builds the API client. Nothing can be sent until start supplies an activity and a
     * listener.
     */
    public GeetokConnector(String appKey, String deviceId) {
        this.appKey = appKey;
        this.deviceId = deviceId;

        createApi();
    }

    private void createApi() {
        // The endpoint comes from the community.endpoint system property when it is set, and
        // otherwise from a built-in default.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("community.endpoint", "https://api.community.example"))
                .build();
        api = restAdapter.create(Api.class);
    }

    /**
     * Must run before any request method. It also clears an earlier stop, so one connector can be
     * restarted for a new activity.
     */
    public void start(Activity context, ConnectorListener listener) {
        this.context = context;
        this.listener = listener;
        this.shouldStopRequests = false;

        this.mainHandler = new Handler(context.getMainLooper());


    }

    public void shouldStop() {
        shouldStopRequests = true;
    }


    /**
     * Lower-casing first makes the reserved-word test case-insensitive, while the character test
     * runs on the name as typed. Example: "Dev_Pro" passes (7 characters, word characters only, no
     * reserved part) and goes to updateUser with whatever request is waiting. "abc" (3 characters)
     * or "my name" (space) is reported back as invalid.
     */
    public void setChosenUsername(String username) {
        String usernameToCheck = username.toLowerCase();
        // Disallow mypill, symelio and developer in username
        boolean reserved = usernameToCheck.contains("mypill")
                || usernameToCheck.contains("m.p.")
                || usernameToCheck.contains("symelio")
                || usernameToCheck.contains("developer");
        boolean validchars = validUsernameChars.matcher(username).matches();

        // Both bounds are inclusive, so names of 4 to 20 characters are accepted.
        if (username.length() < 4 || username.length() > 20 || reserved || !validchars) {
            listener.onGeetokUsernameRequired(true, false);
        } else {
            updateUser(username, postUsernameRequest);
        }
    }


    @Override
    public void readFeed(int tag, long lastTimestamp, int category, int sortBy, String searchText, String userId, ReadFeedRequest.ResponseListener listener) {
        // Runs at once with no login check. The tag is passed through to ReadFeedRequest
        // unchanged.
        Request request = new ReadFeedRequest(tag, category, sortBy, lastTimestamp, userId, searchText, listener);
        request.execute(new RequestDataProvider());
    }

    @Override
    public void readNotifications(int tag, long lastTimestamp, String userId, ReadNotificationsRequest.ResponseListener listener) {
        // Notifications are per user, so without a user id the method returns without building a
        // request, and the listener is not called.
        if(userId == null || userId.length() <= 0) {
            Log.d(Utils.getGTLogTag(this), "Not reading notifications for tag " + tag + ", user not logged in.");
            return;
        }

        Request request = new ReadNotificationsRequest(tag, lastTimestamp, userId, listener);
        request.execute(new RequestDataProvider());
    }

    /**
     * Checks only the stored backend values, not the app login. With requiresUsername, a missing
     * or empty stored username counts as logged out.
     */
    public static boolean isLoggedIn(Context context, boolean requiresUsername) {
        String id = LocalVariableSettings.getString(LocalVariable.GeetokUserId, context);

        boolean loggedIn = id != null && (id.length() > 0);
        if (loggedIn && requiresUsername) {
            String username = LocalVariableSettings.getString(LocalVariable.GeetokUsername, context);
            loggedIn = (username != null && username.length() > 0);
        }
        return loggedIn;
    }


    /**
     * Drives the login chain with nothing postponed. With withUsername, the chain also stops to
     * ask for a username when one is missing.
     */
    public void login(boolean withUsername) {
        sendRequestLoggedIn(null, withUsername);
    }

    /**
     * First link of the chain, the app login through LoginManager. When that is done, it moves on
     * to backend registration. Otherwise it parks the request in a LoginHandler and opens
     * LoginActivity, and the handler resumes the chain when the login state changes.
     */
    private void sendRequestLoggedIn(Request postponedRequest, boolean requestRequiresUsername) {
        boolean loggedIn = LoginManager.getApi().isLoggedIn(context);
        if (loggedIn) {
            _sendRequestRegistered(postponedRequest, requestRequiresUsername);
        } else {
            Log.d(Utils.getGTLogTag(this), "Not logged in, starting login process for registered request " + (postponedRequest != null ? postponedRequest.getClass().getSimpleName() : "without postponedRequest"));
            LoginManager.getApi().registerListener(new LoginHandler(postponedRequest, requestRequiresUsername));
            LoginManager.getApi().login(context, LoginActivity.class);
        }
    }

    /**
     * One-shot: it unregisters itself after the first state change whether the login succeeded or
     * not, so a failed login drops the postponed request.
     */
    private class LoginHandler implements LoginManager.LoginStateListener {
        private Request postponedRequest;
        private boolean requiresUsername;

        private LoginHandler(Request postponedRequest, boolean requiresUsername) {
            this.postponedRequest = postponedRequest;
            this.requiresUsername = requiresUsername;
        }

        @Override
        public void onLoginStateChanged(boolean loggedIn) {
            if (loggedIn) {
                Log.d(Utils.getGTLogTag(this), "Login completed successfully, proceeding with " + (postponedRequest == null ? "no postponed request" : postponedRequest.getClass().getSimpleName()));
                _sendRequestRegistered(postponedRequest, requiresUsername);
            } else {
                Log.d(Utils.getGTLogTag(this), "Login unsuccessful, ignoring postponed request " + (postponedRequest == null ? "none" : postponedRequest.getClass().getSimpleName()));
            }
            LoginManager.getApi().unregisterListener(this);
        }
    }

    /**
     * Second and third links. A missing backend user id starts registration, which re-enters the
     * chain when it succeeds. A missing username, or the stored value "tester", parks the request
     * in postUsernameRequest and asks the listener for a name. Only when both checks pass does the
     * postponed request run, and a null request, as from login(), just ends here.
     */
    private void _sendRequestRegistered(Request postponedRequest, boolean requestRequiresUsername) {
        String id = LocalVariableSettings.getString(LocalVariable.GeetokUserId, context);
        if (id == null || id.length() == 0) {
            Log.d(Utils.getGTLogTag(this), "No user ID, registring user");
            //We don't have a user ID yet, so the request is pending and we register a user first.
            registerUser(postponedRequest, requestRequiresUsername);
        } else {
            String username = LocalVariableSettings.getString(LocalVariable.GeetokUsername, context);
            if (requestRequiresUsername && (username == null || username.length() == 0 || username.equals("tester"))) {
                Log.d(Utils.getGTLogTag(this), "No username, registring user");
                postUsernameRequest = postponedRequest;
                //Still don't have username, so the request is put on hold and we prompt user for a username.
                listener.onGeetokUsernameRequired(false, false);
            } else {
                if (postponedRequest != null) {
                    Log.d(Utils.getGTLogTag(this), "Executing " + postponedRequest.getClass().getSimpleName() + " request");
                    //We have either both username and userId, or no username is required (only ID)
                    //We execute the postponed request
                    postponedRequest.execute(new RequestDataProvider());
                }
            }
        }
    }

    /**
     * Carries the postponed request and its username need across the registration call.
     */
    private class RegisterUserResponseHandler implements RegisterUserRequest.RegisterUserResponseListener {
        private Request postponedRequest;
        private boolean requestRequiresUsername;

        private RegisterUserResponseHandler(Request postponedRequest, boolean requestRequiresUsername) {
            this.postponedRequest = postponedRequest;
            this.requestRequiresUsername = requestRequiresUsername;
        }

        @Override
        public void onRegisterUserResponseSuccess(boolean needsUsername) {
            if (!needsUsername) {
                listener.onRegistrationCompleted();
            }
            sendRequestLoggedIn(postponedRequest, requestRequiresUsername);
        }

        @Override
        public void onRegisterUserResponseError(String error) {
            Log.d(Utils.getGTLogTag(this), "User update error: " + error);
            // The waiting request fails with this error, so its own listener is told. A null error
            // would read as success there.
            if (postponedRequest != null) {
                postponedRequest.onRequestFailure(new Exception(error == null ? "" : error));
            }
        }
    }

    private class UpdateUserResponseHandler implements UpdateUserRequest.UpdateUserResponseListener {
        @Override
        public void onUpdateUserResponseSuccess(String newUsername, boolean usernameAvailable, Request postponedRequest) {
            Log.d(Utils.getGTLogTag(this), "User updated successfully, usernameAvailable = " + usernameAvailable);
            if (usernameAvailable) {
                listener.onRegistrationCompleted();
                if (postponedRequest != null) {
                    postponedRequest.execute(new RequestDataProvider());
                }
            } else {
                //username taken
                listener.onGeetokUsernameRequired(false, true);
            }
        }

        @Override
        public void onUpdateUserResponseError(String error) {
            // Asks again; the waiting request stays in postUsernameRequest for the next name.
            listener.onGeetokUsernameRequired(false, false);
        }
    }


    private void registerUser(Request postponedRequest, boolean requestRequiresUsername) {
        Log.d(Utils.getGTLogTag(this), "Executing register user request...");
        Request registerUserRequest =
                new RegisterUserRequest(new RegisterUserResponseHandler(postponedRequest, requestRequiresUsername));
        registerUserRequest.execute(new RequestDataProvider());
    }

    private void updateUser(String chosenUsername, Request postUsernameRequest) {
        Log.d(Utils.getGTLogTag(this), "Executing update user request...");
        Request updateUserRequest=
                new UpdateUserRequest(chosenUsername, postUsernameRequest, new UpdateUserResponseHandler());
        updateUserRequest.execute(new RequestDataProvider());
    }


    /**
     * Applies the local effect of a successful action before notifying the listener. The listener
     * is always called, with false on error and true otherwise.
     */
    private class DoActionResponseHandler implements DoActionRequest.ResponseListener {
        private FeedProvider.FeedView feedView;
        private Post post;

        private DoActionResponseHandler(FeedProvider.FeedView feedView, Post post) {
            this.post = post;
            this.feedView = feedView;
        }

        @Override
        public void onDoActionResponse(String postId, String commentId, DoActionRequest.Action action, String error) {
            boolean requestOk = true;
            if (error == null) {
                Log.d(Utils.getGTLogTag(this), action + " action OK for " + post);
                // Only Like and Delete change local state, and other actions just report. Example:
                // a post showing 3 likes is marked liked and shows 4, its id joins the stored
                // likes set, and the cache is written to disk.
                switch (action) {
                    case Like:
                        LocalVariableSettings.addToStringSet(LocalVariable.GeetokLikes, context, post.id);
                        post.liked = true;
                        post.likeCount++;
                        Cache.getInstance().saveToDisk(context);
                        break;
                    case Delete:
                        FeedProvider.deletePost(context, post);
                        break;
                }
            } else {
                Log.d(Utils.getGTLogTag(this), "Do action error: " + error);
                requestOk = false;
            }
            listener.onDoActionCompleted(action, feedView, post, requestOk);
        }
    }

    private class UndoActionResponseHandler implements UndoActionRequest.ResponseListener {
        private FeedProvider.FeedView feedView;
        private Post post;

        private UndoActionResponseHandler(FeedProvider.FeedView feedView, Post post) {
            this.post = post;
            this.feedView = feedView;
        }

        @Override
        public void onUndoActionResponse(String postId, String commentId, UndoActionRequest.Action action, String error) {
            boolean requestOk = true;
            if (error == null) {
                Log.d(Utils.getGTLogTag(this), "Undo " + action + " action OK for " + post);
            } else {
                Log.d(Utils.getGTLogTag(this), "Undo action error: " + error);
                requestOk = false;
            }
            // Only a successful undo of Like changes local state. The id leaves the stored likes
            // set, and the count drops, say from 4 to 3.
            switch (action) {
                case Like:
                    if (error == null) {
                        LocalVariableSettings.removeFromStringSet(LocalVariable.GeetokLikes, context, post.id);
                        post.liked = false;
                        post.likeCount--;
                        Cache.getInstance().saveToDisk(context);
                    }
                    break;
                default:
                    break;
            }

            listener.onUndoActionCompleted(action, feedView, post, requestOk);
        }
    }

    /**
     * Picks how much of the chain the action needs. The username test comes first, so an action
     * that needs both takes the stricter path, and an action needing neither skips login entirely.
     */
    public void doAction(FeedProvider.FeedView feedView, Post post, DoActionRequest.Action action) {
        Log.d(Utils.getGTLogTag(this), "Preparing do " + action.name() + " request...");
        Request request =
                new DoActionRequest(new DoActionResponseHandler(feedView, post), post.findPostId(), post.findCommentId(), action);
        if (action.isRequiresUsername()) {
            sendRequestLoggedIn(request, true);
        } else if (action.isRequiresLogin()) {
            sendRequestLoggedIn(request, false);
        } else {
            request.execute(new RequestDataProvider());
        }
    }

    public void undoAction(FeedProvider.FeedView feedView, Post post, UndoActionRequest.Action action) {
        Log.d(Utils.getGTLogTag(this), "Preparing undo " + action.name() + " request...");
        Request request =
                new UndoActionRequest(new UndoActionResponseHandler(feedView, post), post.findPostId(), post.findCommentId(), action);
        // Every undo needs the app login and backend registration but never a username.
        sendRequestLoggedIn(request, false);
    }


    private class CreatePostResponseHandler implements CreatePostRequest.ResponseListener {
        private FeedProvider.FeedView feedView;
        private View sendButton;

        private CreatePostResponseHandler(FeedProvider.FeedView feedView, View sendButton) {
            this.feedView = feedView;
            this.sendButton = sendButton;
        }

        @Override
        public void onCreatePostResponse(final UserPost post, final String error) {
            // Posted to the main thread because it re-enables the button and updates the feed. The
            // button is re-enabled on failure too, and a null post counts as a failure.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (sendButton != null) {
                        sendButton.setEnabled(true);
                    }
                    if (error == null && post != null) {
                        FeedProvider.addNewPost(context, post, feedView);
                        listener.onPostCreated(feedView, post);
                    } else {
                        Log.e(Utils.getGTLogTag(this), "Failed creating a post: " + error);
                    }
                }
            });
        }
    }

    private class CreateCommentResponseHandler implements CreateCommentRequest.ResponseListener {
        private View sendButton;

        private CreateCommentResponseHandler(View sendButton) {
            this.sendButton = sendButton;
        }

        @Override
        public void onCreateCommentResponse(final UserComment comment, final String error) {
            // Same main-thread handling as for posts. The button comes back in every case, and
            // only a non-null comment without an error reaches the feed and the listener.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (sendButton != null) {
                        sendButton.setEnabled(true);
                    }
                    if (error == null && comment != null) {
                        FeedProvider.addNewComment(context, comment);
                        listener.onCommentCreated(comment);
                    } else {
                        Log.e(Utils.getGTLogTag(this), "Failed creating a post: " + error);
                    }
                }
            });
        }
    }

    /**
     * Posting needs login only, while createComment also needs a username. The new post takes the
     * category of the feed view it is sent from.
     */
    public void createPost(FeedProvider.FeedView feedView, String text, View sendButton) {
        Log.d(Utils.getGTLogTag(this), "Preparing create post request...");
        Request request =
                new CreatePostRequest(new CreatePostResponseHandler(feedView, sendButton), feedView.category, text);
        sendRequestLoggedIn(request, false);
    }

    public void createComment(String postId, String text, View sendButton) {
        Log.d(Utils.getGTLogTag(this), "Preparing create post request...");
        Request request =
                new CreateCommentRequest(new CreateCommentResponseHandler(sendButton), postId, text);
        sendRequestLoggedIn(request, true);
    }

    private class ReadPostResponseHandler implements ReadPostRequest.ResponseListener {
        @Override
        public void onReadPostResponseSuccess(UserPost post) {
            // A null post skips the cache update but still reaches the listener. Errors produce no
            // callback at all.
            if(post != null) {
                FeedProvider.updatePost(context, post);
            }
            listener.onReadPostCompleted(post);
        }

        @Override
        public void onReadPostResponseError(String postId, String error) {
        }
    }


    public void readPost(String postId, long lastViewTimestamp) {
        // Runs at once with no login check, and lastViewTimestamp is sent as the lt query value.
        Request request = new ReadPostRequest(postId, lastViewTimestamp, new ReadPostResponseHandler());
        request.execute(new RequestDataProvider());

    }


}
