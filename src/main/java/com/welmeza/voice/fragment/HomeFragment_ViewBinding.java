/*
 * Binds a HomeFragment's expandable list and record view from the inflated layout into its fields,
 * throwing if either id is missing or has the wrong view type. unbind nulls both fields and the
 * target, so a second unbind throws IllegalStateException.
 */
package com.welmeza.voice.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ExpandableListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welmeza.voice.R;
import com.welmeza.voice.widget.RecordView;

public class HomeFragment_ViewBinding<T extends HomeFragment> implements Unbinder {
    protected T target;

    @UiThread
    public HomeFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.lvContent = Utils.findRequiredViewAsType(source, R.id.lv_content, "field 'lvContent'", ExpandableListView.class);
        target.rvContent = Utils.findRequiredViewAsType(source, R.id.rv_content, "field 'rvContent'", RecordView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.lvContent = null;
        target.rvContent = null;

        this.target = null;
    }
}
