/*
 * Builds the title bar from view_title_bar. The constructor reads the title and the optional
 * right-hand text from XML attributes, and the two setters attach click actions later.
 */
package com.welmeza.voice.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmeza.voice.R;

/**
 * Title bar with a back button on the left, a title from app:title, and a right button shown
 * only when app:rightText is given.
 */
public class TitleBarView extends RelativeLayout {
    private TextView leftButton;
    private TextView rightButton;

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_title_bar, this);
        setBackgroundResource(R.color.colorPrimary);
        leftButton = findViewById(R.id.title_left_btn);
        rightButton = findViewById(R.id.title_right_btn);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBarView);
        ((TextView) findViewById(R.id.title_text)).setText(a.getString(R.styleable.TitleBarView_title));
        String rightText = a.getString(R.styleable.TitleBarView_rightText);
        // The attribute array is recycled once both strings are read, before anything else uses
        // the views.
        a.recycle();
        // An empty app:rightText is treated the same as a missing one.
        if (!TextUtils.isEmpty(rightText)) {
            rightButton.setText(rightText);
            rightButton.setVisibility(VISIBLE);
        }
    }

    /**
     * The back button stays hidden until a listener is set, so the tabs show none.
     */
    public void setOnLeftBtnClickListener(View.OnClickListener listener) {
        leftButton.setVisibility(VISIBLE);
        leftButton.setOnClickListener(listener);
    }

    public void setOnRightBtnClickListener(View.OnClickListener listener) {
        // This sets only the click action; the right button is visible only if app:rightText was
        // given.
        rightButton.setOnClickListener(listener);
    }
}
