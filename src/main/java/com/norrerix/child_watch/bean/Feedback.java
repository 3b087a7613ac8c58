/*
 * Data holder for one feedback entry: its text, submit time, handling reply and handling time,
 * ids, phone and submit way. It implements Parcelable, so an instance can be flattened into a
 * Parcel and rebuilt from one. writeToParcel and the Parcel constructor must handle the fields in
 * exactly the same order, and CREATOR is the entry point the platform calls to rebuild instances.
 */
package com.norrerix.child_watch.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Feedback implements Parcelable {
	private String describe; 
	private String feedbackTime;
	private int guardianId; 
	private String handleDescribe; 
	private String handleTime;
	private int id; 
	private boolean isHandle; 
	private String phone; 
	private int submitWay; 
	public void setDescribe(String describe) { 
		this.describe = describe; 
	} 
	public void setFeedbackTime(String feedbackTime) { 
		this.feedbackTime = feedbackTime; 
	} 
	public void setGuardianId(int guardianId) { 
		this.guardianId = guardianId; 
	} 
	public void setHandleDescribe(String handleDescribe) { 
		this.handleDescribe = handleDescribe; 
	} 
	public void setHandleTime(String handleTime) { 
		this.handleTime = handleTime; 
	} 
	public void setId(int id) { 
		this.id = id; 
	} 
	public void setIsHandle(boolean isHandle) { 
		this.isHandle = isHandle; 
	} 
	public void setPhone(String phone) { 
		this.phone = phone; 
	} 
	public void setSubmitWay(int submitWay) { 
		this.submitWay = submitWay; 
	} 
	public String getDescribe() { 
		return describe; 
	} 
	public String getFeedbackTime() { 
		return feedbackTime; 
	} 
	public int getGuardianId() { 
		return guardianId; 
	} 
	public String getHandleDescribe() { 
		return handleDescribe; 
	} 
	public String getHandleTime() { 
		return handleTime; 
	} 
	public int getId() { 
		return id; 
	} 
	/**
	 * The getter is named isIsHandle because the field itself is called isHandle. Code that looks
	 * up accessors by naming convention sees that name.
	 */
	public boolean isIsHandle() { 
		return isHandle; 
	} 
	public String getPhone() { 
		return phone; 
	} 
	public int getSubmitWay() { 
		return submitWay; 
	} 

	@Override
	public int describeContents() {
		// Returning 0 means the parcel carries no file descriptors.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match the reads in Feedback(Parcel) line for line. Reordering or
		// adding a field on only one side shifts every later value, so, for example, an int would
		// be read from a string's slot.
		dest.writeString(describe);
		dest.writeString(feedbackTime);
		dest.writeInt(guardianId);
		dest.writeString(handleDescribe);
		dest.writeString(handleTime);
		dest.writeInt(id);
		// Parcel has no boolean write here, so the flag goes out as byte 1 or 0. The reader turns
		// any nonzero byte back into true.
		dest.writeByte(isHandle ? (byte) 1 : (byte) 0);
		dest.writeString(phone);
		dest.writeInt(submitWay);
	}
	public Feedback() {
	}

	/**
	 * Rebuilds the fields in the same order writeToParcel wrote them.
	 */
	protected Feedback(Parcel in) {
		this.describe = in.readString();
		this.feedbackTime = in.readString();
		this.guardianId = in.readInt();
		this.handleDescribe = in.readString();
		this.handleTime = in.readString();
		this.id = in.readInt();
		this.isHandle = in.readByte() != 0;
		this.phone = in.readString();
		this.submitWay = in.readInt();
	}

	/**
	 * Parcelable requires this static field to be named CREATOR. The platform uses it to rebuild
	 * Feedback objects and typed arrays of them.
	 */
	public static final Parcelable.Creator<Feedback> CREATOR = new Parcelable.Creator<Feedback>() {
		@Override
		public Feedback createFromParcel(Parcel source) {
			return new Feedback(source);
		}

		@Override
		public Feedback[] newArray(int size) {
			return new Feedback[size];
		}
	};

}
