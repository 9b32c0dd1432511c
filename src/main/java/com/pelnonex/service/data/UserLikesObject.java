/*
 * Pairs one user with a list of photos, read from the user and photos keys.
 */
package com.pelnonex.service.data;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class UserLikesObject {
    
    @JsonProperty("user")
    public UserObject user;
    
    @JsonProperty("photos")
    public List<PhotoObject> photos;

}
