/*
 * Maps CHPowerInfo entities to rows of a four-column text table whose primary key is the SN
 * string, for greenDAO's AbstractDao to use. Writes go through bindValues, which binds the fields
 * by position in the order SN, token, userName, password. Reads go through readKey and the two
 * readEntity forms, which take the columns in that same order, starting at a cursor offset.
 * Because the key is SN itself and not a row id, nothing is written back after insert, and hasKey
 * depends only on SN. The Properties ordinals, the CREATE TABLE column order and the bind and read
 * positions must all stay in step.
 */
package com.upd.voice.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welmeza.voice.bean.CHPowerInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CHPOWER_INFO", keyed by SN, in greenDAO's generated form.
 */
public class CHPowerInfoDao extends AbstractDao<CHPowerInfo, String> {

    /**
     * Same name as the quoted table name in createTable and dropTable, so changing one means
     * changing all three.
     */
    public static final String TABLENAME = "CHPOWER_INFO";

    /**
     * Properties of entity CHPowerInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is this column's position in every bind and read below. The true flag makes SN
         * the primary key, matching PRIMARY KEY NOT NULL in createTable.
         */
        public final static Property SN = new Property(0, String.class, "SN", true, "SN");
        public final static Property Token = new Property(1, String.class, "token", false, "TOKEN");
        public final static Property UserName = new Property(2, String.class, "userName", false, "USER_NAME");
        public final static Property Password = new Property(3, String.class, "password", false, "PASSWORD");
    }


    public CHPowerInfoDao(DaoConfig config) {
        super(config);
    }

    public CHPowerInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating over an existing table does nothing instead of raising
        // an SQL error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CHPOWER_INFO\" (" + //
                "\"SN\" TEXT PRIMARY KEY NOT NULL ," + // 0: SN
                "\"TOKEN\" TEXT," + // 1: token
                "\"USER_NAME\" TEXT," + // 2: userName
                "\"PASSWORD\" TEXT);"); // 3: password
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHPOWER_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CHPowerInfo entity) {
        // A null field is skipped rather than bound. Clearing first makes a skipped parameter
        // NULL, so a reused statement cannot keep the previous entity's value.
        stmt.clearBindings();
        // Bind indexes are 1-based, so property 0 goes to parameter 1. A null SN leaves the key
        // NULL, which the NOT NULL column rejects.
        if (entity.SN != null) {
            stmt.bindString(1, entity.SN);
        }
        if (entity.token != null) {
            stmt.bindString(2, entity.token);
        }
        if (entity.userName != null) {
            stmt.bindString(3, entity.userName);
        }
        if (entity.password != null) {
            stmt.bindString(4, entity.password);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CHPowerInfo entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The column index is offset plus the property ordinal. For example, with offset 4 this
        // reads SN from column 4 of a row whose earlier columns belong to something else.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public CHPowerInfo readEntity(Cursor cursor, int offset) {
        return new CHPowerInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // SN
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // token
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userName
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // password
        );
    }

    @Override
    public void readEntity(Cursor cursor, CHPowerInfo entity, int offset) {
        // Overwrites every field of an existing object, in the same column order the constructor
        // form uses.
        entity.SN = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
        entity.token = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.userName = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.password = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
    }

    @Override
    protected final String updateKeyAfterInsert(CHPowerInfo entity, long rowId) {
        // rowId is ignored: the key is SN, which the entity already holds, so nothing is copied
        // back.
        return entity.SN;
    }

    @Override
    public String getKey(CHPowerInfo entity) {
        // A null entity yields a null key instead of throwing.
        return entity != null ? entity.SN : null;
    }

    @Override
    public boolean hasKey(CHPowerInfo entity) {
        // Only a null SN counts as having no key.
        return entity.SN != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
