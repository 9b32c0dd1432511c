/*
 * Holds one page of dialog messages and a flag telling whether more exist. It is filled from JSON
 * and passed through a Parcel, with the flag first and the list second.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Список сообщений диалога
 *
 */
public class DialogMessages implements Parcelable {

	@JsonProperty("more")
	public boolean more;
	@JsonProperty("messages")
	public List<DialogMessage> messages;
	
	public DialogMessages() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flag is written before the list, so the constructor must read this byte first.
		dest.writeByte((byte) (more ? 1 : 0));
		dest.writeTypedList(messages);
	}

    public static final Parcelable.Creator<DialogMessages> CREATOR = new Parcelable.Creator<DialogMessages>() {
        public DialogMessages createFromParcel(Parcel in) {
            return new DialogMessages(in);
        }

        public DialogMessages[] newArray(int size) {
            return new DialogMessages[size];
        }        
    };
	
	private DialogMessages(Parcel in) {
		more = in.readByte() == 1;
		// The field has no initializer and is null here, so a list is made for readTypedList to
		// fill with DialogMessage entries.
		if (messages == null) { 
			messages = new ArrayList<DialogMessage>();
		}
		in.readTypedList(messages, DialogMessage.CREATOR);
	}

}
