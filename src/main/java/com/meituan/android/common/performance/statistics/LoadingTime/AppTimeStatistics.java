/*
 * Reports startup timing from the static PeriodsTimes totals instead of wall-clock marks. The
 * count methods store each duration offset by a startTime of 1, so the subtraction in
 * storeLoadingTime yields the raw duration.
 */
package com.meituan.android.common.performance.statistics.LoadingTime;

class AppTimeStatistics extends LoadingTimeStatistics {

	public AppTimeStatistics(String name) {
		super(name);
	}

	public void countLoadTime() {
		long times = PeriodsTimes.countLoadTime();
		if(times > 0) {
			// For example, times 350 gives guiLoadTime 351, and storeLoadingTime later computes
			// gTime as 351 - 1 = 350.
			startTime = 1;
			guiLoadTime = times + startTime;
			totalLoadTime = 0;
		}
	}

	public void countAppTime() {
		long times = PeriodsTimes.countAppTime();
		if(times > 0) {
			startTime = 1;
			appLoadTime = times + startTime;
		}
	}
	/**
	 * 统计页面加载时间，将内存中的数据持久化
	 */
	@Override
	protected void storeLoadingTime() {
		if (startTime != 0) {
			long gTime = guiLoadTime - startTime;
			if (gTime < 0) {
				gTime = 0;
			}
			long aTime = appLoadTime - startTime;
			if (aTime < 0) {
				aTime = 0;
			}
			if(gTime == 0 && aTime == 0) {
				return;
			}
			// A record is dropped when a nonzero GUI time is shorter than the app time; otherwise
			// one entry is stored and all state resets.
			if(gTime > 0 && gTime < aTime) {
				return;
			}
			LoadTimeEntity entity = new LoadTimeEntity();
			entity.setName(name);
			entity.setAppLoadTime(aTime);
			entity.setGuiLoadTime(gTime);
			mCache.addData(entity);
			startTime = 0;
			guiLoadTime = 0;
			totalLoadTime = 0;
			appLoadTime = 0;
			mTags.clear();
		}
	}
	private long appLoadTime;
}
