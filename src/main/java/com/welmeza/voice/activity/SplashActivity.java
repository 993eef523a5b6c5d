/*
 * Launch screen: initData posts a task that runs one second later on the main looper, starts
 * MainActivity and finishes this activity. onRelease removes that task if it is still pending.
 */
package com.welmeza.voice.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.welmeza.voice.R;
import com.welmeza.voice.activity.base.BaseActivity;
import com.welmeza.voice.util.ActivityUtil;

/**
 * Launcher: shows the app name for a second, then opens MainActivity and finishes.
 */
public class SplashActivity extends BaseActivity {
    /**
     * Bound to the main looper so the delayed task runs on the UI thread, where starting an
     * activity and finishing belong.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        handler.postDelayed(() -> {
            ActivityUtil.start(this, MainActivity.class);
            // Finishing keeps the splash screen out of the back stack, so Back from MainActivity
            // does not return here.
            finish();
        }, 1000L);
    }

    @Override
    protected void onRelease() {
        // Leaving early must not open MainActivity afterwards.
        handler.removeCallbacksAndMessages(null);
    }
}
