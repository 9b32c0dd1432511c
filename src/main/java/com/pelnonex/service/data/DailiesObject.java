/*
 * Pairs a name with a list of PhotoObject entries from JSON, and moves both through an Android
 * Parcel as a typed list followed by a string.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class DailiesObject implements Parcelable {
	
	@JsonProperty("photos")
	public ArrayList<PhotoObject> photos;
	@JsonProperty("name")
	public String name;
	
	public DailiesObject() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(photos);
		dest.writeString(name);
	}

    public static final Parcelable.Creator<DailiesObject> CREATOR = new Parcelable.Creator<DailiesObject>() {
        public DailiesObject createFromParcel(Parcel in) {
            return new DailiesObject(in);
        }

        public DailiesObject[] newArray(int size) {
            return new DailiesObject[size];
        }        
    };
	
	private DailiesObject(Parcel in) {
		// photos has no initializer, so it is null in a fresh object. A list is created here
		// because readTypedList adds the entries into an existing list.
		if (photos == null) photos = new ArrayList<PhotoObject>();
		in.readTypedList(photos, PhotoObject.CREATOR);
		name = in.readString();
	}

}
