/*
 * Holds one reward that Jackson fills from JSON into private fields. The values are exposed
 * through read-only getters, and the object is passed between Android components as a Parcelable.
 * The TYPE_ and CODE_ constants name string values for the type and code fields, but nothing here
 * checks incoming values against them.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class RewardObject implements Parcelable {

    public static final String TYPE_BADGE = "badge";
    public static final String TYPE_RATE_POINTS = "rate_points";
    public static final String TYPE_AWESOME = "awesome";

    public static final String CODE_APPROVED = "approved";
    public static final String CODE_PROFILE_PROMO = "profile_promo";
    public static final String CODE_PHOTO_PROMO = "photo_promo";
    public static final String CODE_CONNECT = "connect";
    public static final String CODE_INVITE = "invite";
    public static final String CODE_APPSTORE = "appstore";
    public static final String CODE_SHARE = "share";
    public static final String CODE_SHARE_SELF = "share_self";
    public static final String CODE_AVATAR = "avatar";
    public static final String CODE_COVER = "cover";
    public static final String CODE_BIO = "bio";
    
    @JsonProperty("code")
    private String code;
    @JsonProperty("type")
    private String type;
    @JsonProperty("is_repeatable")
    private boolean isRepeatable;
    @JsonProperty("points")
    private int points;

    @JsonIgnore
    public String getCode() {
        return code;
    }

    @JsonIgnore
    public String getType() {
        return type;
    }

    @JsonIgnore
    public boolean isRepeatable() {
        return isRepeatable;
    }

    @JsonIgnore
    public int getPoints() {
        return points;
    }
    
    // ===================================
    // Parcelable implementation
    // ===================================

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(type);
        // The boolean travels as an int: 1 for true and 0 for false.
        dest.writeInt(isRepeatable ? 1 : 0);
        dest.writeInt(points);
    }

    /**
     * Rebuilds each instance through the private Parcel constructor; newArray only allocates an
     * array of nulls.
     */
    public static final Parcelable.Creator<RewardObject> CREATOR =
            new Parcelable.Creator<RewardObject>() {
        public RewardObject createFromParcel(Parcel in) {
            return new RewardObject(in);
        }

        public RewardObject[] newArray(int size) {
            return new RewardObject[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote: code, type, repeat flag, points. Changing
     * one side without the other shifts every later value, and any value other than 1 reads back
     * as not repeatable.
     */
    private RewardObject(Parcel in) {
        this.code = in.readString();
        this.type = in.readString();
        this.isRepeatable = in.readInt() == 1;
        this.points = in.readInt();
    }

    /**
     * Jackson needs a no-argument constructor to create instances; fields stay null, false and 0
     * until the JSON fills them.
     */
    public RewardObject ( ) {
    }
    
}
