/*
 * Names each user setting with the parameter string it uses, and offers a reverse lookup from that
 * string back to the constant.
 */
package com.pelnonex.service.data;

import java.util.HashMap;
import java.util.Map;

public enum SettingType {
    APP_RATED("app_rated"),

    EMAIL_DAILY("email_daily"),
    EMAIL_NEWS("email_news"),
    EMAIL_MESSAGES("email_messages"),
    EMAIL_COMMENTS("email_comments"),
    EMAIL_FOLLOWERS("email_followers"),
    EMAIL_MENTIONS("email_mentions"),

    PUSH_LIKES("push_likes"),
    PUSH_FOLLOWERS("push_followers"),
    PUSH_COMMENTS("push_comments"),
    PUSH_MESSAGES("push_messages"),
    PUSH_MENTIONS("push_mentions");

    private static final Map<String, SettingType> typesMap;

    static {
        typesMap = new HashMap<String, SettingType>();
        for (SettingType type : SettingType.values()) {
            typesMap.put(type.getParamName(), type);
        }
    }

    private final String paramName;

    SettingType(String paramName) {
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }

    /**
     * Returns null for any unknown or null name. Example: "email_daily" gives EMAIL_DAILY, but
     * "daily" gives null.
     */
    public static SettingType getSettingType(String paramName) {
        return typesMap.get(paramName);
    }
}
