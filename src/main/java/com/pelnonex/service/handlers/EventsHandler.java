/*
 * Runs event requests: a paged event list (43), clearing events up to a given id (44), and an
 * event count (45). The constructor reads the extras, and getRequest maps reqType to an endpoint
 * on the default API version. requestResult fetches and parses that URL, sending result code 3
 * with the events, or handles the clear reply. Nothing is requested at all when no receiver is
 * set.
 */
package com.pelnonex.service.handlers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelnonex.JacksonParcer;
import com.pelnonex.Storage;
import com.pelnonex.service.data.EventsObject;

import java.net.URL;

public class EventsHandler extends RequestHandler {
    private int reqType;
    int offset;
    int limit;
    private long lastEventId;

    public EventsHandler(Intent intent) {
        super(intent);
        offset = intent.getIntExtra("com.pelnonex.service.EXTRA_OFFSET", -1);
        limit = intent.getIntExtra("com.pelnonex.service.EXTRA_LIMIT", -1);
        reqType = intent.getIntExtra("com.pelnonex.service.REQUEST_TYPE", -1);
		// The id of the last event to clear, or -1 when absent.
		lastEventId = intent.getLongExtra("com.pelnonex.service.EXTRA_NOTIFICATION_ID" , -1);
    }

    @Override
    public URL getRequest() {
        URL url = null;
        if (reqType == 43) { // events list
            HttpUriBuilder sb = new HttpUriBuilder("event/list/", true);
            if (limit > -1 && offset > -1) {
                sb.addPagination(offset, limit);
            }
            url = sb.getURL();
        } else if (reqType == 44) { // clear notifications
			// last_event_id is always sent, -1 included.
			url = new HttpUriBuilder("event/clear/", true)
            .add("last_event_id", lastEventId)
            .getURL();
        } else if (reqType == 45) { // notification count
			// The count endpoint takes no parameters beyond the auth, lang and ts that the builder
			// adds.
			url = new HttpUriBuilder("event/count/", true)
					.getURL();
		}
		return url;
    }

    @Override
    public void requestResult() {
        if (receiver != null) {
            if (reqType == 43) {
                EventsObject events;
                try {
                    events = JacksonParcer.getEvents(getRequest());
                } catch (JacksonParcer.WHPParceException e) {
                    sendErrorMessage(e);
                    return;
                }
                if (events == null) {
                    sendErrorMessage(null);
                } else if (receiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("com.pelnonex.service.REQUEST_TYPE", reqType);
                    bundle.putParcelable("com.pelnonex.service.EXTRA_EVENT_LIST", events);
                    receiver.send(3, bundle);
                }
			} else if (reqType == 44) {
				Bundle b = new Bundle();
				b.putLong("com.pelnonex.service.EXTRA_NOTIFICATION_ID", lastEventId);
 			   	// After checkForOkMessage returns, the cached event count in Storage is set to 0.
 			   	checkForOkMessage(b);
				Log.d("NotificationPanel", "EventsHandler - REQUEST_NOTIFICATION_CLEAR is ok");
				Storage.instance.setEventCount(0);
 			} else if (reqType == 45) {
				EventsObject events = null;
                try {
                    // The count reply uses the same EventsObject parser and the same list key; the
                    // receiver tells it apart by REQUEST_TYPE 45.
                    events = JacksonParcer.getEvents(getRequest());
                } catch (JacksonParcer.WHPParceException e) {
					sendErrorMessage(e);
					return;
                }
                if (events == null) {
                    sendErrorMessage(null);
                } else if (receiver != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("com.pelnonex.service.REQUEST_TYPE", reqType);
					bundle.putParcelable("com.pelnonex.service.EXTRA_EVENT_LIST", events);
					receiver.send(3, bundle);
				}
			}
		}
	}
    
}
