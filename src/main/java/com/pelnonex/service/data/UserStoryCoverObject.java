/*
 * Carries a story's id, its photo count and its cover photo between Android components as a
 * Parcelable; the write method and the private Parcel constructor handle the fields in the same
 * order: int, int, then the cover.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UserStoryCoverObject implements Parcelable{
	
	public int storyId;
	public int photosCount;
	public PhotoObject cover;

	public UserStoryCoverObject() {
		;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(storyId);
		dest.writeInt(photosCount);
		dest.writeParcelable(cover, flags);
	}

	public static final Parcelable.Creator<UserStoryCoverObject> CREATOR = new Parcelable.Creator<UserStoryCoverObject>() {
		@Override
		public UserStoryCoverObject createFromParcel(Parcel source) {
			return new UserStoryCoverObject(source);
		}

		@Override
		public UserStoryCoverObject[] newArray(int size) {
			return new UserStoryCoverObject[size];
		}
	};
	
	private UserStoryCoverObject(Parcel in) {
		storyId = in.readInt();
		photosCount = in.readInt();
		// The PhotoObject class loader lets the nested cover be rebuilt; a cover written as null
		// reads back as null.
		cover = in.readParcelable(PhotoObject.class.getClassLoader());
	}

}
