/*
 * Maps an app URI to a screen by its host name, compared ignoring case, and starts the matching
 * activity. Hosts that need an id take it from the last path segment, and it must parse as an int.
 * Other hosts either ignore the path or pass the URI on. handleUrl returns true when it started an
 * activity, and false when the host is missing or unknown or its id is invalid.
 */
package com.pelnonex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelnonex.Intents;
import com.pelnonex.activity.AwesomeSettingsActivity;
import com.pelnonex.activity.DialogListActivity;
import com.pelnonex.activity.NotificationsActivity;
import com.pelnonex.activity.TribunalActivity;

public class UrlInterceptions {

    public static final String PHOTO = "photo";
    public static final String STORY = "story";
    public static final String DIALOG = "dialog";
    public static final String DIALOGS = "dialogs";
    public static final String NOTIFICATIONS = "notifications";
    public static final String PHOTOFEED = "timeline";
    public static final String USER = "user";
    public static final String TAG = "tag";
    public static final String POPULAR = "popular";
    public static final String RATE = "rate";
    public static final String AWESOME_SETTINGS = "awesomesettings";
    public static final String SHOW_LAYOUT = "showlayout";
    public static final String SHOW_FILTER = "showfilter";
    public static final String MISSION = "mission";
    public static final String MISSIONS = "missions";
    public static final String CREATE = "create";
    public static final String BADGES = "badges";

    public static boolean handleUrl(Context context, Uri uri) {

        boolean result = true;

        // A URI without a host gives null here and is not handled.
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        String id;
        String param;
        Intent intent;
        if (host.equalsIgnoreCase(PHOTO)) {

            id = uri.getLastPathSegment();
            // The id comes from the last path segment; a missing or non-numeric segment is not
            // handled.
            if (!isId(id)) {
                return false;
            }
            intent = Intents.showPhotoViewByIdIntent(context, Integer.parseInt(id));
            context.startActivity(intent);

        } else if (host.equalsIgnoreCase(USER)) {

            id = uri.getLastPathSegment();
            if (!isId(id)) {
                return false;
            }
            intent = Intents.showProfileIntent(context, Integer.parseInt(id));
            context.startActivity(intent);


        }  else if (host.equalsIgnoreCase(TAG)) {

            param = uri.getLastPathSegment();
            intent = Intents.showStoriesByHashtag(context,param);
            context.startActivity(intent);

        } else if (host.equalsIgnoreCase(STORY)) {

            id = uri.getLastPathSegment();
            if (!isId(id)) {
                return false;
            }
            intent = Intents.showStoryIntent(context, Integer.parseInt(id));
            context.startActivity(intent);

        }  else if (host.equalsIgnoreCase(DIALOG)) {

            id = uri.getLastPathSegment();
            if (!isId(id)) {
                return false;
            }
            intent = Intents.showDialogIntent(context, Integer.parseInt(id));
            context.startActivity(intent);

        } else if (host.equalsIgnoreCase(DIALOGS)) {

            // This host and the following fixed ones ignore the path entirely.
            intent = new Intent(context, DialogListActivity.class);
            context.startActivity(intent);

        }  else if (host.equalsIgnoreCase(NOTIFICATIONS)) {

            intent = new Intent(context, NotificationsActivity.class);
            context.startActivity(intent);

        } else if (host.equalsIgnoreCase(PHOTOFEED)) {

            intent = Intents.showFeedIntent(context);
            context.startActivity(intent);

        } else if (host.equalsIgnoreCase(POPULAR)) {

            intent = Intents.showTopsIntent(context);
            context.startActivity(intent);

        } else if (host.equalsIgnoreCase(RATE)) {

            intent = new Intent(context, TribunalActivity.class);
            context.startActivity(intent);

        }  else if (host.equalsIgnoreCase(AWESOME_SETTINGS)) {

            intent = new Intent(context, AwesomeSettingsActivity.class);
            context.startActivity(intent);

        } else if (host.equalsIgnoreCase(SHOW_LAYOUT)) {

            // The feed intent carries the whole URI as its data; the show filter host below does
            // the same.
            intent = Intents.showFeedIntent(context);
            intent.setData(uri);
            context.startActivity(intent);

        } else if (host.equalsIgnoreCase(SHOW_FILTER)) {

            intent = Intents.showFeedIntent(context);
            intent.setData(uri);
            context.startActivity(intent);

        } else if (host.equalsIgnoreCase(CREATE)) {

            param = uri.getLastPathSegment();
            intent = Intents.showToDoIntent(context);

            if (BADGES.equalsIgnoreCase(param)) {
                intent.putExtra("com.pelnonex.EXTRA_TAB", 1);
            }
            context.startActivity(intent);

        } else {
            // Any other host, such as "mission", starts nothing and yields false.
            result = false;
        }

        return result;

    }

    /**
     * parseInt also throws NumberFormatException for null, so a URI without path segments gives
     * false. Signs are accepted, so "-5" and "+5" count as ids, while values beyond int range do
     * not.
     */
    private static boolean isId(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
