// Stand-in for the KakaoLink SDK (com.kakaotalk.KakaoLink), not served: an app link sent through the
// KakaoTalk app, which is started by a kakaolink:// intent when an installed app answers it.
package com.kakaotalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KakaoLink {

    private final Context context;

    private KakaoLink(Context context) {
        this.context = context;
    }

    public static KakaoLink getLink(Context context) {
        return new KakaoLink(context);
    }

    /** True when an installed app answers kakaolink:// links. */
    public boolean isAvailableIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaolink://sendurl"));
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
                                 String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray) {
        JSONArray metaInfo = new JSONArray();
        for (Map<String, String> info : metaInfoArray) {
            metaInfo.put(new JSONObject(info));
        }
        Uri link = Uri.parse("kakaolink://sendurl").buildUpon()
                .appendQueryParameter("url", url)
                .appendQueryParameter("msg", message)
                .appendQueryParameter("appid", appId)
                .appendQueryParameter("appver", appVer)
                .appendQueryParameter("appname", appName)
                .appendQueryParameter("type", "app")
                .appendQueryParameter("encoding", encoding)
                .appendQueryParameter("metainfo", metaInfo.toString())
                .build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, link));
    }
}
