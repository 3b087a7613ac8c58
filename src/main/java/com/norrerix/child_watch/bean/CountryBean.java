/*
 * Immutable pair of a country name and its phone code, set only by the constructors and having no
 * setters. It implements Parcelable so it can travel inside an Intent or a Bundle.
 */
package com.norrerix.child_watch.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CountryBean implements Parcelable {
	private String countryName;
	private String countryPhoneCode;

	public CountryBean(String countryName, String countryPhoneCode) {
		this.countryName = countryName;
		this.countryPhoneCode = countryPhoneCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getCountryPhoneCode() {
		return countryPhoneCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.countryName);
		dest.writeString(this.countryPhoneCode);
	}

	/**
	 * Reads in the same order that writeToParcel writes, name first and then code; the two must
	 * change together or the fields come back swapped.
	 */
	protected CountryBean(Parcel in) {
		this.countryName = in.readString();
		this.countryPhoneCode = in.readString();
	}

	public static final Creator<CountryBean> CREATOR = new Creator<CountryBean>() {
		@Override
		public CountryBean createFromParcel(Parcel source) {
			return new CountryBean(source);
		}

		@Override
		public CountryBean[] newArray(int size) {
			return new CountryBean[size];
		}
	};
}
