/*
 * Backs a list adapter with one list that can be replaced: setList swaps it in, and getCount,
 * getItem and getItemId read from it by position, while subclasses supply getView.
 */
package com.welmeza.voice.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter over a list; subclasses write getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    private List<T> list = new ArrayList<>();

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list show
        // through, and null becomes an empty list. Nothing here redraws, so callers must notify
        // the adapter themselves.
        this.list = list != null ? list : new ArrayList<>();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when the list is reordered.
        return position;
    }
}
