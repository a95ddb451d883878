/*
 * Reverses an action done earlier on a post or comment; its Action enum has only Like, sent as
 * "like". The ids and the action string go to undoAction together with the account values from
 * dataProvider. Both outcomes call onUndoActionResponse with the original ids and action, and the
 * error is null on success.
 */
package com.symelio.mypill.geetok.backend.requests;

import android.util.Log;

import com.symelio.mypill.geetok.backend.Request;
import com.symelio.mypill.utils.Utils;

import java.util.Map;

public class UndoActionRequest extends Request {

    private ResponseListener listener;
    private String commentId;
    private String postId;

    /**
     * This enum is a separate type from DoActionRequest.Action, so listeners receive this type and
     * not that one.
     */
    public enum Action {

        Like("like");

        private String str;

        Action(String str) {
            this.str = str;
        }

        @Override
        public String toString() {
            return str;
        }
    };

    private Action action;

    public UndoActionRequest(ResponseListener listener, String postId, String commentId, Action action) {
        this.listener = listener;
        this.postId = postId;
        this.action = action;
        this.commentId = commentId;
    }

    @Override
    public Object loadDataFromNetwork() {

        Log.d(Utils.getGTLogTag(this), "Sending do action request...");

        return getApi().undoAction(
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

        listener.onUndoActionResponse(postId, commentId, action, error);
    }

    @Override
    protected void onSuccess(Map<String, Object> data) {

        // The response body is not read; a null error alone signals success.
        listener.onUndoActionResponse(postId, commentId, action, null);
    }

    public interface ResponseListener {
        void onUndoActionResponse(String postId, String commentId, Action action, String error);
    }
}
