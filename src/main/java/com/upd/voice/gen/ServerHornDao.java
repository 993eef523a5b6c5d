/*
 * Maps ServerHorn entities to a sixteen-column table keyed by the SN text column. SN sits at
 * ordinal 4, not first. bindValues writes every field by position, using bindString so that null
 * strings stay NULL. readKey and the readEntity forms read the same positions from a cursor
 * offset, using readString for nullable text. Booleans are stored as 1 or 0 and read back as
 * non-zero meaning true, and groupId is the only nullable number. Because SN is the key, nothing
 * is written back after insert, and the ordinals, CREATE TABLE order and bind and read indexes
 * must all match.
 */
package com.upd.voice.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welmeza.voice.bean.ServerHorn;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SERVER_HORN", keyed by SN, in greenDAO's generated form. groupInfo is not
 * stored.
 */
public class ServerHornDao extends AbstractDao<ServerHorn, String> {

    /**
     * Same name as the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "SERVER_HORN";

    /**
     * Properties of entity ServerHorn.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property AliasName = new Property(0, String.class, "AliasName", false, "ALIAS_NAME");
        public final static Property Type = new Property(1, String.class, "Type", false, "TYPE");
        public final static Property HardwareVersion = new Property(2, String.class, "HardwareVersion", false, "HARDWARE_VERSION");
        public final static Property SoftwareVersion = new Property(3, String.class, "SoftwareVersion", false, "SOFTWARE_VERSION");
        /**
         * The key flag is set at ordinal 4, so readKey has to look at offset + 4 rather than at
         * offset.
         */
        public final static Property SN = new Property(4, String.class, "SN", true, "SN");
        /**
         * Primitive booleans map to INTEGER NOT NULL columns holding 1 or 0.
         */
        public final static Property IsDHCP = new Property(5, boolean.class, "IsDHCP", false, "IS_DHCP");
        public final static Property IPV4 = new Property(6, String.class, "IPV4", false, "IPV4");
        public final static Property SubnetMask = new Property(7, String.class, "SubnetMask", false, "SUBNET_MASK");
        public final static Property Gateway = new Property(8, String.class, "Gateway", false, "GATEWAY");
        public final static Property DNS = new Property(9, String.class, "DNS", false, "DNS");
        /**
         * A boxed Long, so GROUP_ID may be NULL, unlike the flag columns.
         */
        public final static Property GroupId = new Property(10, Long.class, "groupId", false, "GROUP_ID");
        public final static Property IsOnline = new Property(11, boolean.class, "isOnline", false, "IS_ONLINE");
        public final static Property IsLogin = new Property(12, boolean.class, "isLogin", false, "IS_LOGIN");
        public final static Property IsChecked = new Property(13, boolean.class, "isChecked", false, "IS_CHECKED");
        public final static Property IsSingleCast = new Property(14, boolean.class, "isSingleCast", false, "IS_SINGLE_CAST");
        public final static Property Token = new Property(15, String.class, "token", false, "TOKEN");
    }


    public ServerHornDao(DaoConfig config) {
        super(config);
    }

    public ServerHornDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The column order here is the order readEntity expects from the cursor. SN is the fifth
        // column even though it is the primary key.
        db.execSQL("CREATE TABLE " + constraint + "\"SERVER_HORN\" (" + //
                "\"ALIAS_NAME\" TEXT," + // 0: AliasName
                "\"TYPE\" TEXT," + // 1: Type
                "\"HARDWARE_VERSION\" TEXT," + // 2: HardwareVersion
                "\"SOFTWARE_VERSION\" TEXT," + // 3: SoftwareVersion
                "\"SN\" TEXT PRIMARY KEY NOT NULL ," + // 4: SN
                "\"IS_DHCP\" INTEGER NOT NULL ," + // 5: IsDHCP
                "\"IPV4\" TEXT," + // 6: IPV4
                "\"SUBNET_MASK\" TEXT," + // 7: SubnetMask
                "\"GATEWAY\" TEXT," + // 8: Gateway
                "\"DNS\" TEXT," + // 9: DNS
                "\"GROUP_ID\" INTEGER," + // 10: groupId
                "\"IS_ONLINE\" INTEGER NOT NULL ," + // 11: isOnline
                "\"IS_LOGIN\" INTEGER NOT NULL ," + // 12: isLogin
                "\"IS_CHECKED\" INTEGER NOT NULL ," + // 13: isChecked
                "\"IS_SINGLE_CAST\" INTEGER NOT NULL ," + // 14: isSingleCast
                "\"TOKEN\" TEXT);"); // 15: token
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SERVER_HORN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ServerHorn entity) {
        // Must come first: bindString and the groupId check skip null values, and a skipped
        // parameter is NULL only because of this call.
        stmt.clearBindings();
        bindString(stmt, 1, entity.AliasName);
        bindString(stmt, 2, entity.Type);
        bindString(stmt, 3, entity.HardwareVersion);
        bindString(stmt, 4, entity.SoftwareVersion);
        // The bind parameter is the ordinal plus one, so SN at ordinal 4 goes to parameter 5.
        bindString(stmt, 5, entity.SN);
        // Bound on every write as 1L or 0L, since the column is NOT NULL.
        stmt.bindLong(6, entity.IsDHCP ? 1L : 0L);
        bindString(stmt, 7, entity.IPV4);
        bindString(stmt, 8, entity.SubnetMask);
        bindString(stmt, 9, entity.Gateway);
        bindString(stmt, 10, entity.DNS);
        // A null groupId leaves parameter 11 NULL, which the nullable GROUP_ID column accepts.
        if (entity.groupId != null) {
            stmt.bindLong(11, entity.groupId);
        }
        // The four flags at ordinals 11 to 14 go to parameters 12 to 15, always bound.
        stmt.bindLong(12, entity.isOnline ? 1L : 0L);
        stmt.bindLong(13, entity.isLogin ? 1L : 0L);
        stmt.bindLong(14, entity.isChecked ? 1L : 0L);
        stmt.bindLong(15, entity.isSingleCast ? 1L : 0L);
        // token is ordinal 15 and the last parameter, 16.
        bindString(stmt, 16, entity.token);
    }

    /** Binds value at index unless it is null (left unbound, that is NULL). */
    private static void bindString(DatabaseStatement stmt, int index, String value) {
        // A null value is skipped and stays NULL only because bindValues cleared the bindings
        // first.
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ServerHorn entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // With offset 0 the key comes from column 4, the position of SN in createTable.
        return cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
    }

    @Override
    public ServerHorn readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the ordinals 0 to 15; a change to the ServerHorn
        // constructor must keep this order.
        return new ServerHorn( //
                readString(cursor, offset + 0), // AliasName
                readString(cursor, offset + 1), // Type
                readString(cursor, offset + 2), // HardwareVersion
                readString(cursor, offset + 3), // SoftwareVersion
                readString(cursor, offset + 4), // SN
                cursor.getShort(offset + 5) != 0, // IsDHCP
                readString(cursor, offset + 6), // IPV4
                readString(cursor, offset + 7), // SubnetMask
                readString(cursor, offset + 8), // Gateway
                readString(cursor, offset + 9), // DNS
                cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // groupId
                cursor.getShort(offset + 11) != 0, // isOnline
                cursor.getShort(offset + 12) != 0, // isLogin
                cursor.getShort(offset + 13) != 0, // isChecked
                cursor.getShort(offset + 14) != 0, // isSingleCast
                readString(cursor, offset + 15) // token
        );
    }

    /** The string at index, or null. */
    private static String readString(Cursor cursor, int index) {
        // Shared by both readEntity forms so each nullable text column is read the same way: NULL
        // becomes null, anything else the stored text.
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    @Override
    public void readEntity(Cursor cursor, ServerHorn entity, int offset) {
        // Overwrites every field of an existing object, using the same positions as the
        // constructor form.
        entity.AliasName = readString(cursor, offset + 0);
        entity.Type = readString(cursor, offset + 1);
        entity.HardwareVersion = readString(cursor, offset + 2);
        entity.SoftwareVersion = readString(cursor, offset + 3);
        entity.SN = readString(cursor, offset + 4);
        entity.IsDHCP = cursor.getShort(offset + 5) != 0;
        entity.IPV4 = readString(cursor, offset + 6);
        entity.SubnetMask = readString(cursor, offset + 7);
        entity.Gateway = readString(cursor, offset + 8);
        entity.DNS = readString(cursor, offset + 9);
        // The isNull check keeps a NULL GROUP_ID as null instead of turning it into 0.
        entity.groupId = cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10);
        entity.isOnline = cursor.getShort(offset + 11) != 0;
        entity.isLogin = cursor.getShort(offset + 12) != 0;
        entity.isChecked = cursor.getShort(offset + 13) != 0;
        entity.isSingleCast = cursor.getShort(offset + 14) != 0;
        entity.token = readString(cursor, offset + 15);
    }

    @Override
    protected final String updateKeyAfterInsert(ServerHorn entity, long rowId) {
        // rowId is ignored: the key is SN, which the entity already holds.
        return entity.SN;
    }

    @Override
    public String getKey(ServerHorn entity) {
        // A null entity yields a null key instead of throwing.
        return entity != null ? entity.SN : null;
    }

    @Override
    public boolean hasKey(ServerHorn entity) {
        // Only a null SN counts as having no key.
        return entity.SN != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
