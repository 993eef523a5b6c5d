/*
 * Sets up process-wide state at startup. It keeps the application context in a static field,
 * prepares storage under "data", and opens the "horn_db" database through DbOpenHelper. It then
 * publishes a DaoSession as the static repository for other code to use.
 */
package com.welmeza.voice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.upd.voice.gen.DaoMaster;
import com.upd.voice.gen.DaoSession;
import com.welmeza.voice.db.DbOpenHelper;
import com.welmeza.voice.util.StorageUtils;

public class App extends MultiDexApplication {

    /**
     * Null until onCreate has run initDatabase, so nothing may read it before then.
     */
    public static DaoSession repository;
    private static Context appContext;

    @Override
    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();
        appContext = this;
        StorageUtils.init(this, "data");
        initHooks();
        initDatabase();
    }

    private void initDatabase() {
        String dbName = "horn_db";
        SQLiteDatabase db = new DbOpenHelper(this, dbName).getWritableDatabase();
        repository = new DaoMaster(db).newSession();

    }

    private void initHooks() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);

    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext() {
        return appContext;

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        appContext = getApplicationContext();
    }


}
