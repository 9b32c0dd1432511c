package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Someone to invite: an address-book entry (name and e-mail, the e-mail being the uid) or an
 * account on another network as the server lists it. Passed between screens as a Parcelable;
 * subclasses such as VkContactObject bring their own fields and parcel format.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactObject implements Parcelable {

	@JsonProperty("id")
	private String id;
	@JsonProperty("name")
	private String name;
	@JsonProperty("uid")
	public String uid;
	@JsonProperty("pic")
	private String pic;
	@JsonProperty("type")
	private String type;

	public ContactObject() {
	}

	/**
	 * For an address-book entry; id, pic and type stay null.
	 */
	public ContactObject(String name, String uid) {
		this.name = name;
		this.uid = uid;
	}

	public String getPic() {
		return pic;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUid() {
		return uid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match the reads in CREATOR.createFromParcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(uid);
		dest.writeString(pic);
		dest.writeString(type);
	}

	/**
	 * This always builds a plain ContactObject, so a subclass needs its own CREATOR to come back
	 * as itself.
	 */
	public static final Parcelable.Creator<ContactObject> CREATOR = new Parcelable.Creator<ContactObject>() {
		public ContactObject createFromParcel(Parcel in) {
			final ContactObject o = new ContactObject();
			o.id = in.readString();
			o.name = in.readString();
			o.uid = in.readString();
			o.pic = in.readString();
			o.type = in.readString();
			return o;
		}

		public ContactObject[] newArray(int size) {
			return new ContactObject[size];
		}
	};
}
