/*
 * Sets up every tab's view in a fixed order. onAttach keeps the context, and onCreateView inflates
 * the layout, binds the views and only then runs initView, so initView can use the bound fields.
 * onDestroyView releases the bindings. The class also forwards loading indicators to a hosting
 * BaseActivity, hands out command serials from one counter shared by all fragments, and looks up
 * the phone's IPv4 address.
 */
package com.welmeza.voice.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.welmeza.voice.activity.base.BaseActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for the tabs: inflates getLayoutId(), binds the views with ButterKnife, then calls
 * initView. The bindings are released in onDestroyView.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Shared by every fragment, so serials keep rising across tabs.
     */
    private static final AtomicInteger SERIAL = new AtomicInteger();

    /**
     * Set in onAttach and not cleared when the fragment detaches.
     */
    protected Context context;
    private Unbinder unbinder;

    protected abstract int getLayoutId();

    protected abstract void initView(View view);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the FragmentManager; attaching it here as
        // well would add it twice.
        View view = inflater.inflate(getLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, view);
        initView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check keeps a second onDestroyView, with no onCreateView in between, from
        // unbinding twice.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    /**
     * Does nothing once the fragment is detached.
     */
    public void showLoading(String loadingTxt, boolean cancelAble) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showLoading(loadingTxt, cancelAble);
        }
    }

    public void hideLoading() {
        // Uses the same guard as showLoading, so it does nothing once the fragment is detached.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideLoading();
        }
    }

    /**
     * A rising serial for the device commands; safe from any thread.
     */
    protected int nextSerialId() {
        // The first call in the process returns 1 and the next returns 2, whichever fragment makes
        // the call.
        return SERIAL.incrementAndGet();
    }

    /**
     * This phone's first non-loopback IPv4 address, else "127.0.0.1".
     */
    protected String getIpAddress() {
        try {
            // Interfaces are checked in the order the system lists them, so the first match wins.
            // If the system reports no interfaces, Collections.list throws, and the catch falls
            // back to the loopback address.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }
}
