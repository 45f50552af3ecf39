/*
 * Measures one page's load time. start stamps the wall-clock start, the flag methods record the
 * first GUI-drawn moment and the latest completion moment, and end turns these into durations
 * since start. end hands one LoadTimeEntity to the cache registered in init and then resets all
 * state, so each start/end pair yields at most one record.
 */
package com.meituan.android.common.performance.statistics.LoadingTime;

import android.text.TextUtils;

import com.meituan.android.common.performance.statistics.AbstractStatisticsEntity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 页面加载时间统计类
 */
class LoadingTimeStatistics extends AbstractStatisticsEntity implements
	ILoadingTimeStatistics {
	protected ArrayList<String> mTags = new ArrayList<>();

	protected String name;                  //页面名称
	protected long startTime;             //页面开始加载时间
	protected long guiLoadTime;            //GUI线程消耗的时间
	protected volatile long totalLoadTime;    //加载页面所有消耗的时间

	public LoadingTimeStatistics(String name) {
		this.name = name;
	}

	@Override
	public void init(){
		super.init();
		mCache.setJsonKey("loadTime");
	}

	/**
	 * 开始页面时间统计
	 */
	@Override
	public synchronized void start() {
		startTime = System.currentTimeMillis();
		guiLoadTime = 0;
		totalLoadTime = 0;
		mTags.clear();
	}

	/**
	 * 将时间差及数据持久化
	 */
	@Override
	public void end() {
		storeLoadingTime();
	}

	/**
	 * 主线程标识页面绘制完成时刻
	 */
	public void flagGuiLoadTime() {
		// Only the first GUI flag after start counts. It also seeds the total, so a page with no
		// later total flag reports a total equal to its GUI time.
		if (guiLoadTime == 0) {
			guiLoadTime = System.currentTimeMillis();
			totalLoadTime = guiLoadTime;
		}
	}

	/**
	 * 其他子线程标识页面所有加载完成时刻
	 */
	public void flagTotalLoadTime() {
		// Untagged flags overwrite the total on every call, so the last caller wins.
		totalLoadTime = System.currentTimeMillis();
	}

	public synchronized void flagTotalLoadTime(String tag) {
		// Empty tags are ignored, and each distinct tag moves the total forward only once per
		// measurement. Tags may be flagged from several threads, so mTags is used under this
		// object's lock only.
		if (!TextUtils.isEmpty(tag)) {
			if (!isContainsTag(tag)) {
				mTags.add(tag);
				totalLoadTime = System.currentTimeMillis();
			}
		}
	}

	private boolean isContainsTag(String tag) {
		boolean isContains = false;
		Iterator<String> it = mTags.iterator();
		while (it.hasNext()) {
			if (tag.equals(it.next())) {
				isContains = true;
				break;
			}
		}
		return isContains;
	}

	/**
	 * 统计页面加载时间，将内存中的数据持久化
	 */
	protected synchronized void storeLoadingTime() {
		// A startTime of 0 means not started or already stored, so a repeated end adds nothing.
		// Example: start 1000, GUI 1300 and total 1800 give gTime 300 and tTime 800.
		if (startTime != 0) {
			long gTime = guiLoadTime - startTime;
			if (gTime < 0) {
				gTime = 0;
			}
			long tTime = totalLoadTime - startTime;
			if (tTime < 0) {
				tTime = 0;
			}
			// If both durations clamp to 0, nothing is stored and the state is kept.
			if(gTime == 0 && tTime == 0) {
				return;
			}
			LoadTimeEntity entity = new LoadTimeEntity();
			entity.setName(name);
			entity.setGuiLoadTime(gTime);
			entity.setTotalLoadTime(tTime);
			mCache.addData(entity);
			startTime = 0;
			guiLoadTime = 0;
			totalLoadTime = 0;
			mTags.clear();
		}
	}

}
