package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashSet;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A single activity entry as sent by the server, also passed between components as a Parcelable.
 */
public class EventObject implements Parcelable {
	
	public static final int TYPE_LIKE = 1;			//!< You have new likes
	public static final int TYPE_COMMENT = 2;		//!< You have new comment.
	public static final int TYPE_FOLLOW = 3;		//!< User x has begun following you.
	public static final int TYPE_REPLY = 5;			//!< You have a new reply.
	public static final int TYPE_MESSAGE = 6;		//!< You have a new a message.
	public static final int TYPE_TAGGED_YOU = 8;	//!< Someone photographed you!
	public static final int TYPE_MENTIONED_YOU = 9;	//!< Someone mentioned your name!	
	
	public static final int TYPE_VOTE_PLUS = 10;	//!< You've got a vote at UP for your photo.
	public static final int TYPE_VOTE_MINUS = 11;	//!< You've got a vote at DOWN for your photo.
	public static final int TYPE_VERDICT = 12;		//!< Verdict on your photo.
	public static final int TYPE_POPULAR_UP = 13;	//!< You've got a boost in 'popular' scale!
	public static final int TYPE_POPULAR_DOWN = 14;	//!< You've got a decline in 'popular' scale!
	public static final int TYPE_DAILY_UP = 15;		//!< You've got an upvote in daily!
	public static final int TYPE_DAILY_DOWN = 16;	//!< You've received a downvote in daily.
	public static final int TYPE_POPULAR_RESULT = 17;	//!< Popular result.
	public static final int TYPE_DAILY_RESULT = 18;	//!< Daily result.
	
	/**
	 * Type codes 4 and 7 are absent, so events with those codes report isTypeSupported() false;
	 * add any new TYPE_ constant here too.
	 */
	private static final HashSet<Integer> SUPPORTED_TYPES = new HashSet<Integer>(Arrays.asList(new Integer[] {TYPE_LIKE,TYPE_COMMENT,TYPE_FOLLOW,TYPE_REPLY,TYPE_MESSAGE,TYPE_TAGGED_YOU,TYPE_MENTIONED_YOU,TYPE_VOTE_PLUS,TYPE_VOTE_MINUS,TYPE_VERDICT,TYPE_POPULAR_UP,TYPE_POPULAR_DOWN,TYPE_DAILY_UP,TYPE_DAILY_DOWN,TYPE_POPULAR_RESULT,TYPE_DAILY_RESULT}));
	
	public static final String VAL_TYPE_TEXT = "text";
	public static final String VAL_TYPE_SMILE = "smile";
	
	
	/**
	 * Unique identifier for the item
	 */
	@JsonProperty("id") 
	public long id;
	/**
	 * Name of the user
	 */
	@JsonProperty("name") 
	public String name;
	/**
	 * Value of the action
	 */
	@JsonProperty("val") 
	public String val;
	/**
	 * Type of the value, VAL_TYPE_TEXT or VAL_TYPE_SMILE
	 */
	@JsonProperty("val_type") 
	public String valType;
	
	@JsonProperty("date") 
	public String date;
	
	/**
	 * Type of the action
	 */
	@JsonProperty("type") 
	public int type;
	/**
	 * Unique identifier for the user
	 */
	@JsonProperty("uid") 
	public long uid;
	
	/**
	 * DEPRECATED!
	 */
	@JsonProperty("DEPRECATED") 
	public String depr;
	
	/**
	 * indicates if activity is new one
	 */
	@JsonProperty("is_new") 
	public boolean isNew;
	
	@JsonProperty("user") 
	public UserObject user;
	
	
	@JsonProperty("photo") 
	public PhotoObject photo;
	
	/**
	 * Who caused this activity
	 */
	@JsonProperty("from") 
	public int from;

	/**
	 * Who receives of this activity
	 */
	@JsonProperty("to") 
	public int to;


	/**
	 * Identity is the server id alone, so two events with the same id but different content
	 * compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o==null) {
			return false;
		}
		if (!(o instanceof EventObject)) {
			return false;
		}
		EventObject that = (EventObject) o;
		return (that.id==this.id);
	}
	
	

	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of the id; ids differing only in the high bits collide, which
		// is legal but slows hashed lookups.
		return (int) id;
	}



	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here must match the Parcel constructor exactly; reordering or adding a field
		// on one side only corrupts every later read.
		out.writeLong(id);
		out.writeInt(type);
		out.writeLong(uid);
		out.writeString(name);
		out.writeString(val);
		out.writeString(valType);
		out.writeString(date);
		out.writeString(depr);
		// Booleans travel as a byte, 1 for true and 0 for false.
		out.writeByte((byte) (isNew ? 1 : 0));
		
		out.writeParcelable(user, flags);
		out.writeParcelable(photo, flags);
		
		out.writeInt(from);
		out.writeInt(to);
		
	}
	
	public EventObject() {
		
	}
	
	/**
	 * Shallow copy: user and photo are shared with the source, not duplicated.
	 */
	public EventObject(EventObject eo) {
		this.id = eo.id;
		this.type = eo.type;
		this.uid = eo.uid;
		this.name = eo.name;
		this.val = eo.val;
		this.valType = eo.valType;
		this.date = eo.date;
		this.depr = eo.depr;
		this.isNew = eo.isNew;
		this.user = eo.user;
		this.photo = eo.photo;
		this.from = eo.from;
		this.to = eo.to;
	}
	
	private EventObject(Parcel in) {
		this.id = in.readLong();
		this.type = in.readInt();
		this.uid = in.readLong();
		this.name = in.readString();
		this.val = in.readString();
		this.valType = in.readString();
		this.date = in.readString();
		this.depr = in.readString();
		// Any byte other than 1 reads back as false.
		this.isNew = in.readByte()==1;
		this.user = in.readParcelable(UserObject.class.getClassLoader());
		
		this.photo = in.readParcelable(PhotoObject.class.getClassLoader());
		
		this.from= in.readInt();
		this.to = in.readInt();
	}

	@JsonIgnore
	public boolean isTypeSupported() {
		return SUPPORTED_TYPES.contains(type);
	}

	public static final Parcelable.Creator<EventObject> CREATOR
    	= new Parcelable.Creator<EventObject>() {
		
			public EventObject createFromParcel(Parcel in) {
				return new EventObject(in);
			}
			
			public EventObject[] newArray(int size) {
				return new EventObject[size];
			}
	};

	@Override
	public String toString() {
		return "EventObject:{"
				+ "id=" + id
				+ ",type=" + type
				+ ", uid=" + uid
				+ ", name=" + name
				+ ", val=" + val
				+ ", valType=" + valType
				+ ", date=" + date
				+ ", derp=" + depr
				+ ", isNew=" + isNew
				+ ", user=" + user
				+ ", photo=" + photo
				+ ", from=" + from
				+ ", to=" + to
				+ "}";
	}

	
}
