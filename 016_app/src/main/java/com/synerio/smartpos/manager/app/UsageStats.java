/*
 * Carries one package's usage summary as four strings (package name, launch count, total time and
 * collection date) through a Parcel. Counts and times stay as text, so any parsing is left to the
 * caller. CREATOR reads the four strings in the order writeToParcel writes them, which is also the
 * constructor's parameter order.
 */
package com.synerio.smartpos.manager.app;

import android.os.Parcel;
import android.os.Parcelable;

public class UsageStats implements Parcelable {
	
	String packageName;
	String launchCount;
	String totalTime;
	String collectDate;
	
	public static final Parcelable.Creator<UsageStats> CREATOR = new Creator<UsageStats>() {
		@Override
		public UsageStats createFromParcel(Parcel source) {
			return new UsageStats(
					source.readString(),
					source.readString(),
					source.readString(),
					source.readString()
					);
		}
		@Override
		public UsageStats[] newArray(int size) {
			return new UsageStats[size];
		}
	};
	
	public UsageStats(String packageName, String launchCount, String totalTime, String collectDate) {
		super();
		this.packageName = packageName;
		this.launchCount = launchCount;
		this.totalTime = totalTime;
		this.collectDate = collectDate;
	}
	
	public String getPackageName(){
		return packageName;
	}
	public String getLaunchCount(){
		return launchCount;
	}
	public String getTotalTime(){
		return totalTime;
	}
	public String getCollectDate(){
		return collectDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this order in step with createFromParcel; because all four fields are strings, a
		// mismatch would not fail and would only put values in the wrong fields.
		dest.writeString(packageName);
		dest.writeString(launchCount);
		dest.writeString(totalTime);
		dest.writeString(collectDate);
	}

}
