package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A place: a photo's location from the server, a venue from the place search, or the device's
 * own fix. Bound from and written to JSON by Jackson (the upload sends it as its "location"
 * part) and passed between screens as a Parcelable. Coordinates are null until known.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocationObject implements Parcelable {

	public String id;
	public String name;
	public String city;
	public String country;
	public String address;
	/**
	 * Boxed so that "unknown" is null. writeValue and readValue carry that null through the
	 * parcel, which writeDouble could not.
	 */
	public Double latitude;
	public Double longitude;
	/**
	 * Metres from the search point; only the place search fills it.
	 */
	public double distance;

	/**
	 * The no-argument constructor Jackson needs to bind JSON.
	 */
	public LocationObject() {
	}

	private LocationObject(Parcel in) {
		id = in.readString();
		name = in.readString();
		city = in.readString();
		country = in.readString();
		address = in.readString();
		// readValue gives back null when null was written.
		latitude = (Double) in.readValue(Double.class.getClassLoader());
		longitude = (Double) in.readValue(Double.class.getClassLoader());
		distance = in.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match LocationObject(Parcel).
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(city);
		dest.writeString(country);
		dest.writeString(address);
		dest.writeValue(latitude);
		dest.writeValue(longitude);
		dest.writeDouble(distance);
	}

	/**
	 * The name: SearchPoiActivity's list filters its places with ArrayAdapter's filter, which
	 * matches the typed text against toString().
	 */
	@Override
	public String toString() {
		return name;
	}

	public static final Parcelable.Creator<LocationObject> CREATOR = new Parcelable.Creator<LocationObject>() {
		public LocationObject createFromParcel(Parcel in) {
			return new LocationObject(in);
		}

		public LocationObject[] newArray(int size) {
			return new LocationObject[size];
		}
	};
}
