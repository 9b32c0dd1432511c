/*
 * Holds an account login that Jackson fills from the "login" JSON key, and that Android can pass
 * between components as a Parcelable holding a single string.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class AccountObject implements Parcelable {
	
	
	@JsonProperty("login")
	public String login;
	
	public AccountObject() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(login);
	}

    public static final Parcelable.Creator<AccountObject> CREATOR = new Parcelable.Creator<AccountObject>() {
        public AccountObject createFromParcel(Parcel in) {
            return new AccountObject(in);
        }

        public AccountObject[] newArray(int size) {
            return new AccountObject[size];
        }        
    };
	
	/**
	 * Reads the one string in the position where writeToParcel wrote it, so a null login comes
	 * back as null.
	 */
	private AccountObject(Parcel in) {
		login = in.readString();
	}

}
