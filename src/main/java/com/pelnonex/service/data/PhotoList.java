/*
 * Holds a page of photos with the total available, a more flag and a story, read from JSON and
 * passed between components as a Parcel.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class PhotoList implements Parcelable {
	
	@JsonProperty("list")
	public ArrayList<PhotoObject> list;
	
	/**
	 * indicates if more photos available
	 */
	@JsonProperty("more")
	public boolean more;
	
	/**
	 * total available
	 */
	@JsonProperty("total")
	public int total;
	
	
	@JsonProperty("story")
	public StoryObject story;



	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		// The flag goes first as one byte, then total, the list and the story; the Parcel
		// constructor reads them in this same order.
		out.writeByte((byte) (more ? 1 : 0));
		out.writeInt(total);
		out.writeTypedList(list);
		out.writeParcelable(story, flags);
		
	}
	
	public PhotoList() {
		
	}
	
	private PhotoList(Parcel in) {
		this.more = in.readByte()==1;
		this.total = in.readInt();
		// list has no initializer, so this branch always runs, and readTypedList fills the new
		// list in place.
		if (list==null) {
			list = new ArrayList<PhotoObject>();
		}
		in.readTypedList(list, PhotoObject.CREATOR);
		this.story = in.readParcelable(StoryObject.class.getClassLoader());
		
	}

	

	public static final Parcelable.Creator<PhotoList> CREATOR
    	= new Parcelable.Creator<PhotoList>() {
		
			public PhotoList createFromParcel(Parcel in) {
				return new PhotoList(in);
			}
			
			public PhotoList[] newArray(int size) {
				return new PhotoList[size];
			}
	};
}
