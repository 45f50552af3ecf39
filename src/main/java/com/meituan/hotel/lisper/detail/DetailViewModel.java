/*
 * Serializable holder of a single int change flag that DetailView reads to decide whether to
 * rebind; zero means unchanged.
 */
package com.meituan.hotel.lisper.detail;

import java.io.Serializable;

public class DetailViewModel implements Serializable {

    private int changedFlag;

    public static final int NO_DATA_CHANGED_FLAG = 0;
    public static final int UPDATE_ALL_FLAG = 0x1000000;
    public static final int ERROR = 1 << 0;


    public int getChangedFlag() {
        return changedFlag;
    }

    public void clearChangeFlag() {
        changedFlag = NO_DATA_CHANGED_FLAG;
    }


    /**
     * Replaces the flag rather than combining with it, so setting ERROR after UPDATE_ALL_FLAG
     * leaves only 1.
     */
    public void setChangedFlag(final int changedFlag) {
        this.changedFlag = changedFlag;
    }

}
