/*
 * Describes a badge decoded from JSON, including an optional nested next-level badge, and builds
 * its icon URL. It can be sent through an Android Parcel, where the nested badge is written
 * recursively with writeParcelable. Equality and hashing use only the id, so two badges with the
 * same id but different levels or progress compare equal.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenteren.libraries.utils.DisplayUtils;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class BadgeObject implements Parcelable {

	private static final String TAG = "whp.BadgeObject";

	/**
	 * This is the id until JSON or a Parcel supplies one, and a badge without an "id" key keeps
	 * it.
	 */
	public static final int INVALID_ID = -1;
	private static final String ICON_PATTERN = "%02d.png";
	private static final String ICON_FILLED_PATTERN = "%02d-filled.png";
	
	@JsonProperty("id")
	public int id = INVALID_ID;
	@JsonProperty("code")
	public String code;
	@JsonProperty("description")
	public String description;
	@JsonProperty("color")
	public int colorId;
	@JsonProperty("locked")
	public boolean locked;
	@JsonProperty("name")
	public String name;
	@JsonProperty("level")
	public int level;
	@JsonProperty("root_level_id")
	public int rootLevelId;
	@JsonProperty("progress")
	public float progress;
	@JsonProperty("type")
	public String type;
	@JsonProperty("is_new")
	public boolean isNew;
	@JsonProperty("next_level")
	public BadgeObject nextLevel;
	
	public BadgeObject() {
	}

	@Override
	@JsonIgnore
	public int describeContents() {
		return 0;
	}

	@Override
	@JsonIgnore
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(description);
		dest.writeInt(colorId);
		dest.writeInt(id);
		// Booleans travel as ints, 1 or 0, and the constructor reads them back by comparing with
		// 1.
		dest.writeInt(locked ? 1 : 0);
		dest.writeString(name);
		dest.writeInt(level);
		dest.writeInt(rootLevelId);
		dest.writeFloat(progress);
		dest.writeString(type);
		dest.writeInt(isNew ? 1 : 0);
		// A null nextLevel is written as null and comes back as null, which ends the chain of
		// nested levels.
		dest.writeParcelable(nextLevel, flags);
	}

    public static final Parcelable.Creator<BadgeObject> CREATOR = new Parcelable.Creator<BadgeObject>() {
        
    	public BadgeObject createFromParcel(Parcel in) {
            return new BadgeObject(in);
        }

        public BadgeObject[] newArray(int size) {
            return new BadgeObject[size];
        }        
    };
	
	public BadgeObject(Parcel in) {
		code = in.readString();
		description = in.readString();
		colorId = in.readInt();
		id = in.readInt();
		locked = (in.readInt() == 1);
		name = in.readString();
		level = in.readInt();
		rootLevelId = in.readInt();
		progress = in.readFloat();
		type = in.readString();
		isNew = (in.readInt() == 1);
		nextLevel = in.readParcelable(BadgeObject.class.getClassLoader());
	}
	
	
	@JsonIgnore
	public String getIconUrl(boolean isFilled) {
		// Picks the folder by screen density: 2.0 and above gives xhdpi, 1.5 up to 2.0 gives hdpi,
		// and anything lower, including 1.0, gives mdpi.
		float density = DisplayUtils.instance.getDensity();
		StringBuilder iconBuilder = new StringBuilder("http://img.photoapp.example/badge/icon/android/");
		if (density >= 2) {
			iconBuilder.append("xhdpi/");
		} else if (density >= 1.5) {
			iconBuilder.append("hdpi/");
		} else {
			iconBuilder.append("mdpi/");
		}
		
		String pattern;
		if (isFilled) {
			pattern = ICON_FILLED_PATTERN;
		} else {
			pattern = ICON_PATTERN;
		}
		// Uses rootLevelId when it is non-zero and otherwise the badge id, zero-padded to two
		// digits. For example, rootLevelId 3 with isFilled true gives "03-filled.png", and id 123
		// gives "123.png".
		iconBuilder.append(String.format(pattern, rootLevelId != 0 ? rootLevelId : id));

		return iconBuilder.toString();
	}
	
	/**
	 * Only the id is compared, which keeps hashCode, returning the id, consistent with it.
	 */
	@Override
	public boolean equals(Object o) {
		boolean res  = false;
		if (o != null && getClass() == o.getClass()) {
			BadgeObject badge = (BadgeObject)o;
			if (badge.id == id) res = true;
		}
		return res;
	}
	
	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return "BadgeObject: { id=\"" + id + 
			"\", name=\"" + name + 
			"\", icon_url=\"" + getIconUrl(false) + 
			"\" }";
	}
}
