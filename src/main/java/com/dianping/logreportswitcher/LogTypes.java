/*
 * Holds a fixed, read-only list of log type names; wrapping a copied ArrayList means callers
 * cannot add, remove or replace entries.
 */
package com.dianping.logreportswitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class LogTypes {

  public static final List<String> logTypes = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(
      "base",
      "crash",
      "codelog",
      "anr",
      "jni",
      "push",
      "logan",
      "dpid"
  )));
}
