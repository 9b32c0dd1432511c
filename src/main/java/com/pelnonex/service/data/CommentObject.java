/*
 * Holds one comment from JSON, with its author as a nested UserObject, and sorts it as text or
 * smile by its type string. Both checks ignore case.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class CommentObject implements Parcelable {
	public final static String TYPE_TEXT = "text";
	public final static String TYPE_SMILE = "smile";

	@JsonProperty("date")
	public String date;
	@JsonProperty("text")
	public String text;
	@JsonProperty("id")
	public long id;
	@JsonProperty("level")
	public int level;
	@JsonProperty("user")
	public UserObject user;
	@JsonProperty("type")
	public String type;
	
	public CommentObject() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(date);
		dest.writeString(text);
		dest.writeLong(id);
		dest.writeInt(level);
		// The user is written as a nested Parcelable and read back with UserObject's class loader,
		// so its place in the sequence must match the constructor.
		dest.writeParcelable(user, flags);
		dest.writeString(type);
	}

    public static final Parcelable.Creator<CommentObject> CREATOR = new Parcelable.Creator<CommentObject>() {
        public CommentObject createFromParcel(Parcel in) {
            return new CommentObject(in);
        }

        public CommentObject[] newArray(int size) {
            return new CommentObject[size];
        }        
    };
	
	private CommentObject(Parcel in) {
		date = in.readString();
		text = in.readString();
		id = in.readLong();
		level = in.readInt();
		user = in.readParcelable(UserObject.class.getClassLoader());
		type = in.readString();
	}
	

	/**
	 * Комментарий является обычным смайлом
	 */
	public boolean isSmile() {
		return TYPE_SMILE.equalsIgnoreCase(type);
	}
	
	/**
	 * Является текстовым комментарием
	 */
	public boolean isText() {
		// A null type counts as text but never as a smile, so comments whose JSON lacks a "type"
		// key still show as text.
		return type == null || TYPE_TEXT.equalsIgnoreCase(type);
	}
}
