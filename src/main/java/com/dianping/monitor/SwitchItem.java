package com.dianping.monitor;

import com.dianping.logreportswitcher.SwitchEntry;

/**
 * SwitchEntry pair; both fields are set only by the constructor.
 */
public final class SwitchItem implements SwitchEntry {
  private String key;
  private String value;

  public SwitchItem(String key, String value) {
    this.key = key;
    this.value = value;
  }

  @Override
  public final String getKey() { return this.key; }

  @Override
  public final String getValue() { return this.value; }
}
