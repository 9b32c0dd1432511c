/*
 * Holds one story category with its counts and list of stories; Jackson fills it from JSON, and it
 * is passed between Android components as a Parcelable. Only id, name, the two counts and the
 * stories list go through the parcel, written and read in that order.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenteren.libraries.utils.DisplayUtils;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class StoryCategoryObject implements Parcelable, Cloneable {

    @JsonProperty("id")
    public int      id;

    @JsonProperty("name")
    public String   name;

    @JsonProperty("all_count")
    public int allCount;

    @JsonProperty("unlocked_count")
    public int unlockedCount;

    @JsonProperty("stories")
    public ArrayList<StoryObject> stories;

    public StoryCategoryObject() {
    }

    private StoryCategoryObject(Parcel parcel) {
        this.id = parcel.readInt();
        this.name = parcel.readString();
        this.allCount = parcel.readInt();
        this.unlockedCount = parcel.readInt();

        // The field has no initializer, so it is null here; readTypedList fills an existing list
        // and needs one to exist.
        if (stories == null) {
            stories = new ArrayList<StoryObject>();
        }

        // Mirrors writeTypedList in writeToParcel, rebuilding each element through
        // StoryObject.CREATOR.
        parcel.readTypedList(stories, StoryObject.CREATOR);
    }

    @JsonIgnore
    public String getPhotoUrl() {
        // Picks the 212x212 image URL when DisplayUtils reports hiDef, otherwise the 160x160 one.
        // Both come from deprecated JSON fields and may be null.
        return DisplayUtils.instance.hiDef ? url212x212 : url160x160;
    }

    // ========================================================
    // Parcelable implementation
    // ========================================================

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeInt(allCount);
        out.writeInt(unlockedCount);
        out.writeTypedList(stories);
    }

    public static final Parcelable.Creator<StoryCategoryObject> CREATOR = new Parcelable.Creator<StoryCategoryObject>() {
        public StoryCategoryObject createFromParcel(Parcel in) {
            return new StoryCategoryObject(in);
        }

        public StoryCategoryObject[] newArray(int size) {
            return new StoryCategoryObject[size];
        }
    };

    // ========================================================
    // Deprecated
    // ========================================================

    @Deprecated
    @JsonProperty("stories_count")
    public int storiesCount;

    @Deprecated
    @JsonProperty("stories_completed")
    public int storiesCompleted;

    @Deprecated
    @JsonProperty("i160x160")
    private String url160x160;

    @Deprecated
    @JsonProperty("i212x212")
    private String url212x212;

    @Deprecated
    @JsonProperty("i106x106")
    private String url106x106;

    @Deprecated
    public int userPhotosCount;

    @Deprecated
    @JsonProperty("cover")
    public PhotoObject cover;

    @Deprecated
    public ArrayList<StoryObject> userStories;
}
