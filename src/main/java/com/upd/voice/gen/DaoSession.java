/*
 * Builds one DAO per entity from the configs a DaoMaster registered. Each session gets its own
 * config copies, so identity caches are not shared between sessions. The constructor clones each
 * config, gives it an identity scope of the requested type, builds the DAO on the clone and
 * registers it by entity class. AbstractDaoSession's generic insert, load and query calls use that
 * registration to find the right DAO. clear() empties the caches, and the getters return the same
 * DAO instances for the session's whole life.
 */
package com.upd.voice.gen;

import com.welmeza.voice.bean.CHPowerInfo;
import com.welmeza.voice.bean.Group;
import com.welmeza.voice.bean.ServerHorn;
import com.welmeza.voice.net.bean.GroupInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per entity, each with its own identity scope, in greenDAO's generated form.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Kept as fields so that clear() can reach the same cloned configs the DAOs were built on.
     */
    private final DaoConfig cHPowerInfoDaoConfig;
    private final DaoConfig groupDaoConfig;
    private final DaoConfig serverHornDaoConfig;
    private final DaoConfig groupInfoDaoConfig;

    private final CHPowerInfoDao cHPowerInfoDao;
    private final GroupDao groupDao;
    private final ServerHornDao serverHornDao;
    private final GroupInfoDao groupInfoDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null for a DAO class that DaoMaster never registered, and cloning null would
        // throw. Cloning keeps this session's identity scope out of the master's shared config.
        cHPowerInfoDaoConfig = daoConfigMap.get(CHPowerInfoDao.class).clone();
        // Must run before the DAO is constructed on this config, so the DAO sees the scope it
        // should cache in.
        cHPowerInfoDaoConfig.initIdentityScope(type);

        groupDaoConfig = daoConfigMap.get(GroupDao.class).clone();
        groupDaoConfig.initIdentityScope(type);

        serverHornDaoConfig = daoConfigMap.get(ServerHornDao.class).clone();
        serverHornDaoConfig.initIdentityScope(type);

        groupInfoDaoConfig = daoConfigMap.get(GroupInfoDao.class).clone();
        groupInfoDaoConfig.initIdentityScope(type);

        cHPowerInfoDao = new CHPowerInfoDao(cHPowerInfoDaoConfig, this);
        groupDao = new GroupDao(groupDaoConfig, this);
        serverHornDao = new ServerHornDao(serverHornDaoConfig, this);
        groupInfoDao = new GroupInfoDao(groupInfoDaoConfig, this);

        // Keys are entity classes, so a session-level call on a CHPowerInfo object is routed to
        // cHPowerInfoDao.
        registerDao(CHPowerInfo.class, cHPowerInfoDao);
        registerDao(Group.class, groupDao);
        registerDao(ServerHorn.class, serverHornDao);
        registerDao(GroupInfo.class, groupInfoDao);
    }

    /** Empties the identity scopes, so later queries read fresh entities. */
    public void clear() {
        cHPowerInfoDaoConfig.clearIdentityScope();
        groupDaoConfig.clearIdentityScope();
        serverHornDaoConfig.clearIdentityScope();
        groupInfoDaoConfig.clearIdentityScope();
    }

    public CHPowerInfoDao getCHPowerInfoDao() {
        return cHPowerInfoDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public ServerHornDao getServerHornDao() {
        return serverHornDao;
    }

    public GroupInfoDao getGroupInfoDao() {
        return groupInfoDao;
    }

}
