package com.meituan.snare;

/**
 * Caller-defined data attached to a crash report by an ExtraProvider.
 */
public class ExtraInfo {
}
