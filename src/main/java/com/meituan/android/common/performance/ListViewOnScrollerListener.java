/*
 * Forwards list scroll state to the shared FpsStatisticsManager: touch scrolling and flinging both
 * mark a scroll start, and returning to idle marks its end. setOnScrollerListener installs this
 * listener only on an AbsListView that has no scroll listener yet, checked by reading the private
 * mOnScrollListener field through reflection; any reflection failure is silently ignored.
 */
package com.meituan.android.common.performance;

import android.widget.AbsListView;

import com.meituan.android.common.performance.statistics.fps.FpsStatisticsManager;

import java.lang.reflect.Field;

public class ListViewOnScrollerListener implements AbsListView.OnScrollListener{

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Repeated start calls can arrive, since a touch scroll that turns into a fling reports
		// both states.
		switch (scrollState) {
		   case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: 
			   FpsStatisticsManager.getInstance().statisticsScrollEnd();
		      break;
		   case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		   case AbsListView.OnScrollListener.SCROLL_STATE_FLING: 
			   FpsStatisticsManager.getInstance().statisticsScrollStart();
		      break;
		   }
	}

	public void setOnScrollerListener(Object listView){
		try{
			// 只在尚未设置滚动监听时注册自身
			if( listView instanceof AbsListView){
				// The field is looked up on AbsListView itself, so subclasses are handled; a
				// missing or renamed field throws and is swallowed, leaving the view untouched.
				Field field = Class.forName("android.widget.AbsListView").getDeclaredField("mOnScrollListener");
				field.setAccessible(true);
				if(field.get(listView) == null){
					((AbsListView)listView).setOnScrollListener(this);
				}
			}
		}catch(Throwable tr){
			
		}
		
	}
}
