/*
 * One cached log row as the cacher returns it; reportCachedLog deletes each uploaded row by its
 * _id.
 */
package com.meituan.android.common.kitefly;

class LogEntity {

  int _id;
  int _isMainThread;
  long _time;
  String _category;
  String _aversion;
  String _sversion;
  String _oversion;
  String _tags;
  String _token;
  String _type;
  String _threadId;
  String _threadName;
  String _processName;
  String _uploaded;
  String _log;
  
  int _status;

}
