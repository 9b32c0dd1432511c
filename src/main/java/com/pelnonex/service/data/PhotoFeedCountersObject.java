/*
 * Holds photo and like counts read from JSON and passes them through a Parcel as two ints.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class PhotoFeedCountersObject implements Parcelable{
	
	@JsonProperty("photos")
	public int photos;
	
	@JsonProperty("likes")
	public int likes;
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Photos are written before likes, and the Parcel constructor reads them in the same
		// order, so swapping only one side swaps the counts.
		dest.writeInt(photos);
		dest.writeInt(likes);
	}

	/**
	 * Jackson needs this public no-argument constructor, since the Parcel constructor is private.
	 */
	public PhotoFeedCountersObject() {
	}


	private PhotoFeedCountersObject(Parcel in) {
		this.photos = in.readInt();
		this.likes = in.readInt();
	}

	public static final Parcelable.Creator<PhotoFeedCountersObject> CREATOR
    	= new Parcelable.Creator<PhotoFeedCountersObject>() {
		
			public PhotoFeedCountersObject createFromParcel(Parcel in) {
				return new PhotoFeedCountersObject(in);
			}
			
			public PhotoFeedCountersObject[] newArray(int size) {
				return new PhotoFeedCountersObject[size];
			}
	};
}
