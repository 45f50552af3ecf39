/*
 * A list presenter: supplies the data loader and turns each loaded result into list items.
 */
package com.meituan.hotel.lisper.list.imp;

import com.meituan.hotel.shutter.DataLoader;

import java.util.List;

public interface ListPresenter<D, I> extends ListEventListener<I> {

    DataLoader<D> getLoader();

    List<I> fetchItems(D data);
}
