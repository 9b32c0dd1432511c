/*
 * Holds the profile of a dialog participant decoded from JSON, with an optional nested
 * AwsomnessObject, and derives sized avatar URLs from one template URL. Both URL getters replace
 * every "SIZEX" in avatarUrl with a size chosen by the DisplayUtils hiDef flag.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fenteren.libraries.utils.DisplayUtils;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Профиль пользователя диалога
 *
 */
public class DialogUser implements Parcelable {
	
	@JsonProperty("alive")
	public boolean alive;
	@JsonProperty("name")
	public String name;
	@JsonProperty("avatar_url")
	public String avatarUrl;
	@JsonProperty("id")
	public long id;
	@JsonProperty("is_awesome")
	public boolean isAwesome;
	@JsonProperty("awesome_account")
	public AwsomnessObject awsomness;
	
	/**
	 * Получение URL к классическому аватару
	 */
	@JsonIgnore
	public String getPhotoUrl() {
		String result = null;
		// TextUtils.isEmpty covers both null and "", so either case returns null rather than a
		// URL.
		if (!TextUtils.isEmpty(avatarUrl)) {
			String size;
			if (DisplayUtils.instance.hiDef) {
				size = "640x640";
			} else {
				size = "480x480";
			}
			
			// String.replace swaps every occurrence, so ".../SIZEX.jpg" becomes ".../640x640.jpg"
			// when hiDef is set. A template without "SIZEX" comes back unchanged.
			result = avatarUrl.replace("SIZEX", size);
		}
		return result;
	}

	/**
	 * URL малого квадратного аватара
	 */
	@JsonIgnore
	public String getPhotoSquareSmallUrl() {
		String result = null;
		if (!TextUtils.isEmpty(avatarUrl)) {
			String size;
			if (DisplayUtils.instance.hiDef) {
				size = "212x212";
			} else {
				size = "160x160";
			}
			// Uses the same template as getPhotoUrl with smaller sizes: 212x212 when hiDef is set,
			// otherwise 160x160.
			result = avatarUrl.replace("SIZEX", size);
		}
		return result;
	}
	
	public DialogUser() {

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DialogUser [id=");
		builder.append(id);
		builder.append(", name=");
		builder.append(name);
		builder.append(", alive=");
		builder.append(alive);
		builder.append(", avatarUrl=");
		builder.append(avatarUrl);
		builder.append(", isAwesome=");
		builder.append(isAwesome);
		builder.append(", awesomness=");
		builder.append(awsomness);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (alive ? 1 : 0));
		dest.writeString(name);
		dest.writeString(avatarUrl);
		dest.writeLong(id);
		dest.writeByte((byte) (isAwesome ? 1 : 0));
		// A null awsomness is written as null and read back as null through the class loader of
		// AwsomnessObject.
		dest.writeParcelable(awsomness, flags);
	}

    public static final Parcelable.Creator<DialogUser> CREATOR = new Parcelable.Creator<DialogUser>() {
        public DialogUser createFromParcel(Parcel in) {
            return new DialogUser(in);
        }

        public DialogUser[] newArray(int size) {
            return new DialogUser[size];
        }        
    };
	
	/**
	 * Reads in the order writeToParcel used, and each of the two boolean bytes is true only when
	 * it equals 1.
	 */
	private DialogUser(Parcel in) {
		alive = (in.readByte() == 1);
		name = in.readString();
		avatarUrl = in.readString();
		id = in.readLong();
		isAwesome = (in.readByte() == 1);
		awsomness = in.readParcelable(AwsomnessObject.class.getClassLoader());
	}

}
