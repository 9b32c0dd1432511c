/*
 * Holds one photo record as Jackson fills it from JSON and as it is passed between Android
 * components through a Parcel. Its url is a template: each fixed-size getter replaces the first
 * "SIZEX" with a square size such as "640x640" and caches the result in a private field.
 * getPhotoUrl, getMiddlePhotoUrl, getSquareSmallPhotoUrl and getPhotoUrlForStoryBg each choose
 * between two of those sizes from the DisplayUtils settings. getMaxSizeUrl picks its size from the
 * comma-separated sizes list, parsed once into sizesArray, or from DEFAULT_SIZES when that list is
 * empty. Equality and hashing rest on id plus siteUrl compared without regard to case.
 */
package com.pelnonex.service.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fenteren.libraries.utils.DisplayUtils;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class PhotoObject implements Parcelable, PhotoSmallSquareUrl {
	
	public static final String MARKER_NEWBIE = "newbie";
	public static final String MARKER_BATTERY = "battery";
	public static final String MARKER_APPROVE = "approve";
	
	public static final String APPROVE_YES = "yes";
	public static final String APPROVE_NO = "no";
	public static final String APPROVE_SUCCESS = "success";
	public static final String APPROVE_REJECTED = "rejected";
	public static final String APPROVE_IN_PROGRESS = "inprogress";
	
	@JsonProperty("id")
	public long id;
	@JsonProperty("url")
	public String url;
	/**
	 * Starts true, so JSON without the key leaves it true; the Parcel constructor overwrites it
	 * with the written byte.
	 */
	@JsonProperty("lazy")
	public boolean lazy = true;

	@JsonProperty("site_url")
	public String siteUrl;
	
	@JsonProperty("like")
	public int like;
	@JsonProperty("caption")
	public String caption;
	@JsonProperty("comments_count")
	public int commentsCount;
	@JsonProperty("wasvote")
	public int wasvote;
	@JsonProperty("timestamp")
	public int timestamp;

	@JsonProperty("user")
	public IdNameObject user;
	@JsonProperty("story")
	public StoryObject story;
	@JsonProperty
	public LocationObject location;
	@JsonProperty
	public int delta;
	@JsonProperty("unlocked_story")
	public StoryObject unlockedStory;

	@JsonProperty("marker")
	public String marker;
	
	@JsonProperty("rate_views")
	public int rateViews;
	
	@JsonProperty("approve_points")
	public float approvePoints;
	
	@JsonProperty("approve_status")
	public String approveStatus;
	
	@JsonProperty
	public boolean layout;
	
	//cached sized urls
	@JsonIgnore
	private String url1000x1000;
	@JsonIgnore
	private String url640x640;
	@JsonIgnore
	private String url480x480;
	@JsonIgnore
	private String url400x400;
	@JsonIgnore
	private String url320x320;
	@JsonIgnore
	private String url212x212;
	@JsonIgnore
	private String url160x160;
	@JsonIgnore
	private String url106x106;
	
	@JsonProperty("sizes")
	public String sizes;
	//cache available sizes (not preserved in parcelable)
	@JsonIgnore
	public int[] sizesArray;

	/**
	 * Fallback list that getAvailableSizes returns when sizes is null or empty; getMaxSizeUrl
	 * scans every entry, so the order does not matter there.
	 */
	public static final int[] DEFAULT_SIZES=new int[]{1000,640,480,400,320,212,160,106};
	
	public PhotoObject() {}

	/**
	 * The hiDef flag picks 640 over 480; getMiddlePhotoUrl and getSquareSmallPhotoUrl make the
	 * same two-way choice with 320/212 and 212/160.
	 */
	@JsonIgnore
	public String getPhotoUrl() {
		if (DisplayUtils.instance.hiDef)
			return getPhotoUrl640();
		else
			return getPhotoUrl480();
	}

	@JsonIgnore
	public String getMiddlePhotoUrl() {
		if (DisplayUtils.instance.hiDef)
			return getPhotoUrl320();
		else
			return getPhotoUrl212();
	}

	@JsonIgnore
	@Override
	public String getSquareSmallPhotoUrl() {
		if (DisplayUtils.instance.hiDef)
			return getPhotoUrl212();
		else
			return getPhotoUrl160();
	}
	
	@JsonIgnore
	public String getPhotoUrlForStoryBg() {
		// A density of 2.0 or more gets 160, so 2.0 gives 160 and 1.5 gives 106.
		if (DisplayUtils.instance.getDensity() >= 2.0f) {
			return getPhotoUrl160();
		} else {
			return getPhotoUrl106();
		}
	}

	/**
	 * The first call with a non-empty url stores the substituted string, and later calls return it
	 * without redoing the replace. The cache is not cleared when url changes, so url must be final
	 * before the first call. An empty or null url gives "" and caches nothing, and a url without
	 * "SIZEX" comes back unchanged. The other fixed-size getters below work the same way.
	 */
	@JsonIgnore
	public String getPhotoUrl106() {
		String str;
		if (!TextUtils.isEmpty(url106x106))
			str=url106x106;
		else if (TextUtils.isEmpty(url))
			str="";
		else {
			url106x106=url.replaceFirst("SIZEX", "106x106");
			str=url106x106;
		}
		return str;
	}

	@JsonIgnore
	public String getPhotoUrl160() {
		String str;
		if (!TextUtils.isEmpty(url160x160))
			str=url160x160;
		else if (TextUtils.isEmpty(url))
			str="";
		else {
			url160x160=url.replaceFirst("SIZEX", "160x160");
			str=url160x160;
		}
		return str;
	}

	@JsonIgnore
	public String getPhotoUrl212() {
		String str;
		if (!TextUtils.isEmpty(url212x212))
			str=url212x212;
		else if (TextUtils.isEmpty(url))
			str="";
		else {
			url212x212=url.replaceFirst("SIZEX", "212x212");
			str=url212x212;
		}
		return str;
	}

	@JsonIgnore
	public String getPhotoUrl320() {
		String str;
		if (!TextUtils.isEmpty(url320x320))
			str=url320x320;
		else if (TextUtils.isEmpty(url))
			str="";
		else {
			url320x320=url.replaceFirst("SIZEX", "320x320");
			str=url320x320;
		}
		return str;
	}

	@JsonIgnore
	public String getPhotoUrl400() {
		String str;
		if (!TextUtils.isEmpty(url400x400))
			str=url400x400;
		else if (TextUtils.isEmpty(url))
			str="";
		else {
			url400x400=url.replaceFirst("SIZEX", "400x400");
			str=url400x400;
		}
		return str;
	}

	@JsonIgnore
	public String getPhotoUrl480() {
		String str;
		if (!TextUtils.isEmpty(url480x480))
			str=url480x480;
		else if (TextUtils.isEmpty(url))
			str="";
		else {
			url480x480=url.replaceFirst("SIZEX", "480x480");
			str=url480x480;
		}
		return str;
	}

	@JsonIgnore
	public String getPhotoUrl640() {
		String str;
		if (!TextUtils.isEmpty(url640x640))
			str=url640x640;
		else if (TextUtils.isEmpty(url))
			str="";
		else {
			url640x640=url.replaceFirst("SIZEX", "640x640");
			str=url640x640;
		}
		return str;
	}

	@JsonIgnore
	public String getPhotoUrl1000() {
		String str;
		if (!TextUtils.isEmpty(url1000x1000))
			str=url1000x1000;
		else if (TextUtils.isEmpty(url))
			str="";
		else {
			url1000x1000=url.replaceFirst("SIZEX", "1000x1000");
			str=url1000x1000;
		}
		return str;
	}


    @Override
    @JsonIgnore
    public boolean showOk() {
        return false;
    }

    /**
     * Parses sizes once, so "640,320" becomes {640, 320}, and keeps the result in sizesArray. An
     * entry that is not a plain integer, such as " 320" with a space, makes parseInt throw
     * NumberFormatException. With no sizes, the shared DEFAULT_SIZES array itself is returned
     * rather than a copy, so callers must not write into it.
     */
    @JsonIgnore
	public int[] getAvailableSizes() {
		if (sizesArray==null && !TextUtils.isEmpty(sizes)) {
			String[] sz=sizes.split(",");
			sizesArray=new int[sz.length];
			for(int i=0; i<sz.length; i++)
				sizesArray[i]=Integer.parseInt(sz[i]);
		}
		return sizesArray==null ? DEFAULT_SIZES : sizesArray;
	}
	
	/**
	 * Retrieves the url of the biggest available size not above maxSize,
	 * or of the smallest available size when none fits.
	 */
	@JsonIgnore
	public String getMaxSizeUrl(int maxSize) {
		int[] sz=getAvailableSizes();
		if (sz == null)
			return null;
		int mx=0;
		int mn=Integer.MAX_VALUE;
		// With DEFAULT_SIZES and maxSize 500, mx ends at 480 and the url gets "480x480". With
		// maxSize 50 nothing fits, so mx stays 0 and the fallback below takes mn, which is 106.
		for(int s : sz) {
			if (s>mx && s<=maxSize)
				mx=s;
			if (s<mn)
				mn=s;
		}
		if (mx==0 && mn!=Integer.MAX_VALUE)
			mx=mn;
		// Precondition: url must be non-null here, since replaceFirst is called on it directly.
		return url.replaceFirst("SIZEX", mx+"x"+mx);
	}

	// PARCELABLE
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Field order here must match the private Parcel constructor exactly. The cached sized urls
	 * and sizesArray are not written, since they are rebuilt on demand from url and sizes.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (lazy ? 1 : 0));
		dest.writeString(url);
		dest.writeLong(id);
		dest.writeInt(like);
		dest.writeString(siteUrl);
		dest.writeString(caption);
		dest.writeInt(commentsCount);
		dest.writeInt(wasvote);
		dest.writeInt(timestamp);

		// Nested objects may be null; writeParcelable records that, and readParcelable then
		// returns null.
		dest.writeParcelable(user, flags);
		dest.writeParcelable(story, flags);
		dest.writeParcelable(location, flags);
		
		dest.writeInt(delta);
		byte lz=(byte) (layout ? 1 : 0);
		dest.writeByte(lz);

		dest.writeParcelable(unlockedStory, flags);
		
		dest.writeFloat(approvePoints);
		dest.writeString(approveStatus);
		
		dest.writeString(marker);

		dest.writeString(sizes);
	}
	
	private PhotoObject(Parcel src) {
		lazy = src.readByte() == 1;
		url = src.readString();
		id = src.readLong();
		like = src.readInt();
		siteUrl = src.readString();
		caption = src.readString();
		commentsCount = src.readInt();
		wasvote = src.readInt();
		timestamp = src.readInt();
		
		user = src.readParcelable(IdNameObject.class.getClassLoader());
		story = src.readParcelable(StoryObject.class.getClassLoader());
		location = src.readParcelable(LocationObject.class.getClassLoader());
		
		delta = src.readInt();
		byte lz=src.readByte();
		layout=(lz == 1);
		
		unlockedStory = src.readParcelable(StoryObject.class.getClassLoader());
		
		approvePoints = src.readFloat();
		approveStatus = src.readString();
		
		marker = src.readString();

		sizes = src.readString();
	}
	
	public static final Parcelable.Creator<PhotoObject> CREATOR=new Parcelable.Creator<PhotoObject>() {
		@Override
		public PhotoObject createFromParcel(Parcel src) {
			return new PhotoObject(src);
		}
		
		@Override
		public PhotoObject[] newArray(int size) {
			return new PhotoObject[size];
		}
	};
	
	/**
	 * Two photos are equal when their ids match and their siteUrl values are both null or equal
	 * ignoring case, so "Abc" and "abc" with the same id count as one photo.
	 */
	@Override
	public boolean equals(Object o) {
		boolean res;
		if (this==o)
			res=true;
		else if (!(o instanceof PhotoObject))
			res=false;
		else {
			PhotoObject p=(PhotoObject) o;
			res=p.id==this.id && (p.siteUrl==null ? this.siteUrl==null : p.siteUrl.equalsIgnoreCase(this.siteUrl));
		}
		return res;
	}
	
	@Override
	public int hashCode() {
		int hash=403;
		hash=31*hash+(int)id;
		if (siteUrl!=null) {
			for (int i=0; i<siteUrl.length(); i++)
				hash=31*hash+Character.toLowerCase(Character.toUpperCase(siteUrl.charAt(i)));
		}
		return hash;
	}

	@Override
	public String toString() {
		// Shows the cached 160x160 url, which stays null until getPhotoUrl160 has run with a
		// non-empty url.
		return "[PhotoObject id= "+id+" url= "+url160x160+"]";
	}
	
	
}
