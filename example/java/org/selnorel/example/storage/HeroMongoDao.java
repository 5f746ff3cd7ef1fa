/*
 * MongoDB DAO for heroes in database game and collection hero, with id as the key field; the
 * public sync field is what isSync reports, and it is false unless set.
 */
package org.selnorel.example.storage;

import org.selnorel.core.db.MongoDBDao;
import org.selnorel.core.plugin.ioc.Service;

/**
 * 英雄集合(MongoDB)；sync 为 false 时保存与移除先入队，由 finishAll 入库
 */
@Service
public class HeroMongoDao extends MongoDBDao<Hero> {
    public boolean sync;

    @Override
    protected boolean isSync() {
        return sync;
    }

    @Override
    protected String getDBName() {
        return "game";
    }

    @Override
    public String getTableName() {
        return "hero";
    }

    @Override
    public Class<Hero> getEntityClass() {
        return Hero.class;
    }

    @Override
    public Hero createEntity() {
        // Creates MongoHero rather than Hero, so entities are written as a Map and read back from
        // a Document.
        return new MongoHero();
    }

    @Override
    public boolean createTable() {
        // Creates the collection named by getTableName and always reports success.
        getMongoDatabase().createCollection(getTableName());
        return true;
    }

    @Override
    protected String getPKFieldName() {
        return "id";
    }
}
