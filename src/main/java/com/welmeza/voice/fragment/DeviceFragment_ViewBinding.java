/*
 * Wires a DeviceFragment's views after its layout is inflated and tears them down later. The
 * constructor puts the title bar and the expandable list into the fragment's fields. It also
 * attaches debounced click listeners to the add-device and add-area views, and both listeners
 * forward to onViewClicked. Those two views are kept here so unbind can detach their listeners,
 * clear the fields and then drop the target.
 */
package com.welmeza.voice.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ExpandableListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welmeza.voice.R;
import com.welmeza.voice.widget.TitleBarView;

public class DeviceFragment_ViewBinding<T extends DeviceFragment> implements Unbinder {
    /**
     * Set by the constructor and nulled by unbind; a null value is how a second unbind call is
     * detected and rejected with IllegalStateException.
     */
    protected T target;
    private View viewAddDevice;
    private View viewAddArea;

    @UiThread
    public DeviceFragment_ViewBinding(final T target, View source) {
        this.target = target;

        target.titleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'titleBar'", TitleBarView.class);
        target.lvContent = Utils.findRequiredViewAsType(source, R.id.lv_content, "field 'lvContent'", ExpandableListView.class);
        View view;
        // Throws if the layout has no view with this id; the description string is only used to
        // name the binding in that error.
        view = Utils.findRequiredView(source, R.id.tv_add_device, "method 'onViewClicked'");
        this.viewAddDevice = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_add_area, "method 'onViewClicked'");
        this.viewAddArea = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.titleBar = null;
        target.lvContent = null;
        // Listeners are removed before the view references are dropped, because the anonymous
        // listeners hold the target and would otherwise keep linking the views to the fragment.
        viewAddDevice.setOnClickListener(null);
        viewAddDevice = null;
        viewAddArea.setOnClickListener(null);
        viewAddArea = null;

        this.target = null;
    }
}
