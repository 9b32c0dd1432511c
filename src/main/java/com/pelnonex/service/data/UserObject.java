/*
 * Holds a user profile that Jackson parses from JSON, where each annotated field maps to a
 * response key and unknown keys are skipped, and carries it between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor must handle the same fields in the
 * same order, so a new field has to be added to both at the same position. Identity rests on the
 * numeric id alone: equals and hashCode ignore every other field. The small square photo URL comes
 * from the nested photo object.
 */
package com.pelnonex.service.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserObject implements Parcelable,PhotoSmallSquareUrl{
    public static final String TAG = "whp.UserObject";
    private static final String MAP_KEY_PROGRESS = "progress";

    @JsonProperty("background")
    public BackgroundObject background;
    @JsonProperty("bio")
    public String bio;
    @JsonProperty("vk_name")
    public String vkName;
    @JsonProperty("fb_name")
    public String fbName;
    @JsonProperty("tw_name")
    public String twName;

    @JsonProperty("vk_id")
    public String vkId;
    @JsonProperty("fb_id")
    public String fbId;
    @JsonProperty("tw_id")
    public String twId;

    @JsonProperty("photos_count")
    public int photosCount;

    @JsonProperty("is_awesome")
    public boolean isAwesome;

    @JsonProperty("banned")
    public boolean banned;

    @JsonProperty("rate_battery")
    public float rateBattery;
    @JsonProperty("rate_points")
    public float ratePoints;

    @JsonProperty("progress")
    public ProgressObject progress;

    @Deprecated
    @JsonProperty("token")
    public String token;

    @JsonProperty("lazy")
    public boolean lazy;
    @JsonProperty("first_name")
    public String firstName;
    @JsonProperty("last_name")
    public String lastName;
    @JsonProperty("name")
    public String name;
    @JsonProperty("new_user")
    public boolean newUser;
    @JsonProperty("free_sms_count")
    public int freeSmsLeft;
    @JsonProperty("events")
    public int events;
    @JsonProperty("followers_count")
    public int followersCount;
    @JsonProperty("followings_count")
    public int followingCount;
    @JsonProperty("id")
    public long id;
    @JsonProperty("follow")
    private String follow;
    @JsonProperty("photo")
	public PhotoObject photo;
    /**
     * Not mapped from JSON and not parcelled; setFollow derives it from follow, including when a
     * parcel is read.
     */
    public boolean following;
    @JsonProperty("awesome_account")
    public AwsomnessObject awesomness;

    /**
     * Keeps following in step with follow: parseBoolean yields true only for "true" in any letter
     * case, so "TRUE" gives true while null or "1" give false.
     */
    public void setFollow(String follow) {
        this.follow = follow;
        following = Boolean.parseBoolean(follow);
    }

    public String getFollow() {
        return follow;
    }

    @Override
    public int describeContents() {
	return 0;
    }

    public boolean isAwesome() {
	return isAwesome;
    }

    public void setAwesome(boolean isAwesome) {
	this.isAwesome = isAwesome;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeByte((byte) (lazy ? 1 : 0));
	dest.writeString(firstName);
	dest.writeString(lastName);
	dest.writeString(name);
	dest.writeByte((byte) (newUser ? 1 : 0));
	dest.writeString(token);
	dest.writeInt(freeSmsLeft);
	dest.writeInt(events);
	dest.writeInt(followersCount);
	dest.writeInt(followingCount);
	dest.writeLong(id);
	dest.writeString(follow);
	dest.writeParcelable(photo, flags);
	dest.writeParcelable(background, flags);
	
	dest.writeString(bio);
	dest.writeString(vkName);
	dest.writeString(fbName);
	dest.writeString(twName);
	dest.writeString(vkId);
	dest.writeString(fbId);
	dest.writeString(twId);
	dest.writeInt(photosCount);
	
	dest.writeByte((byte) (isAwesome ? 1 : 0));
	dest.writeByte((byte) (banned ? 1 : 0));
	
	dest.writeFloat(rateBattery);
	dest.writeFloat(ratePoints);
	
	// The progress object goes through a Bundle as a Serializable under MAP_KEY_PROGRESS rather
	// than as a Parcelable; a null progress is stored and read back as null.
	Bundle progressBundle = new Bundle();
	progressBundle.putSerializable(MAP_KEY_PROGRESS, progress);
	dest.writeBundle(progressBundle);
    }
 
    public static final Parcelable.Creator<UserObject> CREATOR = new Parcelable.Creator<UserObject>() {
	public UserObject createFromParcel(Parcel in) {
	    return new UserObject(in);
	}
 
	public UserObject[] newArray(int size) {
	    return new UserObject[size];
	}
    };
 
    public UserObject() {
    	;
    }
    
    private UserObject(Parcel in) {
	lazy = in.readByte() == 1;
	firstName = in.readString();
	lastName = in.readString();
	name = in.readString();
	newUser = in.readByte() == 1;
	token = in.readString();
	freeSmsLeft = in.readInt();
	events = in.readInt();
	followersCount = in.readInt();
	followingCount = in.readInt();
	id = in.readLong();
	// Goes through setFollow so that following is rebuilt from the string, since the boolean
	// itself is not in the parcel.
	setFollow(in.readString());
	
	photo = in.readParcelable(PhotoObject.class.getClassLoader());
	background = in.readParcelable(BackgroundObject.class.getClassLoader());
	
	bio = in.readString();
	vkName = in.readString();
	fbName = in.readString();
	twName = in.readString();
	vkId = in.readString();
	fbId = in.readString();
	twId = in.readString();
	photosCount = in.readInt();
	isAwesome = in.readByte() == 1;
	banned = in.readByte() == 1;
	
	rateBattery = in.readFloat();
	ratePoints = in.readFloat();
	
	// The class loader is set before get so the bundle can resolve the ProgressObject class when
	// it unpacks the value.
	Bundle progressBundle = in.readBundle();
	progressBundle.setClassLoader(ProgressObject.class.getClassLoader());
	progress = (ProgressObject)progressBundle.get(MAP_KEY_PROGRESS);
    }
 
    /**
     * Returns the name, or an empty string when name is null.
     */
    public String toString(){
    	StringBuilder sb = new StringBuilder();
    	
    	if (name != null) {
    		sb.append(name);
    	}
    	
    	return sb.toString();
    }
    
    @Override
    public boolean equals(Object o){
    	boolean res = false;
    	if ( o instanceof UserObject){
    		UserObject uo = (UserObject) o;
    		if (uo.id == this.id) res = true;
    	}
    	return res;
    }
    
	@Override
	public int hashCode() {
		return (int) id;
	}
	
	@JsonIgnore
	@Override
	public String getSquareSmallPhotoUrl(){
		String res = null;
		if (photo==null){
			Log.e(TAG, "Incorrect type (photo is null) of user: "+this.toString() + " uid " + this.id);
		}else{
			res = photo.getSquareSmallPhotoUrl();
		}
		return res;
	}

    @JsonIgnore
	@Override
	public boolean showOk() {
		return false;
	}
}
