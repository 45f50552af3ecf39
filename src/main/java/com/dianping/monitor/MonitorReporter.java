/*
 * Declares a reporting contract: resolve a command string for a key, and record pv3 or pv4 entries
 * made of a timestamp, command, several int fields and a tag; pv4 adds a string id, and each has
 * an overload taking one more int.
 */
package com.dianping.monitor;

public interface MonitorReporter {
  public abstract String getCommand(String key);

  public abstract void pv3(long currentTimeMillis, String command, int type, int index, int value,
      int state, int subType, int count, String tag);

  public abstract void pv3(long currentTimeMillis, String command, int type, int index, int value,
      int state, int subType, int count, String tag, int extra);

  public abstract void pv4(long currentTimeMillis, String command, int type, int index, int value,
      int state, int subType, int count, String tag, String id);

  public abstract void pv4(long currentTimeMillis, String command, int type, int index, int value,
      int state, int subType, int count, String tag, String id, int extra);
}
