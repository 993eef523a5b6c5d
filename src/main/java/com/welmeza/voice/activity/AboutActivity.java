/*
 * Shows the app name and, on a second line, the versionName the package manager reports for this
 * package.
 */
package com.welmeza.voice.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.welmeza.voice.R;
import com.welmeza.voice.activity.base.BaseActivity;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Starts empty so that, if the lookup fails, the screen still shows the name with no
        // version after it.
        String version = "";
        try {
            // Flags 0 ask for only the basic package info, which already includes versionName.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tv_about)).setText(getString(R.string.app_name) + "\n版本 " + version);
    }
}
