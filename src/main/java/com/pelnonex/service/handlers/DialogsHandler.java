/*
 * Turns a dialog-related service intent into one GET request and delivers the parsed reply to the
 * caller's receiver. The constructor copies the extras into fields once. getRequest picks the
 * endpoint and query from reqType. requestResult calls getRequest again, parses the reply with
 * JacksonParcer, and sends result code 3 with a bundle carrying the request type; otherwise it
 * reports through sendErrorMessage. Every endpoint here is built against API version 1. A request
 * type not listed gives a null URL from getRequest and an IllegalAccessError from requestResult.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.DialogMessage;
import com.pelnonex.service.data.DialogMessages;
import com.pelnonex.service.data.DialogObject;
import com.pelnonex.service.data.DialogsObject;

import java.net.URL;

public class DialogsHandler extends RequestHandler {
    /**
     * Selects the dialog operation; it is -1 when the intent has no REQUEST_TYPE, which matches no
     * branch.
     */
    private int reqType;

    /**
     * Sent as the prev parameter of a messages request, and only when it is not negative.
     */
    private long prevId;
    private int offset;
    private int limit;
    private long dialogId;
    private String localUid;

    private long userId;
    private long messageId;
    private String text;
    private String type;
    /**
     * All intent extras, copied into the reply for enter and get requests so the receiver gets the
     * request data back beside the dialog.
     */
    private Bundle input;

    public DialogsHandler(Intent intent) {
        super(intent);
        // page is read but not used by these requests
        intent.getIntExtra("com.pelnonex.service.EXTRA_PAGE", -1);
        // -1 marks an absent numeric extra throughout; getRequest tests against it before adding
        // optional parameters.
        prevId = intent.getLongExtra("com.pelnonex.service.EXTRA_PREV_ID", -1);
        offset = intent.getIntExtra("com.pelnonex.service.EXTRA_OFFSET", -1);
        limit = intent.getIntExtra("com.pelnonex.service.EXTRA_LIMIT", -1);
        reqType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
        userId = intent.getLongExtra("com.pelnonex.service.EXTRA_UID", -1);
        dialogId = intent.getLongExtra("com.pelnonex.service.EXTRA_DIALOG_ID", -1);
        messageId = intent.getLongExtra("com.pelnonex.service.EXTRA_MESSAGE_ID", -1);
        text = intent.getStringExtra("com.pelnonex.service.EXTRA_TEXT");
        type = intent.getStringExtra("com.pelnonex.service.EXTRA_MESSAGE_TYPE");
        localUid = intent.getStringExtra("com.pelnonex.service.EXTRA_CODE");
        input = intent.getExtras();
    }

    @Override
    public URL getRequest() {
        URL url = null;
        if (reqType == 61) { // dialogs list
            HttpUriBuilder sb = new HttpUriBuilder("dialog/list/", true, 1);
            // Pagination is added only when both values are given: offset 20 and limit 10 adds
            // offset=20&limit=10, while an offset of -1 drops both.
            if (limit > -1 && offset > -1) {
                sb.addPagination(offset, limit);
            }
            url = sb.getURL();
        } else if (reqType == 62) { // messages of a dialog
            // dialog_id is always sent, even as -1, while limit and prev are each added only when
            // present.
            HttpUriBuilder sb = new HttpUriBuilder("dialog/messages/", true, 1)
                    .add("dialog_id", dialogId);
            if (limit > -1) {
                sb.add("limit", limit);
            }
            if (prevId > -1) {
                sb.add("prev", prevId);
            }
            url = sb.getURL();
        } else if (reqType == 63) { // enter dialog
            HttpUriBuilder sb = new HttpUriBuilder("dialog/enter/", true, 1);
            // Either or both ids may be sent, and a missing one is skipped.
            if (dialogId != -1) {
                sb.add("dialog_id", dialogId);
            }
            if (userId != -1) {
                sb.add("user_id", userId);
            }
            url = sb.getURL();
        } else if (reqType == 64) { // leave dialog
            HttpUriBuilder sb = new HttpUriBuilder("dialog/leave/", true, 1);
            if (dialogId != -1) {
                sb.add("dialog_id", dialogId);
            }
            url = sb.getURL();
        } else if (reqType == 65) { // add message
            // type and text must be non-null, because HttpUriBuilder throws a NullPointerException
            // when it builds a URL with a null value.
            HttpUriBuilder sb = new HttpUriBuilder("dialog/message/add/", true, 1)
                    .add("dialog_id", dialogId)
                    .add("type", type)
                    .add("text", text);
            url = sb.getURL();
        } else if (reqType == 67) { // delete message
            HttpUriBuilder sb = new HttpUriBuilder("dialog/message/delete/", true, 1)
                    .add("dialog_id", dialogId)
                    .add("message_id", messageId);
            url = sb.getURL();
        } else if (reqType == 68) { // clear dialog
            HttpUriBuilder sb = new HttpUriBuilder("dialog/clear/", true, 1)
                    .add("dialog_id", dialogId);
            url = sb.getURL();
        } else if (reqType == 69) { // acknowledge message
            HttpUriBuilder sb = new HttpUriBuilder("dialog/ack/", true, 1)
                    .add("dialog_id", dialogId)
                    .add("message_id", messageId);
            url = sb.getURL();
        } else if (reqType == 70) { // get dialog
            HttpUriBuilder sb = new HttpUriBuilder("dialog/get/", true, 1)
                    .add("dialog_id", dialogId);
            url = sb.getURL();
        }

        return url;
    }

    @Override
    public void requestResult() {
        if (reqType == 61) {
            DialogsObject dlgs;
            try {
                // The URL is rebuilt here, so each fetch carries a fresh ts parameter.
                dlgs = JacksonParcer.getDialogs(getRequest());
            } catch (JacksonParcer.WHPParceException e) {
                sendErrorMessage(e);
                return;
            }
            // A null result without an exception is still reported as an error, with no exception
            // attached.
            if (dlgs == null) {
                sendErrorMessage(null);
            } else {
                Log.d("DiallogsPolling", "DialogsHandler: got dialogs list");
                // The list is cached in Storage before the receiver check, so it is stored even
                // with no receiver.
                Storage.instance.setDialogsObject(dlgs);
                if (receiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("com.pelnonex.service.REQUEST_TYPE", reqType);
                    bundle.putParcelable("com.pelnonex.service.EXTRA_DIALOGS_LIST", dlgs);
                    receiver.send(3, bundle);
                }
            }
        } else if (reqType == 62) {
            DialogMessages dlgMsgs;
            try {
                dlgMsgs = JacksonParcer.getDialogMessages(getRequest());
            } catch (JacksonParcer.WHPParceException e) {
                sendErrorMessage(e);
                return;
            }
            if (dlgMsgs == null) {
                sendErrorMessage(null);
            } else if (receiver != null) {
                // more is true only for a full page: limit 20 with 20 messages gives true and 13
                // gives false; with no limit (-1) it is always false.
                dlgMsgs.more = (dlgMsgs.messages.size() == limit);
                Bundle bundle = new Bundle();
                bundle.putInt("com.pelnonex.service.REQUEST_TYPE", reqType);
                bundle.putParcelable("com.pelnonex.service.EXTRA_LIST", dlgMsgs);
                receiver.send(3, bundle);
            }
        } else if (reqType == 63
                || reqType == 70) {
            DialogObject dlg;
            try {
                dlg = JacksonParcer.getDialog(getRequest());
            } catch (JacksonParcer.WHPParceException e) {
                sendErrorMessage(e);
                return;
            }
            if (dlg == null) {
                sendErrorMessage(null);
            } else if (receiver != null) {
                // Starting from the request extras lets values such as EXTRA_UID reach the
                // receiver together with the dialog.
                Bundle bundle = new Bundle(input);
                bundle.putInt("com.pelnonex.service.REQUEST_TYPE", reqType);
                bundle.putParcelable("com.pelnonex.service.EXTRA_DIALOG", dlg);
                receiver.send(3, bundle);
            }
        } else if (reqType == 67
                || reqType == 64
                || reqType == 68
                || reqType == 69) {


            // These four types share a status-only reply. The dialog and message ids go to
            // requestAndHandleOkObject, and messageId stays -1 for leave and clear unless the
            // intent supplied one.
            Bundle b = new Bundle();
            b.putLong("com.pelnonex.service.EXTRA_DIALOG_ID", dialogId);
            b.putLong("com.pelnonex.service.EXTRA_MESSAGE_ID", messageId);

            requestAndHandleOkObject(b);
        } else if (reqType == 65) {
            DialogMessage d;
            try {
                d = JacksonParcer.getDialogMessage(getRequest());
            } catch (JacksonParcer.WHPParceException e) {
                // Failures of an added message carry localUid under EXTRA_CODE, so an error can be
                // matched to the message created locally.
                Bundle bundle = new Bundle();
                bundle.putInt("com.pelnonex.service.REQUEST_TYPE", reqType);
                bundle.putString("com.pelnonex.service.EXTRA_CODE", localUid);
                sendErrorMessage(e, bundle);
                return;
            }
            if (d == null) {
                Bundle bundle = new Bundle();
                bundle.putInt("com.pelnonex.service.REQUEST_TYPE", reqType);
                bundle.putString("com.pelnonex.service.EXTRA_CODE", localUid);
                sendErrorMessage(null, bundle);
            } else {
                if (receiver != null) {
                    // The server's message is tagged with the same localUid before delivery.
                    d.localUid = localUid;
                    Bundle bundle = new Bundle();
                    bundle.putInt("com.pelnonex.service.REQUEST_TYPE", reqType);
                    bundle.putParcelable("com.pelnonex.service.EXTRA_MESSAGE", d);
                    receiver.send(3, bundle);
                }
            }
        } else {
            throw new IllegalAccessError();
        }
    }
}
