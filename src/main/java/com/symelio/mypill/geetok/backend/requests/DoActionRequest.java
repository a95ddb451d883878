/*
 * Performs one user action, such as like, report, delete, view or lock, on a post or on one of its
 * comments. The Action enum maps each constant to the string sent to the server and records
 * whether it needs a login and a username. loadDataFromNetwork sends that string with the two ids
 * and the account values. Both outcomes call the same listener method with the original ids and
 * action.
 */
package com.symelio.mypill.geetok.backend.requests;

import android.util.Log;

import com.symelio.mypill.geetok.backend.Request;
import com.symelio.mypill.utils.Utils;

import java.util.Map;

public class DoActionRequest extends Request {

    private ResponseListener listener;
    private String commentId;
    private String postId;

    public enum Action {

        Like("like", true, false),
        Report("report", true, false),
        Delete("delete", true, true),
        View("view", false, false),
        Lock("lock", true, true);

        private String str;
        private boolean requiresUsername;
        private boolean requiresLogin;

        /**
         * The arguments come in the order login then username, unlike the field order. So Delete
         * and Lock require both, Like and Report require only a login, and View requires neither.
         */
        Action(String str, boolean requiresLogin, boolean requiresUsername) {
            this.str = str;
            this.requiresLogin = requiresLogin;
            this.requiresUsername = requiresUsername;
        }

        public boolean isRequiresLogin() {
            return requiresLogin;
        }

        public boolean isRequiresUsername() {
            return requiresUsername;
        }

        @Override
        public String toString() {
            // Returns the wire string that loadDataFromNetwork sends as the action parameter, for
            // example "like" for Like.
            return str;
        }
    };

    private Action action;

    public DoActionRequest(ResponseListener listener, String postId, String commentId, Action action) {
        this.listener = listener;
        this.postId = postId;
        this.action = action;
        this.commentId = commentId;
    }

    @Override
    public Object loadDataFromNetwork() {

        Log.d(Utils.getGTLogTag(this), "Sending do action request...");

        return getApi().doAction(
                dataProvider.getAppKey(),
                dataProvider.getDeviceId(),
                dataProvider.getLangCode(),
                dataProvider.getDeviceName(),
                dataProvider.getEmail(),
                dataProvider.getToken(),
                dataProvider.getFacebookId(),
                postId,
                action.toString(),
                commentId);
    }

    @Override
    protected void onError(String error) {

        // The ids and action are echoed back so the listener can tell which action failed.
        listener.onDoActionResponse(postId, commentId, action, error);
    }

    @Override
    protected void onSuccess(Map<String, Object> data) {

        // A null error signals success; the response body is not read.
        listener.onDoActionResponse(postId, commentId, action, null);
    }

    public interface ResponseListener {
        void onDoActionResponse(String postId, String commentId, Action action, String error);
    }
}
