/*
 * Static, process-wide timeline of startup periods. Nested start/end flags are merged into closed
 * periods, resume marks bound the foreground phase, and the count methods turn these into
 * durations for AppTimeStatistics. The flag and count methods synchronize on the class.
 */
package com.meituan.android.common.performance.statistics.LoadingTime;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PeriodsTimes {

	private static final String PERFORMANCE_HOMEPAGE = "homepage";
	/**
	 * After release this set is null, and every flag method and countLoadTime then does nothing.
	 */
	private static Set<PeriodsTime> mPeriodsTimeSet;
	private static long mStartTime;           //时间阶段起点
	private static long mEndTime;             //时间阶段终点
	private static long mPeriodsCount;        //时间阶段个数
	private static long mResumeStartTime;       //统计开启时间——onResume开始时刻
	private static long mResumeEndTime;         //统计开启时间——onResume结束时刻
	private static long mBeforeResumeTime;      //统计开启时间——onResume之前启动时间
	private static String mStartupKey;			//启动页面标识

	static {
		mPeriodsTimeSet = new HashSet<>();
	}

	public static void release() {
		if (mPeriodsTimeSet != null) {
			mPeriodsTimeSet.clear();
		}
		mPeriodsTimeSet = null;
		mStartupKey = null;
	}

	public static synchronized long countLoadTime() {
		long result = 0;
		// Summing happens only while no period is open, and it then calls release, so the load
		// time can be collected only once per process.
		if (mPeriodsTimeSet != null && mStartTime <= 0) {
			Iterator<PeriodsTime> it = mPeriodsTimeSet.iterator();
			while (it.hasNext()) {
				PeriodsTime item = it.next();
				if (item.endTime > 0 && item.startTime > 0) {
					long temp = item.endTime - item.startTime;
					if (temp > 0) {
						result += temp;
					}
				}
			}
			release();
		}
		return result;
	}

	public static synchronized long countAppTime() {
		long result = 0;
		// Example: resume 2000 to 2600 with 400 ms of earlier periods gives 600 + 400 = 1000. An
		// inverted or missing pair gives 0.
		if (mResumeStartTime > 0 && mResumeEndTime > 0) {
			result = mResumeEndTime - mResumeStartTime;
			if (result <= 0) {
				result = 0;
			} else {
				if (mBeforeResumeTime > 0) {
					result = result + mBeforeResumeTime;
				}
			}
		}
		return result;
	}

	public static synchronized void flagResumeTimeStart(long time) {
		if (mPeriodsTimeSet != null && time > 0) {
			// Only the first resume start counts. Periods already closed at that moment are added
			// to mBeforeResumeTime.
			if (mResumeStartTime <= 0) {
				mResumeStartTime = time;
				if (mPeriodsTimeSet != null) {
					Iterator<PeriodsTime> it = mPeriodsTimeSet.iterator();
					while (it.hasNext()) {
						PeriodsTime item = it.next();
						if (item.endTime > 0 && item.startTime > 0) {
							long temp = item.endTime - item.startTime;
							if (temp > 0) {
								mBeforeResumeTime += temp;
							}
						}
					}
				}
			}
		}
	}

	public static synchronized void flagResumeTimeEnd(long time) {
		if (mPeriodsTimeSet != null && time > 0) {
			if (mResumeEndTime <= 0) {
				mResumeEndTime = time;
			}
		}
	}

	public static synchronized void flagPeriodsTimeStart(long time) {
		if (mPeriodsTimeSet != null && time > 0) {
			// The counter tracks nesting, and only the outermost start sets mStartTime.
			mPeriodsCount++;
			if (mStartTime <= 0) {
				mStartTime = time;
			}
		}
	}

	/**
	 * A period closes when the counter returns to zero. For example, start 100, start 150, end
	 * 200, end 400 records one period, 100 to 400. An end with no open start clears all counters.
	 */
	public static synchronized void flagPeriodsTimeEnd(long time) {
		if (mPeriodsTimeSet != null && time > 0) {
			mPeriodsCount--;
			mEndTime = time;
			if (mStartTime <= 0) {
				mStartTime = 0;
				mEndTime = 0;
				mPeriodsCount = 0;
			} else {
				if (mPeriodsCount == 0) {
					PeriodsTime periodsTime = new PeriodsTime();
					periodsTime.startTime = mStartTime;
					periodsTime.endTime = mEndTime;
					// PeriodsTime keeps default identity equality, so periods with equal times are
					// still stored separately.
					mPeriodsTimeSet.add(periodsTime);
					mStartTime = 0;
					mEndTime = 0;
					mPeriodsCount = 0;
				}
			}
		}
	}

	public static String getStartupKey() {
		// An empty or unset key falls back to "homepage". setStartupKey ignores empty input, so a
		// key once set can only be replaced, not cleared, until release.
		if (TextUtils.isEmpty(mStartupKey)) {
			return PERFORMANCE_HOMEPAGE;
		}
		return mStartupKey;
	}

	public static void setStartupKey(String startupKey) {
		if (!TextUtils.isEmpty(startupKey)) {
			mStartupKey = startupKey;
		}
	}

	private static class PeriodsTime {
		volatile long startTime;
		volatile long endTime;
		PeriodsTime() {}
	}

}
