/*
 * Connects SystemFragment's layout to its fields and handlers. The constructor binds the seek bar
 * and checkbox fields and routes the checkbox's state changes to onChecked. It gives six rows
 * debounced click listeners, all calling onViewClicked, and keeps each view so unbind can later
 * remove its listener. unbind clears the fields, detaches every listener and drops the target;
 * calling it twice throws IllegalStateException.
 */
package com.welmeza.voice.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welmeza.voice.R;

public class SystemFragment_ViewBinding<T extends SystemFragment> implements Unbinder {
    protected T target;
    /**
     * These views are held only so unbind can remove their listeners, since the rows are not
     * fields of the fragment.
     */
    private View viewNoiseReduction;
    private View viewSamplingRate;
    private View viewCode;
    private View viewCodeStyle;
    private View viewModeChoose;
    private View viewInfo;
    private View viewAgreement;

    @UiThread
    public SystemFragment_ViewBinding(final T target, View source) {
        this.target = target;

        target.sbVolume = Utils.findRequiredViewAsType(source, R.id.sb_volume, "field 'sbVolume'", SeekBar.class);
        // The checkbox is found once as a plain View, then cast to CheckBox for the field and to
        // CompoundButton for the listener; the description names both uses for the error raised
        // when the id is missing.
        View view = Utils.findRequiredView(source, R.id.cb_noise_reduction, "field 'cbNoiseReduction' and method 'onChecked'");
        target.cbNoiseReduction = Utils.castView(view, R.id.cb_noise_reduction, "field 'cbNoiseReduction'", CheckBox.class);
        this.viewNoiseReduction = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                target.onChecked(checked);
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_sampling_rate, "method 'onViewClicked'");
        this.viewSamplingRate = view;
        // DebouncingOnClickListener ignores further clicks on any debounced view until its
        // re-enable has run on the main thread, so a fast double tap opens a single dialog.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_code, "method 'onViewClicked'");
        this.viewCode = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_code_style, "method 'onViewClicked'");
        this.viewCodeStyle = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_mode_choose, "method 'onViewClicked'");
        this.viewModeChoose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_info, "method 'onViewClicked'");
        this.viewInfo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.agreement, "method 'onViewClicked'");
        this.viewAgreement = view;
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

        target.sbVolume = null;
        target.cbNoiseReduction = null;
        ((CompoundButton) viewNoiseReduction).setOnCheckedChangeListener(null);
        viewNoiseReduction = null;
        viewSamplingRate.setOnClickListener(null);
        viewSamplingRate = null;
        viewCode.setOnClickListener(null);
        viewCode = null;
        viewCodeStyle.setOnClickListener(null);
        viewCodeStyle = null;
        viewModeChoose.setOnClickListener(null);
        viewModeChoose = null;
        viewInfo.setOnClickListener(null);
        viewInfo = null;
        viewAgreement.setOnClickListener(null);
        viewAgreement = null;

        // Nulling the target last marks the binding as cleared; the null check at the start of
        // unbind relies on it.
        this.target = null;
    }
}
