/*
 * Carries a user's id, name, tw_name and awesome-account details read from JSON, skipping any
 * unknown keys, and passes them between components as a Parcel.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class IdNameObject implements Parcelable {

	public long id;
	public String name;
	public String tw_name;
	
	@JsonProperty("is_awesome") 
	public boolean isAwesome = false;
	
	
	@JsonProperty("awesome_account")
	public AwsomnessObject awsomness = null;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(name);
		out.writeString(tw_name);
		// The boolean is stored as one byte, 1 for true, and the Parcel constructor treats only 1
		// as true.
		out.writeByte((byte) (isAwesome ? 1 : 0));
		out.writeParcelable(awsomness, flags);
		
	}
	
	public IdNameObject() {
		
	}
	
	/**
	 * Reads the fields in the same order that writeToParcel wrote them; changing one side without
	 * the other shifts every later value.
	 */
	private IdNameObject(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.tw_name = in.readString();
		this.isAwesome = in.readByte() == 1;
		this.awsomness = (AwsomnessObject) in.readParcelable(AwsomnessObject.class.getClassLoader());
		
	}

	

	public static final Parcelable.Creator<IdNameObject> CREATOR
    	= new Parcelable.Creator<IdNameObject>() {
		
			public IdNameObject createFromParcel(Parcel in) {
				return new IdNameObject(in);
			}
			
			public IdNameObject[] newArray(int size) {
				return new IdNameObject[size];
			}
	};

}
