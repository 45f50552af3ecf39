/*
 * Plain holder that BabelDeployer fills from one tag's config and that needDirect and needPickup
 * read. Either block stays null when the config lacks it.
 */
package com.meituan.android.common.babel;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * One tag's part of the Horn "babel" config: direct (report) and pick (local log) switches.
 */
class BabelConfigEntity {
    DirectConfig direct;
    PickupConfig pickup;

    static class DirectConfig {
        boolean toggle;
        /**
         * 0: user decides; 1: count out of 10000 pass; other: all pass.
         */
        int samplerateType;
        boolean user;
        /**
         * Threshold out of 10000, used only when samplerateType is 1.
         */
        int count;
        final List<String> processBlacklist = new ArrayList<String>();
    }

    static class PickupConfig {
        int net;
        boolean toggle;
        boolean pickup;
        JSONArray dates;
    }
}
