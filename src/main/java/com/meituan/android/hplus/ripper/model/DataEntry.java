/*
 * Carries either one key-value pair or a list of pairs to the action dispatcher. equals treats a
 * null field on its own side as a wildcard, so a.equals(b) can be true while b.equals(a) is false.
 * hashCode stays identity-based, and toString shows the pair first, then the list.
 */
package com.meituan.android.hplus.ripper.model;

import android.util.Pair;

import java.util.List;

final class DataEntry {

    Pair<String, Object> pair;
    List<Pair<String, Object>> pairList;

    @Override
    public final int hashCode() {
        return super.hashCode();
    }


    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof DataEntry)) {
            return false;
        }
        DataEntry entry = (DataEntry) obj;
        return (pair == entry.pair || pair == null || pair.equals(entry.pair))
                && (pairList == entry.pairList || pairList == null || pairList.equals(entry.pairList));
    }

    @Override
    public final String toString() {
        if (pair != null) {
            return pair.toString();
        }
        if (pairList != null) {
            return pairList.toString();
        }
        return super.toString();
    }
}
