/*
 * Carries the settings for processing one photo: the input uri, output sizes, crop sides,
 * rotation, filter, blur and tint values, an optional layout with caption and place text, and
 * story and area data. It moves between components in one of two ways. As a Parcelable,
 * writeToParcel and the Parcel constructor must handle the same fields in the same order. Inside a
 * Bundle, writeToBundle and readFromBundle use "phTask_"-prefixed keys. The two paths are
 * independent, so a new field has to be added to all four methods.
 */
package com.pelnonex.service.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Class representing an object to manipulate photos.
 */
public class PhotoTask implements Parcelable {

	public int filterId;
	public boolean autoEnhance;
	
	/**
	 * -1 when no layout is set
	 */
	public int layoutId = -1;
	
	public String caption;
	/**
	 * uri of the input image
	 */
	public String inUri;

	public int[] resultSize;
	
	/**
	 * left, upper, right, lower sides of the crop rectangle
	 */
	public int[] cropSides;
	
	/**
	 * rotation expressed in degrees
	 */
	public int rotateDegree;
	
	public String poi;
	public String address;
	public String city;
	public String country;
	public int year;
	
	
	public int blurValue;
	public int tintValue;
	
	
	/**
     * this field will record story ID if picture is assigned to one.
	 */
	public int storyId;
	public String area;
	
	public boolean ovverwriteUri;
	
	/**
	 * Stores the given arrays by reference, so later changes by the caller show through. layoutId
	 * stays -1, and caption, the place fields, year, blur and tint keep their defaults.
	 */
	public PhotoTask(String inUri, int[] resultSizes, int[] cropSides, int rotateDegree, int filterId, boolean autoEnhance, String area, int storyId, boolean ovverwriteUri) {
		this.inUri=inUri;
		this.resultSize=resultSizes;
		this.cropSides=cropSides;
		this.rotateDegree=rotateDegree;
		this.filterId=filterId;
		this.autoEnhance=autoEnhance;
		this.area=area;
		this.storyId=storyId;
		this.ovverwriteUri=ovverwriteUri;
	}
	
	public PhotoTask() {}
	
