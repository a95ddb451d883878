/*
 * Each GeetokConnector callback is handled here for one activity and, except a read that returned
 * no post, is posted with runOnUiThread and turned into calls on the ActivityListener. Answers to
 * creating a post or comment and to doing or undoing an action first call stopLoadingIndication,
 * so each finished request takes one count off the screen's loading indicator, and then either
 * report the post or show a failure toast. A username request opens a dialog whose answer goes
 * back to the same connector through setChosenUsername. The activity, listener and connector are
 * fixed at construction and shared by every callback.
 */
package com.symelio.mypill.geetok.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.symelio.mypill.R;
import com.symelio.mypill.geetok.backend.GeetokConnector;
import com.symelio.mypill.geetok.backend.requests.DoActionRequest;
import com.symelio.mypill.geetok.backend.requests.UndoActionRequest;
import com.symelio.mypill.geetok.dao.Post;
import com.symelio.mypill.geetok.dao.UserComment;
import com.symelio.mypill.geetok.dao.UserPost;
import com.symelio.mypill.geetok.feed.FeedProvider;
import com.symelio.mypill.utils.Utils;

/**
 * Passes the connector's callbacks, which may arrive on a background thread, to an activity on
 * its UI thread, and asks the user for a username when the connector needs one.
 */
public class ConnectorHandler implements GeetokConnector.ConnectorListener {

    /**
     * Implemented by the screens that use the connector. Every call runs on the UI thread.
     */
    public interface ActivityListener {
        /**
         * FeedActivity counts starts and stops, so each start needs exactly one matching stop for
         * its progress bar to end.
         */
        void startLoadingIndication();

        void stopLoadingIndication();

        void registrationCompleted();

        void postChanged(FeedProvider.FeedView feedView, Post post);

        void postCreated(Post post);

        /**
         * Called only for a successful Delete action; a failed one shows the error toast instead.
         */
        void postDeleted(Post post);

        /**
         * Never receives null, because onReadPostCompleted returns before posting when the post is
         * null.
         */
        void postArrived(UserPost post);
    }

    /**
     * Used both as the thread to run callbacks on and as the context for the toast and the
     * username dialog.
     */
    private Activity activity;
    private ActivityListener listener;
    private GeetokConnector connector;

    public ConnectorHandler(Activity activity, ActivityListener listener, GeetokConnector connector) {
        this.activity = activity;
        this.listener = listener;
        this.connector = connector;
    }

    @Override
    public void onPostCreated(FeedProvider.FeedView feedView, UserPost post) {
        created(post);
    }

    @Override
    public void onCommentCreated(UserComment comment) {
        created(comment);
    }

    /**
     * Shared by post and comment creation; a UserComment is passed on as a Post. The loading count
     * is lowered before postCreated runs.
     */
    private void created(final Post post) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.stopLoadingIndication();
                listener.postCreated(post);
            }
        });
    }

    @Override
    public void onUndoActionCompleted(UndoActionRequest.Action action, final FeedProvider.FeedView feedView,
            final Post post, final boolean success) {
        // Activity.runOnUiThread runs the task at once when already on the UI thread, and queues
        // it otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.stopLoadingIndication();
                if (success) {
                    listener.postChanged(feedView, post);
                } else {
                    showError();
                }
            }
        });
    }

    @Override
    public void onDoActionCompleted(final DoActionRequest.Action action, final FeedProvider.FeedView feedView,
            final Post post, final boolean success) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.stopLoadingIndication();
                // Failure is checked before the action type, so a failed Delete shows the toast
                // and postDeleted is not called.
                if (!success) {
                    showError();
                } else if (action == DoActionRequest.Action.Delete) {
                    listener.postDeleted(post);
                } else {
                    listener.postChanged(feedView, post);
                }
            }
        });
    }

    @Override
    public void onReadPostCompleted(final UserPost post) {
        // The connector passes on a null post when the response held none; there is nothing to
        // show then.
        if (post == null) {
            Log.d(Utils.getGTLogTag(this), "Read post returned no post");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.postArrived(post);
            }
        });
    }

    @Override
    public void onRegistrationCompleted() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.registrationCompleted();
            }
        });
    }

    @Override
    public void onGeetokUsernameRequired(final boolean invalidUsername, final boolean usernameExists) {
        // The dialog has to be built and shown on the UI thread, so the flags are captured as
        // finals and passed on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                askForUsername(invalidUsername, usernameExists);
            }
        });
    }

    /**
     * The chosen name goes to the connector, which checks it and calls back here again when it is
     * invalid or taken, or when the server can't be asked. Cancelling drops the request that waited
     * for the name.
     */
    private void askForUsername(boolean invalidUsername, boolean usernameExists) {
        // Nothing is shown once the activity is finishing, since its window is going away.
        if (activity.isFinishing()) {
            return;
        }
        // Invalid wins over taken: with both flags true the invalid message is shown.
        int message = R.string.geetok_username_prompt;
        if (invalidUsername) {
            message = R.string.geetok_username_invalid;
        } else if (usernameExists) {
            message = R.string.geetok_username_taken;
        }

        final EditText usernameText = new EditText(activity);
        usernameText.setSingleLine(true);
        // Plain single-line text with suggestions off, so the keyboard does not autocorrect the
        // name.
        usernameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.geetok_username_title)
                .setMessage(message)
                .setView(usernameText)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is sent as typed, with no trimming, and may be empty; any
                        // checking is left to the connector.
                        connector.setChosenUsername(usernameText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel and a dismissal by back key or outside touch both only lower the
                        // loading count; the connector is not told.
                        listener.stopLoadingIndication();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.stopLoadingIndication();
                    }
                })
                .show();
    }

    /**
     * Used for failed do and undo actions; a short toast on the activity.
     */
    private void showError() {
        Toast.makeText(activity, R.string.geetok_request_failed, Toast.LENGTH_SHORT).show();
    }
}
