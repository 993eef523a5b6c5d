/*
 * Maps GroupInfo entities to a six-column table. It holds an auto-incrementing _id, an int
 * groupId, text groupName and SN, and two booleans stored as 0 or 1. bindValues writes the fields
 * in ordinal order, and readKey and the two readEntity forms read them back from a cursor offset.
 * updateKeyAfterInsert puts the new row id back into the entity. Primitive fields are always
 * bound, so in a stored row only id, groupName and SN can be NULL.
 */
package com.upd.voice.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welmeza.voice.net.bean.GroupInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "GROUP_INFO" (amplifier channels), in greenDAO's generated form.
 */
public class GroupInfoDao extends AbstractDao<GroupInfo, Long> {

    /**
     * Same name as the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "GROUP_INFO";

    /**
     * Properties of entity GroupInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The column is _id while the property is id; the key is the row id, not groupId.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * int.class is a primitive, so the column is INTEGER NOT NULL and is bound on every write.
         */
        public final static Property GroupId = new Property(1, int.class, "groupId", false, "GROUP_ID");
        public final static Property GroupName = new Property(2, String.class, "groupName", false, "GROUP_NAME");
        public final static Property SN = new Property(3, String.class, "SN", false, "SN");
        /**
         * Booleans live in INTEGER NOT NULL columns as 1 for true and 0 for false.
         */
        public final static Property IsSelect = new Property(4, boolean.class, "isSelect", false, "IS_SELECT");
        public final static Property IsLogin = new Property(5, boolean.class, "isLogin", false, "IS_LOGIN");
    }


    public GroupInfoDao(DaoConfig config) {
        super(config);
    }

    public GroupInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // This column order is the cursor order the readers expect; a new column has to be added
        // at the same ordinal in Properties, bindValues and both readEntity forms.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"GROUP_ID\" INTEGER NOT NULL ," + // 1: groupId
                "\"GROUP_NAME\" TEXT," + // 2: groupName
                "\"SN\" TEXT," + // 3: SN
                "\"IS_SELECT\" INTEGER NOT NULL ," + // 4: isSelect
                "\"IS_LOGIN\" INTEGER NOT NULL );"); // 5: isLogin
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupInfo entity) {
        // Clearing first makes any skipped nullable field NULL instead of a value left over from
        // an earlier bind.
        stmt.clearBindings();
        // Leaving id unbound lets SQLite choose the key on insert.
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        // No null check: an int always has a value, as the NOT NULL column requires.
        stmt.bindLong(2, entity.groupId);
        if (entity.groupName != null) {
            stmt.bindString(3, entity.groupName);
        }
        if (entity.SN != null) {
            stmt.bindString(4, entity.SN);
        }
        // true binds 1L and false binds 0L; the readers turn any non-zero value back into true.
        stmt.bindLong(5, entity.isSelect ? 1L : 0L);
        stmt.bindLong(6, entity.isLogin ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupInfo entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GroupInfo readEntity(Cursor cursor, int offset) {
        // groupId and the flags are read without isNull checks because their columns are NOT NULL.
        // A stored 1 reads as true and 0 as false.
        return new GroupInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getInt(offset + 1), // groupId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // groupName
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // SN
                cursor.getShort(offset + 4) != 0, // isSelect
                cursor.getShort(offset + 5) != 0 // isLogin
        );
    }

    @Override
    public void readEntity(Cursor cursor, GroupInfo entity, int offset) {
        // Overwrites every field of an existing object, using the same positions as the
        // constructor form.
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.groupId = cursor.getInt(offset + 1);
        entity.groupName = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.SN = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.isSelect = cursor.getShort(offset + 4) != 0;
        entity.isLogin = cursor.getShort(offset + 5) != 0;
    }

    @Override
    protected final Long updateKeyAfterInsert(GroupInfo entity, long rowId) {
        // Copies the generated row id into the entity so that hasKey turns true and later updates
        // find the row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(GroupInfo entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    public boolean hasKey(GroupInfo entity) {
        // Only a null id counts as having no key.
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
