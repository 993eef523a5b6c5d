/*
 * Builds a two-button confirm dialog from the dialog_normal layout. build inflates the views and
 * sets default button labels, the setters fill in the title, message and button actions, and show
 * displays the dialog. Every setter uses views created in build, so calling one before build fails
 * on a null view. Each button closes the dialog before running its action.
 */
package com.welmeza.voice.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmeza.voice.R;

/**
 * Confirm dialog, built like EditDialogBuilder: build() first, then the setters, then show().
 * Both buttons dismiss the dialog before calling their listener.
 */
public class NormalDialog {
    private Context context;
    private Dialog dialog;
    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;

    public interface OnClickListener {
        void onClick(NormalDialog dialog);
    }

    public NormalDialog(Context context) {
        this.context = context;
    }

    @SuppressLint("InflateParams")
    public NormalDialog build() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_normal, null);
        LinearLayout lLayout_bg = view.findViewById(R.id.lLayout_bg);
        titleView = view.findViewById(R.id.tv_tittle);
        messageView = view.findViewById(R.id.tv_message);
        positiveButton = view.findViewById(R.id.btn_pos);
        negativeButton = view.findViewById(R.id.btn_neg);
        dialog = new Dialog(context, R.style.CustomAlertDialogStyle);
        dialog.setContentView(view);
        // For example, a screen 1080 pixels wide gives a dialog box 918 pixels wide, which is 85
        // percent of the width.
        int width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (width * 0.85), LinearLayout.LayoutParams.WRAP_CONTENT));
        // Default labels with no listener mean both buttons still close the dialog even if the
        // caller sets neither.
        setPositiveButton("确定", null);
        setNegativeButton("取消", null);
        return this;
    }

    public NormalDialog setTitle(String title) {
        // An empty or null title leaves the layout's own title text in place.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        return this;
    }

    public NormalDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public NormalDialog setPositiveButton(String text, OnClickListener listener) {
        setButton(positiveButton, text, listener);
        return this;
    }

    public NormalDialog setNegativeButton(String text, OnClickListener listener) {
        setButton(negativeButton, text, listener);
        return this;
    }

    private void setButton(Button button, String text, OnClickListener listener) {
        button.setText(text);
        // Each call replaces the button's earlier label and listener.
        button.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                // The listener receives this NormalDialog wrapper, not the underlying Dialog.
                listener.onClick(this);
            }
        });
    }

    public NormalDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
