/*
 * Registers the current device and account with the backend and saves the returned user id and
 * username into dataProvider. The listener learns only whether a username is still needed, not the
 * values themselves.
 */
package com.symelio.mypill.geetok.backend.requests;

import android.util.Log;

import com.symelio.mypill.geetok.backend.Request;
import com.symelio.mypill.utils.Utils;

import java.util.Map;

public class RegisterUserRequest extends Request {

    private RegisterUserResponseListener listener;

    public RegisterUserRequest(RegisterUserResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public Object loadDataFromNetwork() {

        Log.d(Utils.getGTLogTag(this), "Sending register user request...");

        return getApi().registerUser(
                dataProvider.getAppKey(),
                dataProvider.getDeviceId(),
                dataProvider.getLangCode(),
                dataProvider.getDeviceName(),
                dataProvider.getEmail(),
                dataProvider.getToken(),
                dataProvider.getFacebookId(),
                dataProvider.getFacebookName()
        );
    }

    @Override
    protected void onError(String error) {

        listener.onRegisterUserResponseError(error);
    }

    @Override
    protected void onSuccess(Map<String, Object> data) {

        String username = (String) data.get("username");
        String userId = (String) data.get("id");
        // The user id is stored whenever one came back; a username only when there is one.
        if (userId != null) {
            dataProvider.setUserId(userId);

            // A username is saved only together with an id, so a reply that holds a username but
            // no id saves nothing.
            if (username != null) {
                dataProvider.setUsername(username);
            }
        }

        // usernameMissing depends only on the username. A reply with neither id nor username still
        // reaches the success callback, with usernameMissing true.
        listener.onRegisterUserResponseSuccess(username == null);
    }

    public interface RegisterUserResponseListener {
        void onRegisterUserResponseSuccess(boolean usernameMissing);
        void onRegisterUserResponseError(String error);
    }
}
