package com.welmeza.voice.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welmeza.voice.App;

/**
 * Starts screens from any kind of context and picks a context to inflate views with.
 */
public class ActivityUtil {

    public static void start(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        if (!(context instanceof Activity)) {
            // Android refuses to start an activity from a context that is not an activity, such as
            // the application, unless the new-task flag is set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A context to inflate with: the top screen, else the application.
     */
    public static Context getContext() {
        Activity activity = AppManager.current();
        // When no screen is registered, the application context is used instead.
        return activity != null ? activity : App.getContext();
    }
}
