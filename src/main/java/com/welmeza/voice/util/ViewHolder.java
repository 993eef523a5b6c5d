/*
 * Caches one row's inflated view and its child views, so a list adapter looks up each child only
 * once. get either inflates a new row and tags it with its holder, or recovers the holder from a
 * recycled row. setText then finds views through the cache, and getConvertView returns the row for
 * the adapter to hand back.
 */
package com.welmeza.voice.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * List row holder: inflates the row once and keeps itself as the row's tag.
 */
public class ViewHolder {

    /**
     * Keyed by view id and filled lazily by getView.
     */
    private final SparseArray<View> views = new SparseArray<>();
    private final View convertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        convertView.setTag(this);
    }

    /**
     * A recycled convertView must have come from this class, or the cast fails. The recovered
     * holder keeps the layout it was first inflated with, whatever layoutId is passed now.
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId);
        }
        return (ViewHolder) convertView.getTag();
    }

    private View getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            // Searches the row only on the first request for an id; later calls read the cache.
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public ViewHolder setText(int viewId, String text) {
        // The id must name a TextView inside this row, or the cast throws.
        TextView textView = (TextView) getView(viewId);
        textView.setText(text);
        return this;
    }

    public View getConvertView() {
        return convertView;
    }
}
