/*
 * Mutable record of one watch group that implements Parcelable, so it can be passed between
 * screens in an Intent or a Bundle. writeToParcel and the Parcel constructor form a matched pair.
 * CREATOR is what the receiving side uses to rebuild single instances and arrays.
 */
package com.norrerix.child_watch.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A watch group: createId is the wristband id of the watch that created it, count its number of
 * members.
 */
public class WristbandGroup implements Parcelable {
	private int teamId;
	private String teamName;
	private String teamRemark;
	private int createId;
	private int count;

	/**
	 * Leaves the ints at 0 and the texts null until they are set.
	 */
	public WristbandGroup() {
	}

	public int getTeamId() {
		return teamId;
	}

	public void setTeamId(int teamId) {
		this.teamId = teamId;
	}

	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}

	public String getTeamRemark() {
		return teamRemark;
	}

	public void setTeamRemark(String teamRemark) {
		this.teamRemark = teamRemark;
	}

	public int getCreateId() {
		return createId;
	}

	public void setCreateId(int createId) {
		this.createId = createId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.teamId);
		dest.writeString(this.teamName);
		dest.writeString(this.teamRemark);
		dest.writeInt(this.createId);
		dest.writeInt(this.count);
	}

	/**
	 * Must read in exactly the order writeToParcel writes: teamId, teamName, teamRemark, createId,
	 * count. A new field has to be added at the same position in both methods, or every later
	 * value is read into the wrong field.
	 */
	protected WristbandGroup(Parcel in) {
		this.teamId = in.readInt();
		this.teamName = in.readString();
		this.teamRemark = in.readString();
		this.createId = in.readInt();
		this.count = in.readInt();
	}

	public static final Creator<WristbandGroup> CREATOR = new Creator<WristbandGroup>() {
		@Override
		public WristbandGroup createFromParcel(Parcel source) {
			return new WristbandGroup(source);
		}

		@Override
		public WristbandGroup[] newArray(int size) {
			return new WristbandGroup[size];
		}
	};
}
