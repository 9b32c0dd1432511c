package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Сообщение диалога
 *
 */
public class DialogMessage implements Parcelable {
	
	/** Сообщение неизвестно, не отправлялось */
	public static final int STATUS_UNKNOWN = 0;
	/** Сообщение отправляется */
	public static final int STATUS_SENDING = 1;
	/** Сообщение отправлено */
	public static final int STATUS_SENT = 2;
	/** Сообщение не удалось отправить */
	public static final int STATUS_ERROR = 3;

	@JsonProperty("id")
	public long id;
	@JsonProperty("user_id")
	public long userid;
	@JsonProperty("is_new")
	public boolean isNew;
	@JsonProperty("url")
	public String url;
	@JsonProperty("text")
	public String text;
	@JsonProperty("type")
	public String type;

	@JsonProperty("timestamp")
	public String timestamp;


	/**
	 * The fields below are client-side only: they are neither in the JSON nor in the parcel, so
	 * they reset after unparcelling.
	 */
	@JsonIgnore
	public boolean isMine;
	@JsonIgnore
	public DialogUser user;
	/**
	 * Статус отправки сообщения
	 */
	@JsonIgnore
	public int state = DialogMessage.STATUS_UNKNOWN;
	
	/**
	 * ID сообщения, которое использует приложение
	 */
	@JsonIgnore
	public String localUid;
	
	public DialogMessage() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(userid);
		// isNew is stored as a byte of 1 or 0.
		dest.writeByte((byte) (isNew ? 1 : 0));
		dest.writeString(url);
		dest.writeString(text);
		dest.writeString(type);
		dest.writeString(timestamp);
	}

    public static final Parcelable.Creator<DialogMessage> CREATOR = new Parcelable.Creator<DialogMessage>() {
        public DialogMessage createFromParcel(Parcel in) {
            return new DialogMessage(in);
        }

        public DialogMessage[] newArray(int size) {
            return new DialogMessage[size];
        }        
    };
	
	private DialogMessage(Parcel in) {
		id = in.readLong();
		userid = in.readLong();
		isNew = (in.readByte() == 1);
		url = in.readString();
		text = in.readString();
		type = in.readString();
		timestamp = in.readString();
	}
	
	/**
	 * The timestamp is a decimal string; parsing to double and truncating drops the fractional
	 * part. Double keeps every digit of a 10-digit seconds value. A
	 * null or non-numeric string throws.
	 */
	public long getTimestamp() {
		double timestampFloat = Double.parseDouble(timestamp);
		return (long)timestampFloat;
	}
}
