package com.meituan.android.hplus.ripper.block;

/**
 * The lifecycle that LifecycleBlock turns into events; the callbacks are those of Block2. Data
 * models bind their results to it.
 */
public interface BlockLifecycle extends Block2, AvoidStateLoss {
}
