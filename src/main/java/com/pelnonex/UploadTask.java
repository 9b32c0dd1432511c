/*
 * Carries the state of one photo upload between Android components as a Parcelable: file and uri,
 * text fields, server ids, status flags, social sharing choices, location, analytics sources and
 * an optional preview bitmap. writeToParcel and the Parcel constructor read and write fields in
 * one fixed order, so any field added or moved in one must be changed the same way in the other.
 * toString prints the flags and ids, and only the non-null optional fields.
 */
package com.pelnonex;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonex.analytics.Flurry;
import com.pelnonex.billing.Product;
import com.pelnonex.service.data.LocationObject;
import com.pelnonex.service.data.PhotoTask;

import org.codehaus.jackson.annotate.JsonIgnore;

public class UploadTask implements Parcelable {

    @SuppressWarnings("unused")
    private static final String TAG = "whp.UploadTask";

	/**
	 * Story ids -1 and -2 mark a photo taken with the camera and every other id an added photo;
	 * photoSource is left null and must be set before the task is parcelled.
	 */
	public UploadTask(String uri, String text, int storyId, String path){
		this.uriString = uri;
		this.area = text;
		this.storyId = storyId;
		this.photoPath = path;
		if(storyId == -1 || storyId == -2){
			this.cameraSource = Flurry.CameraSource.Take_photo;
		}
		else {
			this.cameraSource = Flurry.CameraSource.Add_photo; 
		}
	}

	/**
	 * Leaves photoSource and cameraSource null, and writeToParcel needs both set before it is
	 * called.
	 */
	public UploadTask() {}
	
	public String photoPath;
	public String uriString;
	public String photoUrl;
	public PhotoTask photoTask;
	public String area;
	public String title;
	public String description;
	/**
	 * Default server path suffix; it is parcelled, so a changed value survives the round trip.
	 */
	public String serverURLextention = "photo/upload/";
	public int storyId;
	public long photoId;
	public int taskId;
	
	public boolean error = false;
	public boolean cancelled = false;
	public boolean finished = false;
	
	// post to external social networks
	public boolean postToFb = false;
	public boolean postToTw = false;
	public boolean postToPi = false;
	public boolean postToVk = false;
	public boolean postToOpenGraph = false;
	
	public boolean layout = false;
	public boolean promoPhoto;
	
	// location
	public LocationObject locationObject;
	
	// analytics
	public Flurry.PhotoSource photoSource;
	public Flurry.CameraSource cameraSource;
	
	public Product.Type productType;

	/**
	 * Reads in the exact order writeToParcel writes: nine flag bytes, seven strings, int, long,
	 * int, two enum names, three parcelables, an int and a serializable.
	 */
	public UploadTask(Parcel in) {
		error = (in.readByte() == 1);
		cancelled = (in.readByte() == 1);
		finished = (in.readByte() == 1);
		
		postToFb = in.readByte() == 1;
		postToTw = in.readByte() == 1;
		postToPi = in.readByte() == 1;
		postToVk = in.readByte() == 1;
		postToOpenGraph = in.readByte() == 1;
		
		layout = in.readByte() == 1;
		
		photoPath = in.readString();
		uriString = in.readString();
		photoUrl = in.readString();
		area = in.readString();
		title = in.readString();
		description = in.readString();

		serverURLextention = in.readString();
		
		storyId = in.readInt();
		photoId = in.readLong();
		taskId = in.readInt();
		
		// valueOf needs the exact constant name written by toString; an unknown name throws
		// IllegalArgumentException.
		photoSource = Flurry.PhotoSource.valueOf(in.readString());
		cameraSource = Flurry.CameraSource.valueOf(in.readString());
		
		// Each nested parcelable is read with its own class's loader so its CREATOR can be found.
		locationObject = in.readParcelable(LocationObject.class.getClassLoader());
		photoTask = in.readParcelable(PhotoTask.class.getClassLoader());
		
		previewBitmap = in.readParcelable(Bitmap.class.getClassLoader());
		// promoPhoto is written as an int, not a byte like the other flags, so its read must stay
		// an int.
		promoPhoto = in.readInt() == 1 ? true : false;
		
		// Read as a Serializable and cast back to the enum type; a null written value comes back
		// as null.
		productType = (Product.Type) in.readSerializable();
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each boolean is stored as one byte, 1 for true and 0 for false, matching the equals-1
		// checks on read.
		dest.writeByte((byte) (error ? 1 : 0));
		dest.writeByte((byte) (cancelled ? 1 : 0));
		dest.writeByte((byte) (finished ? 1 : 0));
		
		dest.writeByte((byte) (postToFb ? 1 : 0));
		dest.writeByte((byte) (postToTw ? 1 : 0));
		dest.writeByte((byte) (postToPi ? 1 : 0));
		dest.writeByte((byte) (postToVk ? 1 : 0));
		dest.writeByte((byte) (postToOpenGraph ? 1 : 0));
		
		dest.writeByte((byte) (layout ? 1 : 0));
		
		dest.writeString(photoPath);
		dest.writeString(uriString);
		dest.writeString(photoUrl);
		dest.writeString(area);
		dest.writeString(title);
		dest.writeString(description);

		dest.writeString(serverURLextention);
		
		dest.writeInt(storyId);
		dest.writeLong(photoId);
		dest.writeInt(taskId);
		
		// Both enum fields must be non-null here, since their names are written with toString.
		dest.writeString(photoSource.toString());
		dest.writeString(cameraSource.toString());
		
		dest.writeParcelable(locationObject, flags);
		dest.writeParcelable(photoTask, flags);
		dest.writeParcelable(previewBitmap, flags);

		dest.writeInt(promoPhoto ? 1 : 0);
		
		dest.writeSerializable(productType);
	}

