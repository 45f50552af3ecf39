/*
 * Links a presenter to its view host through attachView and detachView, and exposes the host
 * activity.
 */
package com.meituan.hotel.lisper.list.imp;

public interface ViewBinder<V extends ViewHost> extends ActivityProvider {

    void attachView(V provider);

    void detachView();
}
