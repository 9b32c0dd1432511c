/*
 * Holds one page of activity events read from JSON, with the total count, page limit, offset and
 * number of new events, and passes that page between Android components as a Parcel. writeToParcel
 * and the private Parcel constructor must handle the four counters and then the list in the same
 * order, since a Parcel carries no field names.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class EventsObject implements Parcelable {
	/**
	 * Array of events
	 */
	@JsonProperty("list") 
	public List<EventObject> list;
	/**
	 * Total available activities
	 */
	@JsonProperty("total") 
	public int total;
	/**
	 * Actual limit for list
	 */
	@JsonProperty("limit") 
	public int limit;
	/**
	 * Offset in list
	 */
	@JsonProperty("offset") 
	public int offset;
	
	/**
	 * Count of new activities
	 */
	@JsonProperty("new_count") 
	public int newCount;
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(total);
		out.writeInt(limit);
		out.writeInt(offset);
		out.writeInt(newCount);
		out.writeTypedList(list);
		
	}
	
	public EventsObject() {
		
	}
	
	private EventsObject(Parcel in) {
		this.total = in.readInt();
		this.limit = in.readInt();
		this.offset= in.readInt();
		this.newCount = in.readInt();
		// The field has no initializer, so this branch always runs here; readTypedList then fills
		// the given list in place, leaving list non-null after unparceling.
		if (list==null) {
			list = new ArrayList<EventObject>();
		}
		in.readTypedList(list, EventObject.CREATOR);
	}

	

	public static final Parcelable.Creator<EventsObject> CREATOR
    	= new Parcelable.Creator<EventsObject>() {
		
			public EventsObject createFromParcel(Parcel in) {
				return new EventsObject(in);
			}
			
			public EventsObject[] newArray(int size) {
				return new EventsObject[size];
			}
	};
	
	

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("EventsObject [");
		// Only the first ten events are printed, which keeps the string short for a long page; an
		// empty list prints as [].
		if (list != null)
			builder.append("list=").append(list.subList(0, Math.min(list.size(), 10))).append(", ");
		builder.append("total=").append(total).append(", limit=")
				.append(limit).append(", offset=").append(offset)
				.append(", newCount=").append(newCount).append("]");
		return builder.toString();
	}



}
