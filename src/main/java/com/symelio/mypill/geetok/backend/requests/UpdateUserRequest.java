/*
 * Asks the backend to set a new username for the current account and reports whether that name was
 * available. A success reply must carry "usernameAvailable". When it does, the name is saved to
 * dataProvider only if accepted. The listener then gets the name, the flag and the
 * postUsernameRequest given to the constructor, which this class only carries and never runs.
 */
package com.symelio.mypill.geetok.backend.requests;

import android.util.Log;

import com.symelio.mypill.geetok.backend.Request;
import com.symelio.mypill.geetok.utils.JsonParser;
import com.symelio.mypill.utils.Utils;

import java.util.Map;

public class UpdateUserRequest extends Request {

    private UpdateUserResponseListener listener;
    /**
     * Kept only to be handed back in the success callback; the error callback does not receive it.
     */
    private Request postUsernameRequest;
    private String username;

    public UpdateUserRequest(String username, Request postUsernameRequest, UpdateUserResponseListener listener) {
        this.listener = listener;
        this.username = username;
        this.postUsernameRequest = postUsernameRequest;
    }

    @Override
    public Object loadDataFromNetwork() {

        Log.d(Utils.getGTLogTag(this), "Sending update user request...");

        return getApi().updateUser(
                dataProvider.getAppKey(),
                dataProvider.getDeviceId(),
                dataProvider.getLangCode(),
                dataProvider.getDeviceName(),
                dataProvider.getEmail(),
                dataProvider.getToken(),
                dataProvider.getFacebookId(),
                dataProvider.getFacebookName(),
                username
        );
    }

    @Override
    protected void onError(String error) {

        listener.onUpdateUserResponseError(error);
    }

    @Override
    protected void onSuccess(Map<String, Object> data) {

        final Boolean usernameAvailable = (new JsonParser(data)).getBoolean("usernameAvailable");

        // If getBoolean yields null, the reply is reported as an error, nothing is saved and the
        // success callback does not run.
        if (usernameAvailable == null) {
            listener.onUpdateUserResponseError("Missing parameter in response.");
        }
        else {

            // The username is stored locally only when the server accepted it.
            if (usernameAvailable) {
                dataProvider.setUsername(username);
            }

            // Called for both results of the check; when the flag is false, the stored username
            // stays as it was.
            listener.onUpdateUserResponseSuccess(username, usernameAvailable, postUsernameRequest);
        }
    }

    public interface UpdateUserResponseListener {
        void onUpdateUserResponseSuccess(String username, boolean usernameAvailable, Request postUsernameRequest);
        void onUpdateUserResponseError(String error);
    }
}
