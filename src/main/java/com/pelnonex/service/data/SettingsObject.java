/*
 * Holds a user's notification settings, split into email and push sub-objects plus an opengraph
 * flag. It answers whether one SettingType is on by reading the matching sub-object field.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class SettingsObject {

	@JsonProperty("email")
	public SettingsEmailObject email;

	@JsonProperty("push")
	public SettingsPushObject push;

	@JsonProperty("opengraph")
	public boolean opengraph;

    /**
     * Each EMAIL_ or PUSH_ constant maps to one boolean in its sub-object, and a null sub-object
     * counts as off. APP_RATED has no case and yields false, and a null argument throws
     * NullPointerException from the switch. Example: PUSH_LIKES with push null returns false
     * without reading likes.
     */
    public boolean isNotificationSet(SettingType notificationType) {
        boolean result = false;
        switch (notificationType) {
            case EMAIL_DAILY:
                result = (this.email != null && this.email.daily);
                break;
            case EMAIL_NEWS:
                result = (this.email != null && this.email.news);
                break;
            case EMAIL_MESSAGES:
                result = (this.email != null && this.email.messages);
                break;
            case EMAIL_COMMENTS:
                result = (this.email != null && this.email.comments);
                break;
            case EMAIL_FOLLOWERS:
                result = (this.email != null && this.email.followers);
                break;
            case EMAIL_MENTIONS:
                result = (this.email != null && this.email.mentions);
                break;
            case PUSH_LIKES:
                result = (this.push != null && this.push.likes);
                break;
            case PUSH_FOLLOWERS:
                result = (this.push != null && this.push.followers);
                break;
            case PUSH_COMMENTS:
                result = (this.push != null && this.push.comments);
                break;
            case PUSH_MESSAGES:
                result = (this.push != null && this.push.messages);
                break;
            case PUSH_MENTIONS:
                result = (this.push != null && this.push.mentions);
                break;
        }
        return result;
    }

}