	/**
	 * Reads in the same order that writeToParcel writes. The arrays are read at the length that was
	 * written, and a null array written as -1 reads back as null. Note that country is read before city, matching the
	 * writer.
	 */
	public PhotoTask(Parcel src) {
		filterId=src.readInt();
		inUri=src.readString();
		resultSize=src.createIntArray();
		cropSides=src.createIntArray();
		rotateDegree=src.readInt();
		// Only a byte of exactly 1 reads as true; ea is reused below for ovverwriteUri.
		byte ea=src.readByte();
		autoEnhance= ea==1;
		area=src.readString();
		storyId=src.readInt();
		ea=src.readByte();
		ovverwriteUri= ea==1;
		layoutId=src.readInt();
		caption=src.readString();
		poi=src.readString();
		address=src.readString();
		country=src.readString();
		city=src.readString();
		year=src.readInt();
		blurValue=src.readInt();
		tintValue=src.readInt();
	}
	
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append("PhotoTask [");
		if (inUri!=null)
			sb.append("inUri=").append(inUri).append(", ");
		if (resultSize!=null)
			sb.append("resultSize=").append(Arrays.toString(Arrays.copyOf(resultSize, Math.min(resultSize.length, 10)))).append(", ");
		if (cropSides!=null)
			sb.append("cropSides=").append(Arrays.toString(Arrays.copyOf(cropSides, Math.min(cropSides.length, 10)))).append(", ");
		sb.append("rotateDegree=").append(rotateDegree).append(", filterId=").append(filterId).append(", autoEnhance=")
		.append(autoEnhance).append(", blur=").append(blurValue).append(", tint=").append(tintValue).append(", ");
		if (area!=null)
			sb.append("area=").append(area).append(", ");
		// This if governs the whole chained append up to year, so caption and the place fields are
		// printed only when a layout is set.
		if (layoutId!=-1)
			sb.append("layoutId=").append(layoutId)
		.append(", caption=").append(caption)
		.append(", address=").append(address)
		.append(", country=").append(country)
		.append(", city=").append(city)
		.append(", poi=").append(poi)
		.append(", year=").append(year).append(", ");
		sb.append("storyId=").append(storyId).append(", ovverwriteUri=").append(ovverwriteUri)
		.append("]");
		return sb.toString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is the read order of the Parcel constructor. A change to one must be
		// mirrored in the other, or every later field is read shifted.
		dest.writeInt(filterId);
		dest.writeString(inUri);
		dest.writeIntArray(resultSize);
		dest.writeIntArray(cropSides);
		dest.writeInt(rotateDegree);
		byte ae=(byte) (autoEnhance ? 1 : 0);
		dest.writeByte(ae);
		dest.writeString(area);
		dest.writeInt(storyId);
		ae=(byte) (ovverwriteUri ? 1 : 0);
		dest.writeByte(ae);
		dest.writeInt(layoutId);
		dest.writeString(caption);
		dest.writeString(poi);
		dest.writeString(address);
		dest.writeString(country);
		dest.writeString(city);
		dest.writeInt(year);
		dest.writeInt(blurValue);
		dest.writeInt(tintValue);
	}
	
	public static final Parcelable.Creator<PhotoTask> CREATOR=new Parcelable.Creator<PhotoTask>() {
		@Override
		public PhotoTask createFromParcel(Parcel src) {
			return new PhotoTask(src);
		}
		
		@Override
		public PhotoTask[] newArray(int size) {
			return new PhotoTask[size];
		}
	};

	/**
	 * b must not be null. Keys missing from b read as 0, false or null, except layoutId, which
	 * defaults to -1 so that a bundle without it means no layout.
	 */
	public static PhotoTask readFromBundle(Bundle b) {
		PhotoTask t=new PhotoTask();
		t.resultSize=b.getIntArray("phTask_resultSize");
		t.inUri=b.getString("phTask_inUri");
		t.cropSides=b.getIntArray("phTask_cropSides");
		t.rotateDegree=b.getInt("phTask_rotateDegree");
		t.filterId=b.getInt("phTask_filterId");
		t.autoEnhance=b.getBoolean("phTask_autoEnhance");
		t.area=b.getString("phTask_area");
		t.storyId=b.getInt("phTask_storyId");
		t.ovverwriteUri=b.getBoolean("phTask_ovverwriteUri");
		t.layoutId=b.getInt("phTask_layoutId", -1);
		t.caption=b.getString("phTask_caption");
		t.poi=b.getString("phTask_poi");
		t.address=b.getString("phTask_address");
		t.country=b.getString("phTask_country");
		t.city=b.getString("phTask_city");
		t.year=b.getInt("phTask_year");
		t.blurValue=b.getInt("phTask_blurValue");
		t.tintValue=b.getInt("phTask_tintValue");
		return t;
	}
	
	public static Bundle writeToBundle(PhotoTask t, Bundle b) {
		// A null bundle gets replaced by a fresh one. A null task adds nothing, and readFromBundle
		// on such a bundle returns a default task with layoutId -1.
		if (b==null)
			b=new Bundle();
		if (t!=null) {
			b.putString("phTask_inUri", t.inUri);
			b.putIntArray("phTask_resultSize", t.resultSize);
			b.putIntArray("phTask_cropSides", t.cropSides);
			b.putInt("phTask_rotateDegree", t.rotateDegree);
			b.putInt("phTask_filterId", t.filterId);
			b.putBoolean("phTask_autoEnhance", t.autoEnhance);
			b.putString("phTask_area", t.area);
			b.putInt("phTask_storyId", t.storyId);
			b.putBoolean("phTask_ovverwriteUri", t.ovverwriteUri);
			b.putInt("phTask_layoutId", t.layoutId);
			b.putString("phTask_caption", t.caption);
			b.putString("phTask_poi", t.poi);
			b.putString("phTask_address", t.address);
			b.putString("phTask_country", t.country);
			b.putString("phTask_city", t.city);
			b.putInt("phTask_year", t.year);
			
			b.putInt("phTask_blurValue", t.blurValue);
			b.putInt("phTask_tintValue", t.tintValue);
		}
		return b;
	}
}
