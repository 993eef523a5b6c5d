/*
 * Opens the greenDAO database under the given name, and on an upgrade drops every table and builds
 * the schema again.
 */
package com.welmeza.voice.db;

import android.content.Context;

import com.upd.voice.gen.DaoMaster;

import org.greenrobot.greendao.database.Database;

/**
 * Opens the app's database; tables are created by DaoMaster.OpenHelper, and an upgrade drops
 * and recreates them.
 */
public class DbOpenHelper extends DaoMaster.OpenHelper {

    public DbOpenHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // The true flag drops only the tables that exist. Every stored row is lost, and onCreate
        // then makes empty tables for the current schema.
        DaoMaster.dropAllTables(db, true);
        onCreate(db);
    }
}
