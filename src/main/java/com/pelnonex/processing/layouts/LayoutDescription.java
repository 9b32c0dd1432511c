/*
 * Describes one selectable photo layout: its name and preview resources, the optional product that
 * unlocks it, its lock and new flags, and the caption, location, point of interest and year to
 * render with it. Layouts keeps a static table of these instances and copies the text properties
 * into a WPLayout when rendering, and the Parcelable methods let an instance travel through a
 * Parcel.
 */
package com.pelnonex.processing.layouts;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonex.billing.Product;
import com.pelnonex.processing.PhotoEffect;
import com.pelnonex.service.data.LocationObject;

import java.util.Calendar;

public class LayoutDescription implements PhotoEffect, Parcelable {

	private int nameRes;
	private int previewRes;
	private Product product;
	private boolean isLocked;
	private boolean isNew = false;
	private CharSequence caption;
	private LocationObject location;
	private CharSequence poi;
	/**
	 * Defaults to the current calendar year at the moment the instance is created.
	 */
	private int year = Calendar.getInstance().get(Calendar.YEAR);

	public LayoutDescription(int nameRes, int previewRes, Product product) {
		super();
		this.nameRes = nameRes;
		this.previewRes = previewRes;
		this.product = product;
		// Only paid layouts start locked; a null product leaves isLocked at its default of false.
		if (product != null) {
			this.isLocked = true;
		}
	}

	public LayoutDescription(int nameRes, int previewRes, Product product,
			boolean isNew) {
		this(nameRes, previewRes, product);
		this.isNew = isNew;
	}

	@Override
	public int getNameRes() {
		return nameRes;
	}

	@Override
	public int getPreviewRes() {
		return previewRes;
	}

	@Override
	public int getId() {
		// The preview drawable resource doubles as the id, so Layouts.getLayoutByInnerId finds
		// layouts by their preview resource.
		return previewRes;
	}

	@Override
	public Product getProduct() {
		return product;
	}

	@Override
	public boolean isLocked() {
		return isLocked;
	}

	@Override
	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	@Override
	public boolean isNew() {
		return isNew;
	}

	@Override
	public Type getType() {
		return Type.LAYOUT;
	}

	////////////////////////////////////////////////////////////////////////////
	////						Layout properties						////
	////////////////////////////////////////////////////////////////////////////

	public CharSequence getCaption() {
		return caption;
	}

	/**
	 * Do not use setter - use Layout's setter instead
	 */
	public void setCaption(CharSequence caption) {
		this.caption = caption;
	}

	public LocationObject getLocation() {
		return location;
	}

	/**
	 * Do not use setter - use Layout's one instead
	 */
	public void setLocation(LocationObject location) {
		this.location = location;
	}

	public CharSequence getPoi() {
		return poi;
	}

	/**
	 * Do not use setter - use Layout's one instead
	 */
	public void setPoi(CharSequence fittedValue) {
		this.poi = fittedValue;
	}
	/**
	 * Do not use setter - use Layout's one instead
	 */
	public void setYear(int year) {
		this.year = year;
	}

	public int getYear() {
		return year;
	}

	// Parcelable
	private LayoutDescription(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them; changing one side
		// without the other misreads every later field.
		nameRes = in.readInt();
		previewRes = in.readInt();
		isLocked = in.readInt() == 1;
		isNew = in.readInt() == 1;
		// A null caption or poi was written as an empty string, so after a round trip it comes
		// back as empty rather than null.
		caption = in.readString();
		poi = in.readString();
		year = in.readInt();
		// The flag written just before the location tells whether a LocationObject follows; zero
		// leaves location null.
		int hasLocation = in.readInt();
		if (hasLocation != 0) {
			location = in.readParcelable(LocationObject.class.getClassLoader());
		}
	}

	public static final Parcelable.Creator<LayoutDescription> CREATOR = new Parcelable.Creator<LayoutDescription>() {
		public LayoutDescription createFromParcel(Parcel in) {
			return new LayoutDescription(in);
		}

		public LayoutDescription[] newArray(int size) {
			return new LayoutDescription[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(nameRes);
		dest.writeInt(previewRes);
		dest.writeInt(isLocked ? 1 : 0);
		dest.writeInt(isNew ? 1 : 0);
		dest.writeString(caption == null ? "" : caption.toString());
		dest.writeString(poi == null ? "" : poi.toString());
		dest.writeInt(year);
		dest.writeInt(location != null ? 1 : 0);
		if (location != null) {
			dest.writeParcelable(location, flags);
		}
	}

}
