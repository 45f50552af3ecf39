package com.meituan.android.hplus.ripper.block;

/**
 * Marker type with no methods; LifecycleBlock is the shown implementer.
 */
public interface Block {
}
