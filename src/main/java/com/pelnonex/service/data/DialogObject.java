/*
 * Represents a dialog with an unread count and finds the other participant by comparing user ids
 * with Storage.instance.getMyId(). The count is private, and its three accessors are synchronized
 * on this object. Parcel writing and reading log the count under the DialogsPolling tag.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.pelnonex.Storage;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Диалог между двумя пользователями
 *
 */
public class DialogObject implements Parcelable {
	
	@JsonProperty("id")
	public long id;
	@JsonProperty("new_count")
	private int newCount;
	@JsonProperty("timestamp")
	public String timestamp;
	@JsonProperty("users")
	public List<DialogUser> users;

	
	public DialogObject() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(newCount);
		dest.writeString(timestamp);
		dest.writeTypedList(users);
		
		Log.v("DialogsPolling", "DialogObject: write "+id+" to parcel: newCount = " + newCount);
		
	}

    public static final Parcelable.Creator<DialogObject> CREATOR = new Parcelable.Creator<DialogObject>() {
        public DialogObject createFromParcel(Parcel in) {
            return new DialogObject(in);
        }

        public DialogObject[] newArray(int size) {
            return new DialogObject[size];
        }        
    };
	
	private DialogObject(Parcel in) {
		id = in.readLong();
		newCount = in.readInt();
		timestamp = in.readString();
		// users is null in a new object, so a list is created for readTypedList to fill.
		if (users == null) { 
			users = new ArrayList<DialogUser>();
		}
		in.readTypedList(users, DialogUser.CREATOR);
		
		Log.v("DialogsPolling", "DialogObject: read "+id+" from parcel: newCount = " + newCount);
	}
	
	/**
	 * Вернуть собеседника
	 */
	public DialogUser getUser() {
		// Returns the first user whose id differs from the current user's id. It returns null when
		// the list is missing, empty, or holds only that user.
		if (users != null) {
			for (DialogUser user : users) {
				if (user.id != Storage.instance.getMyId()) {
					return user;
				}
			}
		}
		
		return null;
	}


    public synchronized void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public synchronized int getNewCount() {
        return newCount;
    }

    /**
     * Adds count under the same lock as the getter and setter, so two concurrent increases both
     * take effect.
     */
    public synchronized void increaseNewCount(int count) {
        this.newCount += count;
    }
	
}
