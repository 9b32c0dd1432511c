/*
 * Describes one story level read from JSON, with helpers that build image and icon URLs sized for
 * the screen density. It is passed between Android components as a Parcelable. Levels can chain
 * through nextLevel, which is parceled recursively inside its parent. getPhotoUrl and getIconUrl
 * use the same density thresholds of 2.0 and 1.5, so both pick the same tier on a given screen.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenteren.libraries.utils.DisplayUtils;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@SuppressWarnings("deprecation")
public class StoryObject implements Parcelable {

    static final private String TAG = "whp.StoryObject";

    public static final String TYPE_STORY = "STORY";
    public static final String TYPE_DAILY = "DAILY";

    /**
     * The rootLevelId is printed with at least two digits, so 7 becomes 07.png, or 07-filled.png
     * for the filled variant; ids of 100 or more print in full.
     */
    private static final String ICON_PATTERN = "%02d.png";
    private static final String ICON_FILLED_PATTERN = "%02d-filled.png";

    @JsonProperty("id")
    public int id;

    @JsonProperty("is_new")
    public boolean isNew;

    @JsonProperty("countdown")
    public int countdown;

    @JsonProperty("name")
    public String name;

    @JsonProperty("type")
    public String type;

    @JsonProperty("description")
    public String description;

    @JsonProperty("text")
    public String text;

    @JsonProperty("url")
    public String url;

    @JsonProperty("root_level_id")
    public int rootLevelId;

    @JsonProperty("locked")
    public boolean locked;

    @JsonProperty("date")
    public long date;

    @JsonProperty("next_level")
    public StoryObject nextLevel;

    @JsonProperty("last_photo")
    public PhotoObject lastPhoto;

    @JsonProperty("photos_count")
    public int photosCount;

    @JsonProperty("user_photos_count")
    public int userPhotosCount;

    public StoryObject() {
    }

    private StoryObject(Parcel parcel) {
        // Reads fields in exactly the order writeToParcel writes them; a boolean comes back as
        // true only for byte 1.
        this.isNew = parcel.readByte() == 1 ? true : false;
        this.id = parcel.readInt();
        this.countdown = parcel.readInt();
        this.name = parcel.readString();
        this.type = parcel.readString();
        this.description = parcel.readString();
        this.text = parcel.readString();
        this.url = parcel.readString();
        this.rootLevelId = parcel.readInt();
        this.locked = parcel.readByte() == 1 ? true : false;
        this.date = parcel.readLong();
        // nextLevel and lastPhoto may be null: writeParcelable writes a null marker, and
        // readParcelable returns null for it.
        this.nextLevel = parcel.readParcelable(StoryObject.class.getClassLoader());
        this.lastPhoto = parcel.readParcelable(PhotoObject.class.getClassLoader());
    }

    @JsonIgnore
    public String getPhotoUrl() {
        String url = null;
        // Density tiers: 2.0 and up gets 640x160, 1.5 up to 2.0 gets 480x120, and anything lower
        // gets 320x80. Example: a density of 1.5 picks getUrl480x120.
        float scale = DisplayUtils.instance.getDensity();
        if (scale >= 2.0) {
           url = getUrl640x160();
        } else if (scale >= 1.5) {
            url = getUrl480x120();
        } else {
            url = getUrl320x80();
        }

        return url;
    }

    @JsonIgnore
    public String getUrl640x160() {
        // Replaces only the first SIZEX in url; replaceFirst treats it as a regex, but it has no
        // special characters. A null url throws NullPointerException here and in the two sibling
        // getters.
        return url.replaceFirst("SIZEX", "640x160");
    }

    @JsonIgnore
    public String getUrl480x120() {
        return url.replaceFirst("SIZEX", "480x120");
    }

    @JsonIgnore
    public String getUrl320x80() {
        return url.replaceFirst("SIZEX", "320x80");
    }

    /**
     * Builds the icon path from a density folder and the padded rootLevelId. Example: density 2.0,
     * rootLevelId 12 and filled false give a path ending in /story/icon/android/xhdpi/12.png.
     */
    @JsonIgnore
    public String getIconUrl(boolean filled) {
        float scale = DisplayUtils.instance.getDensity();
        StringBuilder iconUrl = new StringBuilder("http://img.picture-service.example");
        iconUrl.append("/story/icon/android/");
        if (scale >= 2.0) {
            iconUrl.append("xhdpi/");
        } else if (scale >= 1.5) {
            iconUrl.append("hdpi/");
        } else {
            iconUrl.append("mdpi/");
        }

        iconUrl.append(String.format(filled ? ICON_FILLED_PATTERN : ICON_PATTERN, rootLevelId));

        return iconUrl.toString();
    }

    @Deprecated
    @JsonProperty("photos")
    public ArrayList<PhotoObject> photos;

    // ========================================================
    // Parcelable implementation
    // ========================================================

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByte((byte) (isNew ? 1 : 0));
        out.writeInt(id);
        out.writeInt(countdown);
        out.writeString(name);
        out.writeString(type);
        out.writeString(description);
        out.writeString(text);
        out.writeString(url);
        out.writeInt(rootLevelId);
        out.writeByte((byte) (locked ? 1 : 0));
        out.writeLong(date);
        out.writeParcelable(nextLevel, flags);
        out.writeParcelable(lastPhoto, flags);
    }

    public static final Parcelable.Creator<StoryObject> CREATOR = new Parcelable.Creator<StoryObject>() {
        public StoryObject createFromParcel(Parcel in) {
            return new StoryObject(in);
        }

        public StoryObject[] newArray(int size) {
            return new StoryObject[size];
        }
    };

}
