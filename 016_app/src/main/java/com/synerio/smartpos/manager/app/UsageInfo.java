/*
 * Holds one package's usage figures for a time window (begin and end timestamps, last use time,
 * total foreground time and launch count) and carries them across process boundaries through a
 * Parcel. writeToParcel and CREATOR.createFromParcel must agree on field order (one string, four
 * longs, one int), because Parcel reads are positional. toString renders the timestamps as local
 * date-time text.
 */
package com.synerio.smartpos.manager.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UsageInfo implements Parcelable{
	
	String mPackageName;
	long mBeginTimeStamp;
	long mEndTimeStamp;
	long mLastTimeUsed;
	long mTotalTimeInForeground;
	int mLaunchCount;
	public UsageInfo(String packageName, long beginTimeStamp, long endTimeStamp,
			long lastTimeUsed, long totalTimeInForeground, int launchCount) {
		super();
		this.mPackageName = packageName;
		this.mBeginTimeStamp = beginTimeStamp;
		this.mEndTimeStamp = endTimeStamp;
		this.mLastTimeUsed = lastTimeUsed;
		this.mTotalTimeInForeground = totalTimeInForeground;
		this.mLaunchCount = launchCount;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this order in step with createFromParcel; swapping two writeLong calls would not
		// fail but would silently exchange values between the long fields.
		dest.writeString(mPackageName);
		dest.writeLong(mBeginTimeStamp);
		dest.writeLong(mEndTimeStamp);
		dest.writeLong(mLastTimeUsed);
		dest.writeLong(mTotalTimeInForeground);
		dest.writeInt(mLaunchCount);
	}
	
	public String getPackageName(){
		return mPackageName;
	}
	
	public long getBeginTimeStamp(){
		return mBeginTimeStamp;
	}
	
	public long getEndTimeStamp(){
		return mEndTimeStamp;
	}
	
	public long getLastTimeUsed(){
		return mLastTimeUsed;
	}
	
	public long getTotalTimeInForeground(){
		return mTotalTimeInForeground;
	}
	
	public int getLaunchCount(){
		return mLaunchCount;
	}

	public static final Parcelable.Creator<UsageInfo> CREATOR = new Creator<UsageInfo>() {

		@Override
		public UsageInfo createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so these reads run in the constructor's
			// parameter order, which is the order writeToParcel wrote them.
			return new UsageInfo(
					source.readString(),
					source.readLong(),
					source.readLong(),
					source.readLong(),
					source.readLong(),
					source.readInt()
					);
		}
		@Override
		public UsageInfo[] newArray(int size) {
			return new UsageInfo[size];
		}
		
	};
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The end timestamp is not printed, and the total foreground time is printed as a raw
		// number rather than as a date.
		builder.append("packageName:").append(mPackageName).append(" launchCount:")
		.append(mLaunchCount).append(" totalTime:").append(mTotalTimeInForeground)
		.append(" LastTimeUsed:").append(toDateString(mLastTimeUsed)).append(" BeginTimeStamp:")
		.append(toDateString(mBeginTimeStamp));
		return builder.toString();
	}
	
	private String toDateString(long time) {
		// Uses the default time zone and reads time as milliseconds since the epoch, so 0 prints
		// as 1970-01-01 00:00:00 only when the zone is UTC.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(time);
		String res = simpleDateFormat.format(date);
		return res;
	}
}
