/*
 * Builds and shows a dialog with a title, a content text field, an optional password field and a
 * confirm button that is enabled only once the required fields hold text. build() inflates the
 * layout, hooks text watchers onto both fields and sizes the panel to 85% of the display width.
 * The setters work on the views that build() creates, so build() must run before any of them. The
 * watchers record whether each field is non-empty and call updateButtonState, which also reads
 * passwordVisible. show() makes the confirm button visible, installing a dismiss-only default if
 * setPositiveButton was never called, and then displays the dialog.
 */
package com.welmeza.voice.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmeza.voice.R;

/**
 * @描述 自定义dialog
 */
public class EditDialogBuilder{
    private Context context;
    private Display display;
    private Dialog dialog;
    private TextView titleView;
    private EditText contentEdit;
    private EditText passwordEdit;
    private ImageView closeButton;
    private Button positiveButton;
    /**
     * Kept current by the text watchers; each is true while its field holds at least one
     * character.
     */
    private boolean hasContent, hasPassword;
    /**
     * Set by setPositiveButton; configDefaultButton reads it to decide whether to install the
     * default dismiss-only click handler.
     */
    private boolean hasButtonText = false;
    /**
     * When true, the password field must also be non-empty before the confirm button is enabled.
     */
    private boolean passwordVisible = false;

    /**
     * Receives the texts of both fields, including the password text when that field is hidden.
     */
    public interface OnInputConfirmListener {
        void onConfirm(String content, String password);
    }

    public EditDialogBuilder(Context context) {
        this.context = context;
        this.display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    @SuppressLint("InflateParams")
    public EditDialogBuilder build() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null);
        LinearLayout lLayout_bg = view.findViewById(R.id.lLayout_bg);
        closeButton = view.findViewById(R.id.iv_close);
        titleView = view.findViewById(R.id.tv_tittle);
        positiveButton = view.findViewById(R.id.btn_pos);
        // The button starts disabled and hidden; the watchers enable it and configDefaultButton
        // makes it visible at show().
        positiveButton.setEnabled(false);
        positiveButton.setVisibility(View.GONE);
        contentEdit = view.findViewById(R.id.et_content);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Typing "a" sets this to true and clearing the field sets it back to false, so
                // the button state follows every edit, including text put in by setContent.
                hasContent = s.toString().length() > 0;
                updateButtonState();
            }
        });
        passwordEdit = view.findViewById(R.id.et_password);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                hasPassword = s.toString().length() > 0;
                updateButtonState();
            }
        });
        // 定义Dialog布局和参数
        dialog = new Dialog(context, R.style.CustomAlertDialogStyle);
        dialog.setContentView(view);
        // 调整dialog背景大小
        lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (display.getWidth() * 0.85), LinearLayout.LayoutParams.WRAP_CONTENT));
        closeButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
        return this;
    }

    /**
     * With the password field shown, both fields must be non-empty; otherwise content alone is
     * enough. The background switches between the sure and cancel shapes together with the enabled
     * state.
     */
    private void updateButtonState() {
        if (passwordVisible) {
            if (hasContent && hasPassword) {
                positiveButton.setEnabled(true);
                positiveButton.setBackground(context.getResources().getDrawable(R.drawable.shape_corners_sure));
            } else {
                positiveButton.setEnabled(false);
                positiveButton.setBackground(context.getResources().getDrawable(R.drawable.shape_corners_cancel));
            }
        } else {
            if (hasContent) {
                positiveButton.setEnabled(true);
                positiveButton.setBackground(context.getResources().getDrawable(R.drawable.shape_corners_sure));
            } else {
                positiveButton.setEnabled(false);
                positiveButton.setBackground(context.getResources().getDrawable(R.drawable.shape_corners_cancel));
            }
        }
    }

    public EditDialogBuilder setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    /**
     * An empty string falls back to the default label "确定". On a click the dialog is dismissed
     * first and the listener then receives the current texts.
     */
    public EditDialogBuilder setPositiveButton(String text,
                                               OnInputConfirmListener listener) {
        hasButtonText = true;
        if ("".equals(text)) {
            positiveButton.setText("确定");
        } else {
            positiveButton.setText(text);
        }
        positiveButton.setOnClickListener(view -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onConfirm(contentEdit.getText().toString(), passwordEdit.getText().toString());
            }
        });
        return this;
    }

    /**
     * Null or empty values are ignored, so the title from the layout stays.
     */
    public EditDialogBuilder setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        return this;
    }

    public EditDialogBuilder setContentHint(String text) {
        if (!TextUtils.isEmpty(text)) {
            contentEdit.setHint(text);
        }
        return this;
    }

    /**
     * updateButtonState reads the new flag the next time either field changes.
     */
    public EditDialogBuilder setPasswordVisible(boolean visible) {
        this.passwordVisible = visible;
        passwordEdit.setVisibility(visible?View.VISIBLE:View.GONE);
        return this;
    }

    public EditDialogBuilder setPasswordHint(String text) {
        if (!TextUtils.isEmpty(text)) {
            passwordEdit.setHint(text);
        }
        return this;
    }

    /**
     * setText fires the content watcher, so non-empty text here enables the confirm button.
     */
    public EditDialogBuilder setContent(String text){
        if (!TextUtils.isEmpty(text)) {
            contentEdit.setText(text);
        }
        return this;
    }

    public EditDialogBuilder setPassword(String text){
        if (!TextUtils.isEmpty(text)) {
            passwordEdit.setText(text);
        }
        return this;
    }

    /**
     * Without a prior setPositiveButton call, the button gets the default label and a click that
     * only dismisses; in both cases it becomes visible.
     */
    private void configDefaultButton() {
        if (!hasButtonText) {
            positiveButton.setText("确定");
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setOnClickListener(view -> {
                dialog.dismiss();
            });
        }
        if (hasButtonText){
            positiveButton.setVisibility(View.VISIBLE);
        }
    }

    public void show() {
        // Runs before dialog.show() so the button is visible when the dialog first appears.
        configDefaultButton();
        dialog.show();
    }
}
