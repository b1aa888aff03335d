/*
 * Checks that UsageInfo and UsageStats keep every field through a Parcel, and that
 * UsageInfo.toString prints its times as dates in the default time zone.
 */
package com.synerio.smartpos.manager.app;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsageInfoTest {

    @Test
    public void usageDataSurvivesAParcelRoundTrip() {
        Parcel p = Parcel.obtain();
        new UsageInfo("a.b", 1, 2, 3, 4, 5).writeToParcel(p, 0);
        new UsageStats("c.d", "6", "70", "2026-12-17").writeToParcel(p, 0);
        // Rewinds to the start so the reads see the bytes just written. The reads must follow
        // write order, UsageInfo first.
        p.setDataPosition(0);
        UsageInfo info = UsageInfo.CREATOR.createFromParcel(p);
        UsageStats stats = UsageStats.CREATOR.createFromParcel(p);
        p.recycle();

        assertEquals("a.b", info.getPackageName());
        assertEquals(1, info.getBeginTimeStamp());
        assertEquals(2, info.getEndTimeStamp());
        assertEquals(3, info.getLastTimeUsed());
        assertEquals(4, info.getTotalTimeInForeground());
        assertEquals(5, info.getLaunchCount());
        assertEquals("c.d", stats.getPackageName());
        assertEquals("6", stats.getLaunchCount());
        assertEquals("70", stats.getTotalTime());
        assertEquals("2026-12-17", stats.getCollectDate());
    }

    @Test
    public void describesUsageWithDatesInTheDefaultTimeZone() {
        TimeZone saved = TimeZone.getDefault();
        // Pins UTC so that time 0 prints as 1970-01-01 00:00:00 on any machine; the finally block
        // puts back the old zone so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // The arguments follow the order shown by the round-trip test: begin, end and
            // last-used times 0, foreground time 7 and launch count 2, which toString prints as
            // totalTime:7 and launchCount:2.
            assertEquals("packageName:a.b launchCount:2 totalTime:7 LastTimeUsed:1970-01-01 00:00:00"
                    + " BeginTimeStamp:1970-01-01 00:00:00", new UsageInfo("a.b", 0, 0, 0, 7, 2).toString());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
