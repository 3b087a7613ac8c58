/*
 * Describes a friend link between two wristbands, with the friend's nickname and short phone, and
 * is Parcelable so Android can pass it between components. The fields must be written and read in
 * the same order, because a Parcel is read back in sequence.
 */
package com.norrerix.child_watch.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class WristbandFriend implements Parcelable {
	private int wristbandId;
	private int friendWristbandId;
	private String friendNickname;
	private Long friendShortPhone;

	public int getWristbandId() {
		return wristbandId;
	}

	public void setWristbandId(int wristbandId) {
		this.wristbandId = wristbandId;
	}

	public int getFriendWristbandId() {
		return friendWristbandId;
	}

	public void setFriendWristbandId(int friendWristbandId) {
		this.friendWristbandId = friendWristbandId;
	}

	public String getFriendNickname() {
		return friendNickname;
	}

	public void setFriendNickname(String friendNickname) {
		this.friendNickname = friendNickname;
	}

	public Long getFriendShortPhone() {
		return friendShortPhone;
	}

	public void setFriendShortPhone(Long friendShortPhone) {
		this.friendShortPhone = friendShortPhone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.wristbandId);
		dest.writeInt(this.friendWristbandId);
		dest.writeString(this.friendNickname);
		dest.writeLong(this.friendShortPhone);
	}

	public WristbandFriend() {
	}

	protected WristbandFriend(Parcel in) {
		this.wristbandId = in.readInt();
		this.friendWristbandId = in.readInt();
		this.friendNickname = in.readString();
		this.friendShortPhone = in.readLong();
	}

	/**
	 * Android reads this static field to rebuild instances from a Parcel and to create arrays of
	 * them.
	 */
	public static final Creator<WristbandFriend> CREATOR = new Creator<WristbandFriend>() {
		@Override
		public WristbandFriend createFromParcel(Parcel source) {
			return new WristbandFriend(source);
		}

		@Override
		public WristbandFriend[] newArray(int size) {
			return new WristbandFriend[size];
		}
	};
}
