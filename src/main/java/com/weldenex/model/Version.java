/*
 * Latest-version data that can pass between components as a Parcelable. writeToParcel and the
 * Parcel constructor form a pair: both handle the fields in the same order, an int, three strings,
 * then an int.
 */
package com.weldenex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 最新版本信息（isStop为0时开启开屏广告，url为广告图片地址）
 */
public class Version implements Parcelable {
	private int versionCode;
	private String versionName;
	private String content;
	private String url;
	private int isStop;

	/**
	 * Reads must follow the exact order of writeToParcel. A new field has to be added at the same
	 * position in both places, or every later field would read the wrong data.
	 */
	protected Version(Parcel in) {
		versionCode = in.readInt();
		versionName = in.readString();
		content = in.readString();
		url = in.readString();
		isStop = in.readInt();
	}

	/**
	 * Parcelable requires this static CREATOR; the framework uses it to rebuild Version objects
	 * and arrays from a Parcel.
	 */
	public static final Creator<Version> CREATOR = new Creator<Version>() {
		@Override
		public Version createFromParcel(Parcel in) {
			return new Version(in);
		}

		@Override
		public Version[] newArray(int size) {
			return new Version[size];
		}
	};

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}

	public int getIsStop() {
		return isStop;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes null strings as null, and the constructor's readString gives them back as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(versionCode);
		dest.writeString(versionName);
		dest.writeString(content);
		dest.writeString(url);
		dest.writeInt(isStop);
	}
}
