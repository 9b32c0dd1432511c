/*
 * Holds a list of dialogs and a total from JSON, and sums their unread counts. The Parcel form
 * writes the total first, then the dialogs as a typed list, each through DialogObject's own Parcel
 * code.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Список диалогов
 *
 */
public class DialogsObject implements Parcelable {

	@JsonProperty("total")
	public int total;
	@JsonProperty("dialogs")
	public List<DialogObject> dialogs;

	
	public DialogsObject() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(total);
		
		dest.writeTypedList(dialogs);
	}

    public static final Parcelable.Creator<DialogsObject> CREATOR = new Parcelable.Creator<DialogsObject>() {
        public DialogsObject createFromParcel(Parcel in) {
            return new DialogsObject(in);
        }

        public DialogsObject[] newArray(int size) {
            return new DialogsObject[size];
        }        
    };
	
	private DialogsObject(Parcel in) {
		total = in.readInt();
		// dialogs starts null in a new object, so a list is created before readTypedList fills it.
		if (dialogs == null) { 
			dialogs = new ArrayList<DialogObject>();
		}

		in.readTypedList(dialogs, DialogObject.CREATOR);
	}
	
	/**
	 * Adds up getNewCount over all dialogs and logs each dialog with a positive count. A null list
	 * gives 0, and counts of 2, 0 and 3 give 5.
	 */
	public int getNewCount() {
		int newCount = 0;

		if (dialogs != null) {
			for (DialogObject dialog : dialogs) {
                if(dialog.getNewCount() > 0) {
                    Log.d("DialogsPolling", "DialogsObject: getNewCount id = " + dialog.id +" newCount = " + dialog.getNewCount());
                }
				newCount += dialog.getNewCount();
			}
		}
		return newCount;
	}
}
