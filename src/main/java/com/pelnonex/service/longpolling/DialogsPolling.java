/*
 * Runs a long-polling loop that repeatedly asks the server for dialog updates keyed by dialog id
 * and turns each update into either a dialog deletion or a batch of new messages. Each onLoop pass
 * builds a request URL with the auth string and a timestamp, waits up to one minute for a JSON
 * reply, then walks the reply's fields. New messages update the shared Storage singleton (unread
 * counts and pending events) and are broadcast locally. When the sender's name is not cached, a
 * dialog service request is started first, and its result re-enters handleAddMessage with
 * userNamesUpdated set. The static isStarted flag, read at the start of each pass, decides whether
 * the loop stops itself.
 */
package com.pelnonex.service.longpolling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.Intents;
import com.pelnonex.JacksonParcer;
import com.pelnonex.R;
import com.pelnonex.Storage;
import com.pelnonex.activity.DialogActivity;
import com.pelnonex.service.DetachableResultsReceiver;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.LoopService;
import com.pelnonex.service.data.DialogMessage;
import com.pelnonex.service.data.DialogMessages;
import com.pelnonex.service.data.DialogObject;
import com.pelnonex.service.data.DialogUser;
import com.pelnonex.service.data.EventObject;
import com.pelnonex.service.data.UserObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public class DialogsPolling extends LoopService {
    public static final String TAG = "DialogsPolling";

    /**
     * One minute in milliseconds, 1 * 60 * 1000 = 60000, used as the long-poll response timeout.
     */
    private static final int RESPONSE_TIME_OUT = 1 * 60 * 1000;

    /**
     * Static, so every instance reads the same flag; when it is false, the next onLoop pass calls
     * stopPolling instead of sending a request.
     */
    public static boolean isStarted = false;
    boolean cancel;

    public DialogsPolling() {
        super(TAG);
    }

    public void startPolling() {
        Log.d(TAG, "startDialogPolling()");
        start();
    }

    public void stopPolling() {
        // Clears Storage's reference to this poller before the loop is stopped.
        Storage.instance.dialogsPolling = null;
        cancel = true;
        stop();
    }

    private boolean needStopPolling() {
        return !isStarted;
    }

    @Override
    protected void onLoop() {
        if (needStopPolling()) {
            stopPolling();
        } else {
            try {
                // Blocks until the server answers or the timeout elapses; network and parse
                // failures arrive as WHPParceException.
                JsonNode rootNode = JacksonParcer.longPollingRequest(getRequest(), RESPONSE_TIME_OUT);
                Log.d(TAG, "got rootNode " + rootNode);
                // A reply that arrives after stop() is dropped rather than applied, so a stopped
                // poller sends no broadcasts.
                if (rootNode != null && !isStopped()) {
                    handleRootNode(rootNode);
                } else if (isStopped()) {
                    Log.w(TAG, "is stopped before message received");
                }
            } catch (JacksonParcer.WHPParceException e) {
                try {
                    // Only connectivity codes cause a pause; any other code falls through, and the
                    // next loop pass polls again at once.
                    if (e.code.equals("no_internet") ||
                        e.code.equals("io_error")) {
                        Log.e(TAG, e.getMessage());
                        WHPLog.w(TAG, "", e);
                        // Waits 50 seconds (50 * 1000 ms) before the loop polls again, so it does
                        // not retry in a tight loop while offline.
                        Thread.sleep(50 * 1000);
                    }
                } catch (Throwable ex) {
                    Log.w(TAG, "", ex);
                }
            }
        }
    }

    /**
     * Returns null when the assembled string cannot be converted to a URL, and that null is passed
     * straight to the request.
     */
    public URL getRequest() {
        URL url = null;
        StringBuilder str = new StringBuilder();
        str.append("https://lpoll.snapshare.example/api/dialog/poll/?");
        if (Storage.instance.isLogged()) {
            str.append(Storage.instance.getAuthString());
        }
        // The current time in milliseconds makes each poll URL distinct; when the user is not
        // logged in, the query is just "?&ts=" plus the time.
        str.append("&ts=").append(System.currentTimeMillis());
        try {
            HttpGet httpGet = new HttpGet(str.toString());
            url = httpGet.getURI().toURL();
        } catch (MalformedURLException e) {
            WHPLog.w(TAG, "", e);
        }
        return url;
    }

    /**
     * Each top-level field name is taken as a dialog id. A non-integer key or an unreadable field
     * throws and is logged, which skips only that field; the remaining fields are still processed.
     */
    private void handleRootNode(JsonNode rootNode) {
        Iterator<String> fieldNames = rootNode.getFieldNames();
        while (fieldNames.hasNext()) {
            String key = fieldNames.next();
            try {
                int dialogID = Integer.parseInt(key);
                JsonNode field = rootNode.get(key);
                // A dialog counts as alive unless the field has an explicit alive value; only 0
                // deletes it. Example: {"42":{"alive":0,...}} removes dialog 42 and broadcasts its
                // id.
                int alive = 1;
                if (field.has("alive")) {
                    alive = field.get("alive").getIntValue();
                }

                DialogMessages messages = new DialogMessages();
                messages.messages = JacksonParcer.getMapper().readValue(
                    field.get("messages"),
                    new TypeReference<List<DialogMessage>>() {
                    });

                if (alive == 0) {
                    sendDeleteDialog(dialogID);
                } else {
                    // false marks this as a first delivery, so the dialog's new-message count may
                    // be raised.
                    handleAddMessage(dialogID, messages, false);
                }
            } catch (Exception e) {
                WHPLog.w(TAG, "", e);
            }
        }
    }

    private void sendDeleteDialog(long dialogId) {
        Storage.instance.deleteDialog(dialogId);
        LocalBroadcastManager.getInstance(getApplicationContext())
            .sendBroadcast(new Intent("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_DELETE")
                .putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", dialogId));
        Log.d(TAG,
            "BROADCAST_INTENT_FILTER_DIALOG_DELETE sended");
    }

    /**
     * Does nothing when dialogId is -1 or when getUserId finds no message from another user. If
     * that user's name is unknown, the batch is deferred to updateUserNames. Otherwise, for a
     * dialog that is not currently open, the unread count grows and events are queued. The batch
     * is broadcast whether or not the dialog is open.
     */
    private void handleAddMessage(
                                  long dialogId,
                                  DialogMessages messages,
                                  boolean userNamesUpdated) {
        Log.v(TAG, "handleAddMessage: threadName = " + Thread.currentThread().getName());
        if (dialogId != -1) {
            long userId = getUserId(messages);

            if (userId != -1) {
                if (Storage.instance.getUserName(userId) == null) {
                    Log.v(TAG, "userName is null and we need to update it");
                    updateUserNames(dialogId, messages);
                } else {
                    if (dialogId != DialogActivity.currentOpenedDialogId) {
                        DialogObject dialog = Storage.instance.getDialog(dialogId);
                        // On the second pass from onDialogGot, userNamesUpdated is true and the
                        // dialog was just stored from the service result, so its count is left as
                        // received.
                        if (dialog != null && !userNamesUpdated) {
                            Log.v(TAG,
                                "handleAddMessage: increase " + dialogId + " newCount from " +
                                    dialog.getNewCount() + " on " + messages.messages.size());
                            // Raises the count by the batch size; for example, a dialog with 2 new
                            // messages that receives 3 more ends with 5.
                            dialog.increaseNewCount(messages.messages.size());
                        }

                        for (DialogMessage msg : messages.messages) {
                            addNewEvent(getApplicationContext(), dialogId, msg);
                        }
                    }
                    sendAddMessage(dialogId, messages);
                }
            }
        }
    }

    /**
     * Starts the dialog service with a result receiver and the pending batch attached; the reply
     * comes back through onReceiveResultListener.
     */
    private void updateUserNames(long dialogId, DialogMessages messages) {
        Intent intent = Intents.getDialogIntent(getApplicationContext(), getReceiver(), dialogId);
        intent.putExtra("com.pelnonex.service.EXTRA_DIALOGS_LIST", messages);
        startService(intent);
    }

    /**
     * Queues an event only for a message from another user in a dialog that is not open. The event
     * text is the message text, or empty when that text is null or the message is a smile. The
     * name string is chosen by type: image, smile or any other type.
     */
    private void addNewEvent(Context context, long dialogId, DialogMessage message) {
        if (message.userid != Storage.instance.getMyId() &&
            dialogId != DialogActivity.currentOpenedDialogId) {
            EventObject event = new EventObject();
            event.id = dialogId;
            event.type = 6;
            event.val = message.text == null ? "" : message.text;
            event.user = new UserObject();
            if (message.type.equals("image")) {
                event.user.name = context.getString(R.string.event_new_photo,
                    Storage.instance.getUserName(message.userid));
            } else if (message.type.equals("smile")) {
                event.val = "";
                event.user.name = context.getString(R.string.event_new_smile,
                    Storage.instance.getUserName(message.userid));
            } else {
                event.user.name = context.getString(R.string.event_new_message,
                    Storage.instance.getUserName(message.userid));
            }
            Storage.instance.newEvents.add(event);
        }
    }

    /**
     * Sends the whole batch together with the dialog id in one local broadcast.
     */
    private void sendAddMessage(long dialogId, DialogMessages messages) {
        Intent intent = new Intent("com.pelnonex.service.BROADCAST_INTENT_FILTER_DIALOG_ADD_MESSAGE");
        intent.putExtra("com.pelnonex.service.EXTRA_DIALOGS_LIST", messages);
        intent.putExtra("com.pelnonex.service.EXTRA_DIALOG_ID", dialogId);
        Log.d(TAG, "BROADCAST_INTENT_FILTER_DIALOG_ADD_MESSAGES sent");
        Intents.logExtras(intent);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Returns the author of the first message not sent by the current user, or -1 when messages is
     * null or every message is the user's own.
     */
    private long getUserId(DialogMessages messages) {
        if (messages != null) {
            for (DialogMessage msg : messages.messages) {
                if (msg.userid != Storage.instance.getMyId()) return msg.userid;
            }
        }
        return -1;
    }

    /**
     * Ignores a dialog that has no user. Otherwise it caches the user's name with last activity 0
     * and stores the dialog before handing the batch back to handleAddMessage.
     */
    private void onDialogGot(DialogObject dialog, DialogMessages messages) {
        DialogUser user = dialog.getUser();
        if (user != null) {
            Storage.instance.setUserName(user.id, user.name);
            Storage.instance.setUserLastActivity(user.id, 0);
            Storage.instance.addDialog(dialog);
            handleAddMessage(dialog.id, messages, true);
        }
    }

    private Handler handler;

    DetachableResultsReceiver.OnReceiveResultListener onReceiveResultListener =
        new DetachableResultsReceiver.OnReceiveResultListener() {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            int requestId = resultData.getInt("com.pelnonex.service.REQUEST_TYPE", -1);
            // Acts only when the request type is 70 and the result code is 3; every other result
            // is ignored.
            if (requestId == 70 && resultCode == 3) {

                DialogObject dialog =
                    resultData.getParcelable("com.pelnonex.service.EXTRA_DIALOG");
                DialogMessages messages =
                    resultData.getParcelable("com.pelnonex.service.EXTRA_DIALOGS_LIST");
                onDialogGot(dialog, messages);
            }
        }
    };

    /**
     * Each call builds a new receiver wired to the same listener instance.
     */
    private DetachableResultsReceiver getReceiver() {
        if (handler == null) handler = new Handler();
        DetachableResultsReceiver receiver = new DetachableResultsReceiver(null);
        receiver.setListener(onReceiveResultListener);
        return receiver;
    }
}
