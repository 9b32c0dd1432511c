/*
 * Holds progress data from JSON: a percentage, a congrats flag, and a Steps object of eight
 * per-step booleans. Both classes are Parcelable and Serializable. ProgressObject writes
 * percentage, then congrats, then Steps as a nested parcelable. Each constructor that takes a
 * Parcel reads the fields back in the same order as its writeToParcel.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class ProgressObject implements Parcelable, Serializable {
	@JsonProperty("steps")
	public Steps steps;
	
	@JsonProperty("congrats")
	public boolean congrats;

	@JsonProperty("percentage")
	public int percentage;

	public ProgressObject() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(percentage);
		// Booleans go out as int 1 or 0 and are read back as true only for 1.
		dest.writeInt(congrats?1:0);
		// A null steps is written as such, and readParcelable returns null for it.
		dest.writeParcelable(steps, flags);
	}
	public static final Parcelable.Creator<ProgressObject> CREATOR = new Parcelable.Creator<ProgressObject>() {
		public ProgressObject createFromParcel(Parcel source) {
			return new ProgressObject(source);
		}

		public ProgressObject[] newArray(int size) {
			return new ProgressObject[size];
		}
	};

	public ProgressObject(Parcel src) {
		percentage=src.readInt();
		congrats=(src.readInt()==1);
		steps=src.readParcelable(Steps.class.getClassLoader());
	}
	
	/**
	 * Must stay Serializable, since ProgressObject holds it as a serialized field; its eight flags
	 * are parcelled as ints in declaration order.
	 */
	public static class Steps implements Parcelable, Serializable {
		@JsonProperty("bio")
		public boolean bio;
		
		@JsonProperty("rate")
		public boolean rate;

		@JsonProperty("photo")
		public boolean photo;
		
		@JsonProperty("avatar")
		public boolean avatar;

		@JsonProperty("social")
		public boolean social;
		
		@JsonProperty("follow")
		public boolean follow;

		@JsonProperty("cover")
		public boolean cover;
		
		@JsonProperty("invite")
		public boolean invite;

		public Steps() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(bio?1:0);
			dest.writeInt(rate?1:0);
			dest.writeInt(photo?1:0);
			dest.writeInt(avatar?1:0);
			dest.writeInt(social?1:0);
			dest.writeInt(follow?1:0);
			dest.writeInt(cover?1:0);
			dest.writeInt(invite?1:0);
		}

		public static final Parcelable.Creator<Steps> CREATOR = new Parcelable.Creator<Steps>() {
			public Steps createFromParcel(Parcel source) {
				return new Steps(source);
			}

			public Steps[] newArray(int size) {
				return new Steps[size];
			}
		};

		public Steps(Parcel src) {
			bio = src.readInt()==1;
			rate = src.readInt()==1;
			photo = src.readInt()==1;
			avatar = src.readInt()==1;
			social = src.readInt()==1;
			follow = src.readInt()==1;
			cover = src.readInt()==1;
			invite = src.readInt()==1;
		}
	}
}
