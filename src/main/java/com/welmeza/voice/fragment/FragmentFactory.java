/*
 * Hands out one fragment per tab position, creating it on the first request and caching it in a
 * static SparseArray. Later calls for the same position return that same instance.
 */
package com.welmeza.voice.fragment;

import android.util.SparseArray;

import com.welmeza.voice.fragment.base.BaseFragment;

public class FragmentFactory {

    private static SparseArray<BaseFragment> fragments = new SparseArray<>();

    public static BaseFragment getFragment(final int position) {
        BaseFragment bf = fragments.get(position);
        if (bf == null) {
            switch (position) {
                case 0:
                    bf = HomeFragment.newInstance();
                    break;
                case 1:
                    bf = ManageFragment.newInstance();
                    break;
                case 2:
                    bf = DeviceFragment.newInstance();
                    break;
                case 3:
                    bf = SystemFragment.newInstance();
                    break;
                // A position outside 0 to 3 leaves bf null, so null is returned and nothing is
                // cached; for example, getFragment(5) gives null on every call.
                default:
            }
            if (bf != null) {
                fragments.put(position, bf);
            }
        }
        return bf;
    }
}
