/*
 * Hosts four tab fragments switched by a RadioGroup. Checking a radio button maps its id through
 * TAB_IDS to an index. showTab then adds or shows that index's fragment from FragmentFactory and
 * hides every other added fragment in one transaction. The home tab is checked at start, which
 * triggers the first showTab. Audio recording permission is requested if it has not been granted
 * yet.
 */
package com.welmeza.voice.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.widget.RadioGroup;

import com.welmeza.voice.R;
import com.welmeza.voice.activity.base.BaseActivity;
import com.welmeza.voice.fragment.FragmentFactory;
import com.welmeza.voice.fragment.base.BaseFragment;

/**
 * The four tabs. A tab's fragment is added the first time it is chosen and afterwards only shown
 * or hidden, so its onHiddenChanged reloads its list.
 */
public class MainActivity extends BaseActivity {
    /**
     * A tab's position in this array is the index passed to FragmentFactory.getFragment, so the
     * order must match the factory's; for example, rb_device is index 2.
     */
    private static final int[] TAB_IDS = {R.id.rb_home, R.id.rb_manage, R.id.rb_device, R.id.rb_system};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        RadioGroup tabs = findViewById(R.id.rg_tab);
        // Registered before tabs.check below, so the initial check already reaches showTab.
        tabs.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < TAB_IDS.length; i++) {
                if (TAB_IDS[i] == checkedId) {
                    showTab(i);
                }
            }
        });
        // Checking home here is what puts the first fragment on screen.
        tabs.check(R.id.rb_home);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    private void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Walks all four tabs, not only the chosen one, so that whichever tab was shown before
        // gets hidden.
        for (int i = 0; i < TAB_IDS.length; i++) {
            BaseFragment fragment = FragmentFactory.getFragment(i);
            if (i == index) {
                // Adding happens only once; later switches only show or hide, which keeps each
                // fragment's views and state.
                if (!fragment.isAdded()) {
                    transaction.add(R.id.fl_container, fragment);
                }
                transaction.show(fragment);
            } else if (fragment.isAdded()) {
                transaction.hide(fragment);
            }
        }
        // Now, not later: RadioGroup.check reports the same tab twice, and the second call must
        // already see the fragment added.
        transaction.commitNow();
    }
}
