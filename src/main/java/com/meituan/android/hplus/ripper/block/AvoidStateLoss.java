package com.meituan.android.hplus.ripper.block;

/**
 * Marks the owner whose lifecycle a DataModel's results are bound to.
 */
public interface AvoidStateLoss {
}
