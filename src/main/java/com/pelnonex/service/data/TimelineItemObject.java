/*
 * Describes one timeline entry from JSON, carrying a user or users and a photo or photos. The
 * layout fields column, typeId and lastVisit have no JSON key. Equality depends only on the
 * timestamp and the user's id.
 */
package com.pelnonex.service.data;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class TimelineItemObject {

    public static final int COLUMN_LEFT   = 0;
    public static final int COLUMN_RIGHT  = 1;
    public static final int COLUMN_CENTER = 2;

    public static final int TYPE_LIKE     = 0;
    public static final int TYPE_PHOTO    = 1;
    public static final int TYPE_FOLLOW   = 2;

    @JsonProperty("timestamp")
    public int timestamp;

    @JsonProperty("type")
    public String type;

    @JsonProperty("user")
    public UserObject user;

    @JsonProperty("users")
    public List<UserObject> users;

    @JsonProperty("photos")
    public List<PhotoObject> photos;

    @JsonProperty("photo")
    public PhotoObject photo;

    @JsonProperty("group")
    public int group;
    
    public int column;

    /**
     * Starts at -1, outside the TYPE_ range of 0 to 2, so an item that is never assigned a type
     * matches no type constant.
     */
    public int typeId = -1;
    
    public int lastVisit;
    
    @Override
    public String toString() {
        // Leaves out group and column.
        StringBuilder builder = new StringBuilder();
        builder.append("TimelineItemObject [");
        builder.append("timestamp=").append(timestamp);
        builder.append(", type=").append(type);
        builder.append(", user=").append(user);
        builder.append(", users=").append(users);
        builder.append(", photos=").append(photos);
        builder.append(", photo=").append(photo);
        builder.append(", typeId=").append(typeId);
        builder.append(", lastVisit=").append(lastVisit);
        builder.append ("]");
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o==this) {
            return true;
        }
        else if(!(o instanceof TimelineItemObject)) {
            return false;
        }
        else {
            TimelineItemObject oitem = (TimelineItemObject) o;
            return (timestamp == oitem.timestamp && user != null && oitem.user != null && user.id == oitem.user.id);
        }
    }

    
}
