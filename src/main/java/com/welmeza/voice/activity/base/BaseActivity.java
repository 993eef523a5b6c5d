/*
 * Base screen that fixes the order of setup and teardown for every activity built on it. The final
 * onCreate runs onPreCreate, locks portrait, sets the layout from getLayoutId, binds views, styles
 * the status bar, registers with AppManager, wires the title bar's back button, and only then
 * calls initData. The final onDestroy reverses this: it runs onRelease, cancels every subscription
 * in subscriptions, dismisses any loading dialog and unregisters. The progressDialog field is
 * shared by showLoading, hideLoading and onDestroy.
 */
package com.welmeza.voice.activity.base;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import butterknife.ButterKnife;

import rx.subscriptions.CompositeSubscription;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.welmeza.voice.R;
import com.welmeza.voice.activity.SplashActivity;
import com.welmeza.voice.util.AppManager;
import com.welmeza.voice.widget.TitleBarView;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Subclasses add their Rx subscriptions here so that onDestroy cancels them together. In
     * RxJava, once the composite is unsubscribed, anything added to it later is unsubscribed at
     * once, so no subscription outlives the screen.
     */
    protected CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Created on the first showLoading or hideLoading call and reused after that.
     */
    protected ProgressDialog progressDialog;

    /**
     * 布局Id
     */
    protected abstract int getLayoutId();

    /**
     * 创建之前的操作
     */
    protected void onPreCreate(Bundle savedInstanceState) {

    }

    /**
     * 初始化
     */
    protected abstract void initData(Bundle savedInstanceState);

    /**
     * 释放资源
     */
    protected void onRelease() {

    }

    /**
     * Final, so subclasses hook in through onPreCreate and initData instead. onPreCreate runs
     * before super.onCreate, so it can act before the framework sets up the window.
     */
    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        onPreCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 锁定竖屏
        setContentView(getLayoutId());
        // Binding needs the content view set just above, and setupTitleBar and initData may use
        // the bound views.
        ButterKnife.bind(this);
        setupStatusBar();
        AppManager.register(this);
        setupTitleBar();
        initData(savedInstanceState);
    }

    /**
     * Final for the same reason. onRelease runs first, while the subclass's views and
     * subscriptions still exist.
     */
    @Override
    protected final void onDestroy() {
        onRelease();
        subscriptions.unsubscribe();
        // A loading tip left up while finishing (hideLoading skips it then) goes with the screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AppManager.unregister(this);
        super.onDestroy();
    }

    // 沉浸式状态栏
    protected void setupStatusBar() {
        // 设置透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The splash screen draws under a translucent bar, and every other screen gets a bar
            // tinted with colorPrimary. Below API 19 the bar is left unchanged.
            if (this instanceof SplashActivity){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }else {
                SystemBarTintManager statusBarTintManager = new SystemBarTintManager(this);
                statusBarTintManager.setStatusBarTintEnabled(true);
                statusBarTintManager.setStatusBarTintResource(R.color.colorPrimary);// 通知栏所需颜色
            }
        }
    }

    /**
     * Needs the layout in place, since it looks up R.id.title_bar; screens without a TitleBarView
     * there keep the default back handling. The left button runs onRelease before going back, and
     * onDestroy runs it again, so overrides must tolerate two calls.
     */
    final void setupTitleBar() {
        View title = findViewById(R.id.title_bar);
        if(title != null && title instanceof TitleBarView) {
            ((TitleBarView)title).setOnLeftBtnClickListener(v -> {
                onRelease();
                onBackPressed();
            });
        }
    }

    /**
     * Repeated calls reuse the dialog already showing and only change its text and whether it can
     * be cancelled. A null or empty text falls back to R.string.loading.
     */
    public void showLoading(String loadingTxt, boolean cancelAble) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, 0);
        }
        String txt = TextUtils.isEmpty(loadingTxt) ? getString(R.string.loading) : loadingTxt;
        progressDialog.setMessage(txt);
        progressDialog.setCancelable(cancelAble);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    /**
     * Creates the dialog if none exists yet, so the checks below never touch null.
     */
    public void hideLoading() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, 0);
        }
        if (progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }
}
