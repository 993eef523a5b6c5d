/*
 * Binds ManageFragment's expandable list field from the inflated layout, throwing if lv_content is
 * missing or is not an ExpandableListView. unbind nulls the field and the target, and a second
 * call throws IllegalStateException.
 */
package com.welmeza.voice.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ExpandableListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welmeza.voice.R;

public class ManageFragment_ViewBinding<T extends ManageFragment> implements Unbinder {
    protected T target;

    @UiThread
    public ManageFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.lvContent = Utils.findRequiredViewAsType(source, R.id.lv_content, "field 'lvContent'", ExpandableListView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.lvContent = null;

        this.target = null;
    }
}