	/**
	 * Android uses this creator to rebuild tasks and arrays of tasks from a parcel through the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<UploadTask> CREATOR = new Parcelable.Creator<UploadTask>() {
		public UploadTask createFromParcel(Parcel in) {
			return new UploadTask(in);
		}

		public UploadTask[] newArray(int size) {
			return new UploadTask[size];
		}
	};

	/**
	 * error and cancelled are left out of the text, while the other flags and the three ids are
	 * always printed.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("UploadTask [");
		
		b.append("finished=");
		b.append(finished);
		b.append(", postToFb=");
		b.append(postToFb);
		b.append(", postToTw=");
		b.append(postToTw);
		b.append(", postToPi=");
		b.append(postToPi);
		b.append(", postToVk=");
		b.append(postToVk);
		b.append(", postToOpenGraph=");
		b.append(postToOpenGraph);
		b.append(", layout=");
		b.append(layout);
		b.append(", promoPhoto=");
		b.append(promoPhoto);
		b.append(", ");
		
		if (photoPath != null) {
			b.append("photoPath=");
			b.append(photoPath);
			b.append(", ");
		}
		if (uriString != null) {
			b.append("uriString=");
			b.append(uriString);
			b.append(", ");
		}
		if (photoUrl != null) {
			b.append("photoUrl=");
			b.append(photoUrl);
			b.append(", ");
		}
		if (area != null) {
			b.append("area=");
			b.append(area);
			b.append(", ");
		}
		if (title != null) {
			b.append("title=");
			b.append(title);
			b.append(", ");
		}
		if (description != null) {
			b.append("description=");
			b.append(description);
			b.append(", ");
		}
		if (serverURLextention != null) {
			b.append("serverURLextention=");
			b.append(serverURLextention);
			b.append(", ");
		}
		
		b.append("storyId=");
		b.append(storyId);
		b.append(", photoId=");
		b.append(photoId);
		b.append(", taskId=");
		b.append(taskId);
		b.append(", ");
		
		if (photoSource != null) {
			b.append("photoSource=");
			b.append(photoSource);
			b.append(", ");			
		}
		
		if (cameraSource != null) {
			b.append("cameraSource=");
			b.append(cameraSource);
			b.append(", ");				
		}
		
		// photoTask is printed only when locationObject is set as well.
		if (locationObject != null && photoTask != null) {
			b.append("photoTask=");
			b.append(photoTask);
			b.append(", ");	
		}
		
		if (previewBitmap != null) {
			b.append("previewBitmap=");
			b.append(previewBitmap);
		}
		
		b.append("]");
		return b.toString();
	}

	/**
	 * Jackson skips this field in JSON, but it still goes through the parcel.
	 */
	@JsonIgnore
	public Bitmap previewBitmap;
}
