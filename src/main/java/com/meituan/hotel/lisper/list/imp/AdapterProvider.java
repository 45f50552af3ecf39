/*
 * A view host that also exposes the DataAdapter holding its list items.
 */
package com.meituan.hotel.lisper.list.imp;

import com.meituan.hotel.shutter.DataAdapter;

public interface AdapterProvider<I> extends ViewHost {

    DataAdapter<I> getDataAdapter();
}
