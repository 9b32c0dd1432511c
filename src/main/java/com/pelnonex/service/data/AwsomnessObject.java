/*
 * Carries a color, an expiry value and a glow flag, filled by Jackson from JSON and written to and
 * read back from an Android Parcel in one fixed order.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class AwsomnessObject implements Parcelable {
	
	@JsonProperty("color")
	public int color;
	@JsonProperty("expires_at")
	public long expiresAt;
	@JsonProperty("glow")
	public boolean glow;
	
	public AwsomnessObject() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(color);
		dest.writeLong(expiresAt);
		// The boolean goes out as a single byte, 1 or 0, and the constructor treats only 1 as
		// true.
		dest.writeByte((byte) (glow ? 1 : 0));
	}

    public static final Parcelable.Creator<AwsomnessObject> CREATOR = new Parcelable.Creator<AwsomnessObject>() {
        public AwsomnessObject createFromParcel(Parcel in) {
            return new AwsomnessObject(in);
        }

        public AwsomnessObject[] newArray(int size) {
            return new AwsomnessObject[size];
        }        
    };
	
	/**
	 * Fields must be read in the order writeToParcel wrote them: int, then long, then byte.
	 */
	private AwsomnessObject(Parcel in) {
		color = in.readInt();
		expiresAt = in.readLong();
		glow = in.readByte() == 1;
	}

}
