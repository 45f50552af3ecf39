/*
 * Detail fragment base whose subclasses must implement a switch for enabling their controls.
 */
package com.sankuai.rigger.library.config.fragment;

import com.meituan.hotel.lisper.detail.DetailFragment;

public abstract class ConfigBaseFragment extends DetailFragment {

    public abstract void setControlsEnabled(boolean enabled);

}
