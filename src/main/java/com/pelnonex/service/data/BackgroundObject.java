/*
 * Holds six image URLs for a background, keyed by size in the JSON, and picks one of them for
 * display. Jackson fills the private fields through their property names, and the Parcel code
 * writes and reads all six strings in one fixed order.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenteren.libraries.utils.DisplayUtils;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class BackgroundObject implements Parcelable {
	

	@JsonProperty("i1536xi1536")
	private String url1536x1536;

	@JsonProperty("i1000x1000")
	private String url1000x1000;
	
	@JsonProperty("i1000x314")
	private String url1000x314;

	@JsonProperty("i320x320")
	private String url320x320;

	@JsonProperty("i480x480")
	private String url480x480;
	
	@JsonProperty("i640x640")
	private String url640x640;
	
	public BackgroundObject() {
	}
	

	/**
	 * Получение URL к кадру по размеру экрана
	 */
	@JsonIgnore
	public String getPhotoUrl() {
		// Only the 640x640 and 480x480 URLs are ever returned, and the choice follows the
		// DisplayUtils hiDef flag. A JSON response without the chosen key yields null.
		if (DisplayUtils.instance.hiDef) {
			return url640x640;
		} else {
			return url480x480;
		}
	}
	
	


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url1536x1536);
		dest.writeString(url1000x1000);
		dest.writeString(url1000x314);
		dest.writeString(url320x320);
		dest.writeString(url480x480);		
		dest.writeString(url640x640);
	}

    public static final Parcelable.Creator<BackgroundObject> CREATOR = new Parcelable.Creator<BackgroundObject>() {
        public BackgroundObject createFromParcel(Parcel in) {
            return new BackgroundObject(in);
        }

        public BackgroundObject[] newArray(int size) {
            return new BackgroundObject[size];
        }        
    };
	
	/**
	 * Reads the six strings back in the order writeToParcel wrote them, so adding or moving a
	 * field means changing both methods together.
	 */
	private BackgroundObject(Parcel in) {
		url1536x1536 = in.readString();
		url1000x1000 = in.readString();
		url1000x314 = in.readString();
		url320x320 = in.readString();
		url480x480 = in.readString();
		url640x640 = in.readString();
	}


	/**
	 * Shows only the URL chosen by getPhotoUrl, so the output depends on the current display flag
	 * rather than on all six fields.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BackgroundObject [getPhotoUrl()=");
		builder.append(getPhotoUrl());
		builder.append("]");
		return builder.toString();
	}
	

}
