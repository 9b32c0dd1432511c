/*
 * Vkontakte link of an account: remote user id and integer token status from the JSON.
 */
package com.pelnonex.service.data;

import org.codehaus.jackson.annotate.JsonProperty;

public class SocialVkObject {

    @JsonProperty("uid")
    public String uid;

    @JsonProperty("token_status")
    public int tokenStatus;

}
