/*
 * MySQL DAO for heroes in database test and table storage_hero; save and delete use the fixed SQL
 * below, and the public sync field is what isSync reports, false unless set. byLevel and count
 * build on the base list query.
 */
package org.selnorel.example.storage;

import java.util.List;

import org.selnorel.core.db.MySqlDao;
import org.selnorel.core.plugin.ioc.Service;

/**
 * 英雄表(MariaDB/MySQL)；sync 为 false 时保存与移除先入队，由 finishAll 入库
 */
@Service
public class HeroMySqlDao extends MySqlDao<Hero> {
    public boolean sync;

    @Override
    protected boolean isSync() {
        return sync;
    }

    @Override
    protected String getSaveSql() {
        // REPLACE makes each save an insert or an overwrite by primary key; the three placeholders
        // follow the id, name, level order of Hero.write.
        return "REPLACE INTO storage_hero (id, name, level) VALUES (?, ?, ?)";
    }

    @Override
    protected String getDeleteSql() {
        return "DELETE FROM storage_hero WHERE id = ?";
    }

    @Override
    protected String getDBName() {
        return "test";
    }

    @Override
    public String getTableName() {
        return "storage_hero";
    }

    @Override
    public Class<Hero> getEntityClass() {
        return Hero.class;
    }

    @Override
    public Hero createEntity() {
        return new Hero();
    }

    @Override
    public boolean createTable() {
        // The column types match Hero: BIGINT for the long id, INT for level, and VARCHAR(32) for
        // name.
        update("CREATE TABLE storage_hero (id BIGINT PRIMARY KEY, name VARCHAR(32), level INT)");
        return true;
    }

    @Override
    protected String getPKFieldName() {
        return "id";
    }

    /**
     * 库中的英雄，等级从高到低
     */
    public List<Hero> byLevel() {
        // The lambda receives the base SELECT and appends the ordering, so the highest level comes
        // first.
        return queryList(sql -> sql + " ORDER BY level DESC");
    }

    /**
     * 库中的英雄数
     */
    public long count() {
        // Every * in the base SQL is replaced; for example "SELECT * FROM storage_hero" becomes
        // "SELECT COUNT(*) FROM storage_hero".
        return queryListCount(sql -> sql.replace("*", "COUNT(*)"));
    }
}
