/*
 * Attributes load-time events to an activity and forwards them to PerformanceManager as start,
 * GUI-shown, total and end marks. Each of the four entry points first builds the shared map if it
 * is still null, then passes the class name through logic, and records nothing when logic returns
 * "". The map's keys are activity names taken from LoadingMap's public static field names with '_'
 * turned into '.', and its values are strings searched for the instrumented class name. Name
 * matching relies on the CurrentActivityUtil singleton for the current activity and the activity
 * stack.
 */
package com.meituan.android.common.performance;

import android.text.TextUtils;

import com.meituan.android.common.performance.utils.CurrentActivityUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadTimeAnalyser {
	private static boolean isDebug = false;
	private static void debug(String info){
		if ( isDebug ){
			System.out.println(info);
		}
	}	
	/**
	 * Volatile so a map published by initEnv on one thread is seen whole by calls on other
	 * threads.
	 */
	private static volatile Map<String, String> map;
	/**
	 * Returns the activity name that the timing is charged to, or "" to skip it. _currentActivity
	 * is expected as "Name@…", and only the part before '@' is compared. Activity instrumentation
	 * returns clazzName unchanged, but only after those checks pass.
	 */
	private static String logic(String clazzName, boolean isActivity){
		debug("logic clazzName::" + clazzName);
		if(TextUtils.isEmpty(clazzName) || TextUtils.isEmpty(CurrentActivityUtil.getInstance()._currentActivity) ){
			debug("logic 传进来空串 返回空");
			return "";
		}
		int index = CurrentActivityUtil.getInstance()._currentActivity.indexOf('@');
		if( index == -1){
			debug("logic 传进来没有@的字符串 返回空");
			return "";
		}
		String currentActivityName = CurrentActivityUtil.getInstance()._currentActivity.substring(0, index);
		debug("logic currentActivityName::" + currentActivityName);
		String activityName = "";
		if(isActivity){
			activityName = clazzName;
			debug("logic 当前命中activity(activity插桩)::" + activityName);
			return activityName;
		}
		
		// Matching is by substring: with map {"a.Main": "NetA NetB"}, the class "NetA" hits
		// a.Main, and so would "Net".
		Set<String> hit = new HashSet<String>();
		// Without a map, non-activity calls cannot be attributed and return "".
		if( map != null ){
			for(Map.Entry<String, String> entry : map.entrySet()){
				if( entry.getValue().contains(clazzName) ){
					hit.add(entry.getKey());
				}
			}
		}else{
			return activityName;
		}
		// 如果当前处于hit中。。。。那么处理之
		for(String hitName : hit){
			if( hitName.equals(currentActivityName)){
				debug("logic 当前命中activity(网络请求类插桩)::" + hitName);
				debug("logic 当前的网络操作操作::" + clazzName);
				return hitName;
			}
		}
		// 当前Activity仍在栈中时，取栈中第一个命中的Activity
		if(CurrentActivityUtil.getInstance().activityStack.contains(currentActivityName)){
			for(String stackName : CurrentActivityUtil.getInstance().activityStack){
				for(String t : hit){
					if( stackName.equals(t)){
						debug("logic 【已打开新界面】当前命中activity(网络请求类插桩)::" + t);
						debug("logic 【已打开新界面】当前的网络操作操作::" + clazzName);
						return t;
					}
				}
			}			
		}
		debug("logic 没有匹配值 传空");
		return activityName;
	}

    /**
     * Every top-level key becomes a map entry; getString turns non-string values into their string
     * form, and malformed JSON throws JSONException to the caller.
     */
    private static HashMap<String, String> jsonToMap(String jsonStr) throws JSONException{
    	HashMap<String, String> data = new HashMap<String, String>();
    	JSONObject jsonObject = new JSONObject(jsonStr);
    	@SuppressWarnings("unchecked")
		Iterator<String> iterator =  jsonObject.keys();
    	while(iterator.hasNext()){
    		String key = iterator.next();
    		String value = jsonObject.getString(key);
    		data.put(key, value);
    	}
    	debug("json : " + jsonObject);
    	return data;
    }

	/**
	 * The map is built only once the application is known; until then map stays null and every
	 * call retries. A LoadingMap without public fields leaves an empty, non-null map, so the retry
	 * stops and non-activity calls always return "". The map is published only once filling ends.
	 */
	private static void initEnv(){
		HashMap<String, String> loaded = null;
		try {
			if(CurrentActivityUtil.getInstance().application!=null){
				loaded =  new HashMap<String, String>();
				// 字段名中的_替换为.后作为key
				Class<?> clz = Class.forName("com.meituan.android.common.performance.LoadingMap");
				for(Field field : clz.getFields()){
					// Fields are read with a null receiver, so only static fields work; a
					// non-String field fails the cast and drops the whole build, leaving map null
					// for the next call to retry.
					String data = (String)field.get(null);
					System.out.println(data);
					loaded.put(field.getName().replace('_','.'), data);
				}		
			}
		} catch (Throwable e) {
			if( isDebug ){
				e.printStackTrace();
			}
		}
		if(loaded != null){
			// Only a fully filled map is assigned, so readers never see a half-built one.
			map = loaded;
		}
	}
	/**
	 * Starts a load-time measurement for the resolved activity; every exception is swallowed so
	 * instrumented code is never interrupted.
	 */
	public static void loadTimeStart(String clazzName, boolean isActivity){
		try{
			if(map == null){
				initEnv();
			}
			debug("LoadTimeAnalyser:loadTimeStart1:" + CurrentActivityUtil.getInstance()._currentActivity);
			clazzName = logic(clazzName, isActivity);
			debug("LoadTimeAnalyser:loadTimeStart2:" + clazzName);		
			// An empty name means the event could not be attributed and is dropped.
			if(!TextUtils.isEmpty(clazzName)){
				PerformanceManager.loadTimePerformanceStart(clazzName);
			}
		}catch(Throwable tr){
			if( isDebug ){
				tr.printStackTrace();
			}
		}
	}
	// 标记界面显示的加载时间
	public static void loadTimeGui(String clazzName, boolean isActivity){
		try{
			if(map == null){
				initEnv();
			}
			debug("LoadTimeAnalyser:loadTimeGui1:" + CurrentActivityUtil.getInstance()._currentActivity);		
			clazzName = logic(clazzName, isActivity);
			debug("LoadTimeAnalyser:loadTimeGui2:" + clazzName);		
			if(!TextUtils.isEmpty(clazzName)){
				PerformanceManager.loadTimePerformanceFlagGuiLoadTime(clazzName);
			}
		}catch(Throwable tr){
			if( isDebug ){
				tr.printStackTrace();
			}
		}
	}
	// 标记总加载时间
	public static void loadTimeTotal(String clazzName, boolean isActivity){
		try{
			if(map == null){
				initEnv();
			}
			debug("LoadTimeAnalyser:loadTimeTotal1:" + CurrentActivityUtil.getInstance()._currentActivity);		
			clazzName = logic(clazzName, isActivity);
			debug("LoadTimeAnalyser:loadTimeTotal2:" + clazzName);		
			if(!TextUtils.isEmpty(clazzName)){
				PerformanceManager.loadTimePerformanceFlagTotalLoadTime(clazzName);
			}
		}catch(Throwable tr){
			if( isDebug ){
				tr.printStackTrace();
			}
		}
	}
	/**
	 * Ends the measurement for the resolved activity through
	 * PerformanceManager.loadTimePerformanceEnd; unattributed calls are dropped as in the other
	 * entry points.
	 */
	public static void loadTimeReport(String clazzName, boolean isActivity){
		try{
			if(map == null){
				initEnv();
			}
			debug("LoadTimeAnalyser:loadTimeReport1:" + CurrentActivityUtil.getInstance()._currentActivity);
			clazzName = logic(clazzName, isActivity);
			debug("LoadTimeAnalyser:loadTimeReport2:" + clazzName);		
			if(!TextUtils.isEmpty(clazzName)){
				PerformanceManager.loadTimePerformanceEnd(clazzName);
			}
		}catch(Throwable tr){
			if( isDebug ){
				tr.printStackTrace();
			}
		}
	}	
}
