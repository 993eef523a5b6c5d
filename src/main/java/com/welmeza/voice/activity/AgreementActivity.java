/*
 * Sets the agreement layout and does nothing more, so everything on screen comes from
 * activity_agreement.
 */
package com.welmeza.voice.activity;

import android.os.Bundle;

import com.welmeza.voice.R;
import com.welmeza.voice.activity.base.BaseActivity;

/**
 * The user agreement; its text is the string resource agreement_text.
 */
public class AgreementActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_agreement;
    }

    /**
     * Nothing to set up, because the layout alone fills the screen.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
    }
}
