/*
 * Tracks open screens in the order they opened, so the newest one can be fetched from anywhere
 * without holding a reference.
 */
package com.welmeza.voice.util;

import android.app.Activity;

import java.util.Stack;

/**
 * The stack of open screens, kept by BaseActivity.
 */
public class AppManager {

    private static final Stack<Activity> activities = new Stack<>();

    public static void register(Activity activity) {
        activities.push(activity);
    }

    public static void unregister(Activity activity) {
        // Removes the activity wherever it sits in the stack, so closing a lower screen leaves the
        // top unchanged. An activity that was never registered is ignored.
        activities.remove(activity);
    }

    /**
     * The top screen, or null when none is open.
     */
    public static Activity current() {
        return activities.isEmpty() ? null : activities.peek();
    }
}
