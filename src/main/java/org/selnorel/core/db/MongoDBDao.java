/*
 * Persists entities of type T in a MongoDB collection named by getTableName(), reached through the
 * MongoPlugin registered in ServerPlugins. Saves upsert a whole document matched on the
 * primary-key field, and removals delete one document by that field. The single, varargs and
 * collection variants differ only in sending one call or one bulkWrite. The read methods turn
 * documents into entities through createEntity().read and pass them to the cache and result
 * helpers inherited from AbstractDao.
 */
package org.selnorel.core.db;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.DeleteOneModel;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.selnorel.core.cache.CacheEntry;
import org.selnorel.core.plugin.mongo.MongoPlugin;
import org.selnorel.core.server.ServerPlugins;
import org.bson.Document;

/**
 * <p>
 * MongoDBDao
 * </p>
 */
public abstract class MongoDBDao<T extends AbstractEntity<T>> extends AbstractDao<T> {

    final static Log log = LogFactory.get(MongoDBDao.class);

    /**
     * The database is looked up from the plugin registry on every call, through whichever
     * MongoPlugin is registered.
     */
    protected MongoDatabase getMongoDatabase() {
        return ServerPlugins.me().getPlugin(MongoPlugin.class).getMongoDatabase();
    }

    @Override
    protected boolean onSave(T t) {
        // The cast requires toSave().write() to produce a Map, whose entries become the
        // replacement document. The filter matches the key field, and upsert(true) inserts when
        // nothing matches, so one call covers both insert and update.
        Map map = (Map) t.toSave().write();
        getCollection().replaceOne(new Document().append(getPKFieldName(), t.pk()), new Document(map),
                new ReplaceOptions().upsert(true));

        return true;
    }

    @Override
    protected boolean onRemove(T t) {
        // deleteOne removes at most one document, even if several share the key value.
        getCollection().deleteOne(Filters.eq(getPKFieldName(), t.pk()));
        return true;
    }

    @Override
    protected boolean onSave(T... t) {
        // One upsert model per entity, with the same filter and replacement as the single save,
        // all sent in a single bulkWrite.
        List<ReplaceOneModel<Document>> requests = new ArrayList<>();
        for (T entity : t) {
            Map map = (Map) entity.toSave().write();
            ReplaceOneModel<Document> request = new ReplaceOneModel<>(
                    new Document().append(getPKFieldName(), entity.pk()), new Document(map),
                    new ReplaceOptions().upsert(true));
            requests.add(request);
        }
        getCollection().bulkWrite(requests);

        return true;
    }

    @Override
    protected boolean onRemove(T... t) {
        List<DeleteOneModel<Document>> requests = new ArrayList<>();
        for (T entity : t) {
            DeleteOneModel<Document> request = new DeleteOneModel<>(Filters.eq(getPKFieldName(), entity.pk()));
            requests.add(request);
        }
        getCollection().bulkWrite(requests);

        return true;
    }

    @Override
    protected boolean onSave(Collection<T> coll) {
        List<ReplaceOneModel<Document>> requests = new ArrayList<>();
        for (T entity : coll) {
            Map map = (Map) entity.toSave().write();
            ReplaceOneModel<Document> request = new ReplaceOneModel<>(
                    new Document().append(getPKFieldName(), entity.pk()), new Document(map),
                    new ReplaceOptions().upsert(true));
            requests.add(request);
        }
        getCollection().bulkWrite(requests);

        return true;
    }

    @Override
    protected boolean onRemove(Collection<T> coll) {
        List<DeleteOneModel<Document>> requests = new ArrayList<>();
        for (T entity : coll) {
            DeleteOneModel<Document> request = new DeleteOneModel<>(Filters.eq(getPKFieldName(), entity.pk()));
            requests.add(request);
        }
        getCollection().bulkWrite(requests);

        return true;
    }

    @Override
    public boolean existsTable() {
        // Copies every collection name into a list and tests it with contains, so the match is
        // exact String equality.
        return getMongoDatabase().listCollectionNames().into(new ArrayList<String>()).contains(getTableName());
    }

    @Override
    public List<T> findAll() {
        // The loader scans the whole collection and keys each entity by pk() before handing the
        // entries to getAllOrFunction; the t -> true filter keeps every entity.
        return resultList(() -> getCache().getAllOrFunction(() -> {
            List<CacheEntry<Object, T>> cacheEntrys = new ArrayList<>();
            MongoCollection<Document> collection = getCollection();
            MongoCursor<Document> mongoCursor = collection.find().iterator();
            while (mongoCursor.hasNext()) {
                T entity = createEntity().read(mongoCursor.next());
                cacheEntrys.add(new CacheEntry<>(entity.pk(), entity));
            }
            return cacheEntrys;
        }), t -> true);
    }

    @Override
    public T findByPrimaryKey(Object primaryKey) {
        // The loader fetches the first document whose key field equals primaryKey and yields null
        // when there is none. The predicate uses null-safe ObjectUtil.equal to check the entity's
        // key.
        return resultFirst(() -> getCache().getOrFunction(primaryKey, k -> {
            T t = null;
            MongoCollection<Document> collection = getCollection();
            Document document = collection.find(Filters.eq(getPKFieldName(), primaryKey)).first();
            if (document != null) {
                t = createEntity().read(document);
            }
            return t;
        }), t -> ObjectUtil.equal(t.pk(), primaryKey));
    }

    protected MongoCollection<Document> getCollection() {
        return getMongoDatabase().getCollection(getTableName());
    }

}
