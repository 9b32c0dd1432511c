/*
 * Holds a promo image id and a url template whose "SIZEX" getSizedUrl replaces with a square size;
 * Jackson fills it, and it is parcelled as id then url.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class ProfilePromoObject implements Parcelable {
	
	@JsonProperty("id")
	public long id;
	
	@JsonProperty("url")
	public String url;
	
	@JsonIgnore
	private static final int[] SIZES=new int[]{1000,640};

	public ProfilePromoObject() {}
	
	@JsonIgnore
	public String getSizedUrl(int minSize) {
		// Walks the descending SIZES while each entry is at least minSize, keeping the last one.
		// So minSize 500 gives 640, 700 gives 1000, and 1200 stops at once and still gives 1000.
		// url must be non-null.
		int sz=SIZES[0];
		for(int i=0; i<SIZES.length && SIZES[i]>=minSize; i++)
			sz=SIZES[i];
		
		return url.replaceFirst("SIZEX", sz+"x"+sz);
	}

	@JsonIgnore
	@Override
	public int describeContents() {
		return 0;
	}

	@JsonIgnore
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(url);
	}

	@JsonIgnore
	public ProfilePromoObject(Parcel src) {
		id = src.readLong();
		url = src.readString();
	}

	@JsonIgnore
	public static final Parcelable.Creator<ProfilePromoObject> CREATOR=new Parcelable.Creator<ProfilePromoObject>() {
		@Override
		public ProfilePromoObject createFromParcel(Parcel src) {
			return new ProfilePromoObject(src);
		}
		
		@Override
		public ProfilePromoObject[] newArray(int size) {
			return new ProfilePromoObject[size];
		}
	};
}
