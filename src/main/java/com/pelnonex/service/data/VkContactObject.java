/*
 * Represents a contact from the VK service, which Jackson fills from the photo_medium, first_name,
 * last_name and uid keys. It travels between components as a Parcelable whose writer and CREATOR
 * use the same four-string order. It reports the type "vk" and identifies itself by uid.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class VkContactObject extends ContactObject {

    private static final String TYPE = "vk";

    @JsonProperty("photo_medium")
    private String pic;
    @JsonProperty("first_name")
    private String firstName;
    @JsonProperty("last_name")
    private String lastName;
    @JsonProperty("uid")
    private String uid;

    @Override
    public String getPic() {
        return pic;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getId() {
        // Always throws; callers must identify this contact through getUid.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName() {
        // Plain concatenation, so a missing part prints as "null": a null last name gives "Anna
        // null".
        return firstName + " " + lastName;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return firstName + " " + lastName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pic);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(uid);
    }

    public static final Parcelable.Creator<VkContactObject> CREATOR = new Parcelable.Creator<VkContactObject>() {
        public VkContactObject createFromParcel(Parcel in) {
            // The fields are set directly because they are private and the class has no Parcel
            // constructor.
            final VkContactObject o = new VkContactObject();
            o.pic = in.readString();
            o.firstName = in.readString();
            o.lastName = in.readString();
            o.uid = in.readString();
            return o;
        }

        public VkContactObject[] newArray(int size) {
            return new VkContactObject[size];
        }
    };
}
