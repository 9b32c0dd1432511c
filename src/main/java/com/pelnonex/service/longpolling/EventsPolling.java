/*
 * Runs a long-polling loop for account events and rewards. Each pass requests the event endpoint
 * with the auth string and a timestamp, waits up to one minute, and passes the JSON reply to
 * handleRootNode. That method broadcasts new events, queues them in Storage when the notifications
 * screen is not showing, and may start an approve-photos service request whose result is
 * rebroadcast. Rewards in the same reply add rate points and badges to Storage, and each kind
 * triggers its own broadcast. The static isStarted flag is checked on each pass to decide when the
 * loop stops itself.
 */
package com.pelnonex.service.longpolling;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.fenteren.libraries.utils.WHPLog;
import com.pelnonex.Intents;
import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.activity.NotificationsActivity;
import com.pelnonex.service.DetachableResultsReceiver;
import com.pelnonex.service.LocalBroadcastManager;
import com.pelnonex.service.LoopService;
import com.pelnonex.service.data.BadgeObject;
import com.pelnonex.service.data.EventObject;
import com.pelnonex.service.data.RewardObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.codehaus.jackson.JsonNode;

public class EventsPolling extends LoopService {
    public static final String TAG = "EventsPolling";

    /**
     * One minute in milliseconds, 1 * 60 * 1000 = 60000, used as the long-poll timeout.
     */
    private static final int RESPONSE_TIME_OUT = 1 * 60 * 1000;

    public static boolean isStarted = false;
    boolean cancel;
    private Handler handler;

    public EventsPolling() {
        super("EventsPolling");
    }

    public void startPolling() {
        Log.d(TAG, "startEventsPolling()");
        start();
    }

    public void stopPolling() {
        Log.d(TAG, "stopEventsPolling");
        // Clears Storage's reference to this poller before the loop stops.
        Storage.instance.eventsPolling = null;
        stop();
        cancel = true;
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
                JsonNode rootNode = JacksonParcer.longPollingRequest(getRequest(), RESPONSE_TIME_OUT);
                Log.d(TAG, "got rootNode " + rootNode);
                // A reply that arrives after the loop has stopped is discarded.
                if (rootNode != null && !isStopped()) {
                    handleRootNode(rootNode);
                }
            } catch (JacksonParcer.WHPParceException e) {
                try {
                    // Only no_internet and io_error cause the 50-second pause; any other code is
                    // retried on the next pass.
                    if (e.code.equals("no_internet") ||
                        e.code.equals("io_error")) {
                        Log.e(TAG, e.getMessage());
                        Thread.sleep(50 * 1000);
                    }
                } catch (Throwable ex) {
                    WHPLog.e(TAG, "Error in Threar.sleep", ex);
                }
            }
        }
    }

    /**
     * Events and rewards are read independently from the same reply. A WHPParceException thrown
     * here reaches the catch in onLoop, which pauses only for connectivity codes.
     */
    private void handleRootNode(JsonNode rootNode) throws JacksonParcer.WHPParceException {
        ArrayList<EventObject> events = JacksonParcer.getEvents(rootNode);

        if (events != null && !events.isEmpty()) {
            // Events are queued as pending only while NotificationsActivity is not on screen, but
            // the broadcast below is sent either way.
            if (!NotificationsActivity.isOnScreen) addNewEvents(events);
            Intent intent = new Intent("com.pelnonex.service.BROADCAST_INTENT_FILTER_NEW_EVENTS");
            intent.putExtra("com.pelnonex.service.EXTRA_EVENT_LIST", events);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            // One service request is started for each matching event, so three events with types
            // between 10 and 12 start three requests.
            for (EventObject event : events) {
                boolean isEventApprovePhotos =
                    event.type == 10 ||
                    event.type == 11 ||
                    event.type == 12;
                if (isEventApprovePhotos) {
                    intent = Intents.getMyApprovePhotosIntent(this, getReceiver());
                    startService(intent);
                }
            }
        }

        ArrayList<RewardObject> rewards = JacksonParcer.getRewards(rootNode);
        Log.v(TAG, "rewards got: " + (rewards == null ? 0 : rewards.size()));
        if (rewards != null && !rewards.isEmpty()) {
            // Counts rewards by type, ignoring case. Rate-point rewards are also queued in
            // Storage, while badge rewards are only counted here and fetched separately below.
            int ratePointCount = 0, badgeCount = 0;
            for (RewardObject reward : rewards) {
                if ("rate_points".equalsIgnoreCase(reward.getType())) {
                    ratePointCount++;
                    Storage.instance.newRatePoints.add(reward);
                } else if ("badge".equalsIgnoreCase(reward.getType())) {
                    badgeCount++;
                }
            }
            if (ratePointCount > 0) {
                Log.d(TAG, "send ACTION_RECEIVED_RATE_POINTS");
                Intent intent = new Intent("com.wehearpics.ACTION_RECEIVED_RATE_POINTS");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
            if (badgeCount > 0) {
                // Reset so the count now covers only badges actually added. Badges with id -1, a
                // type other than badge, or already present in newBadges (by BadgeObject equality)
                // are skipped, and no broadcast is sent if none are added.
                badgeCount = 0;
                ArrayList<BadgeObject> badgers = JacksonParcer.getBadgeRewards(rootNode);
                if (badgers != null) {
                    for (BadgeObject badge : badgers) {
                        if (badge.id != -1 && "badge".equalsIgnoreCase(badge.type)) {
                            if (!Storage.instance.newBadges.contains(badge)) {
                                Storage.instance.newBadges.add(badge);
                                badgeCount++;
                            }
                        }
                    }
                }

                if (badgeCount > 0) {
                    Log.d(TAG, "send ACTION_RECEIVED_BADGE");
                    Intent intent = new Intent("com.pelnonex.ACTION_RECEIVED_BADGE");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
        }
    }

    private void addNewEvents(ArrayList<EventObject> events) {
        Log.d(TAG, "addNewEvents");
        for (EventObject event : events) {
            Storage.instance.newEvents.add(event);
        }
    }

    /**
     * Builds the request URL the same way as the dialog poller and returns null if the URL is
     * malformed.
     */
    private URL getRequest() {
        URL url = null;
        StringBuilder str = new StringBuilder();
        str.append("https://lpoll.snapshare.example/api/event/poll/?");
        if (Storage.instance.isLogged()) {
            str.append(Storage.instance.getAuthString());
        }
        str.append("&ts=").append(System.currentTimeMillis());
        try {
            HttpGet httpGet = new HttpGet(str.toString());
            url = httpGet.getURI().toURL();
        } catch (MalformedURLException e) {
            WHPLog.w(TAG, "", e);
        }
        return url;
    }

    DetachableResultsReceiver.OnReceiveResultListener onReceiveResultListener =
        new DetachableResultsReceiver.OnReceiveResultListener() {

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            int requestId = resultData.getInt("com.pelnonex.service.REQUEST_TYPE", -1);
            // Rebroadcasts only when the request type is 117 and the result code is 3.
            if (requestId == 117 && resultCode == 3) {
                Intent intent =
                    new Intent("com.pelnonex.service.ACTION_APPROVE_PHOTOS_CHANGED");
                LocalBroadcastManager.getInstance(EventsPolling.this).sendBroadcast(intent);
            }
        }
    };

    /**
     * Each call builds a new receiver bound to the shared listener.
     */
    private DetachableResultsReceiver getReceiver() {
        if (handler == null) handler = new Handler();
        DetachableResultsReceiver receiver = new DetachableResultsReceiver(null);
        receiver.setListener(onReceiveResultListener);
        return receiver;
    }
}
