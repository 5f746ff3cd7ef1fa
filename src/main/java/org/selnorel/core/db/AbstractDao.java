package org.selnorel.core.db;

import cn.hutool.core.thread.NamedThreadFactory;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.selnorel.core.cache.StructCache;

/**
 * 数据库层
 *
 * @param <T>
 *            实体类型
 */
public abstract class AbstractDao<T extends AbstractEntity<T>> {
    /**
     * Base DAO that serves reads from a StructCache and writes either straight through or by
     * queueing into pending update and delete maps. Those maps are flushed by storageDatabase.
     */
    static final Log log = LogFactory.get(AbstractDao.class);

    // 表的名称
    protected String tableName;
    // 待更新队列
    protected Map<Object, T> cachedUpdates = new ConcurrentHashMap<>();
    // 待删除队列
    protected Map<Object, T> cachedDeletes = new ConcurrentHashMap<>();

    // 结构缓存
    protected StructCache<Object, T> cache = new StructCache<>();
    // 保存线程池
    protected ExecutorService saveThreadPool = Executors
            .newSingleThreadExecutor(new NamedThreadFactory("Save-Thread-" + this.getClass().getSimpleName(), false));

    /**
     * 处理列表查询， 拼接库中的数据和待入库数据，返回一个最新的列表
     * 
     * @param callable
     *            查询回调函数
     * @param fun
     *            过滤函数(有些结果根本不可能出现，可以提前过滤掉)
     * @return T
     */
    @SuppressWarnings("unchecked")
    protected List<T> resultList(Callable<List<T>> callable, Function<T, Boolean> fun) {
        // Runs on the single save thread, so the merge sees every queued save or remove submitted
        // before it.
        Future<List<T>> future = saveThreadPool.submit(() -> {
            List<T> result = callable.call();
            List<T> lists = new ArrayList<>();
            // Pending updates are filtered by fun and placed first, ahead of stored rows; like
            // resultFirst, a pending delete hides them.
            for (T t : cachedUpdates.values()) {
                if (fun.apply(t) && !cachedDeletes.containsKey(t.pk())) {
                    lists.add(t);
                }
            }
            for (T t : result) {
                // A stored row is dropped if it is pending deletion, or if a pending update
                // already replaces it.
                if (cachedDeletes.containsKey(t.pk()) || cachedUpdates.containsKey(t.pk())) {
                    continue;
                }
                lists.add(t);
            }
            return lists;
        });
        try {
            // Waits at most 3000 ms; on timeout, interrupt or query failure it logs and throws, so
            // a failure is not taken for an empty table.
            return future.get(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error(e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * 处理单条件查询， 拼接库中的数据和待入库数据，返回一个最新的结果
     * 
     * @param callable
     *            查询回调函数
     * @param fun
     *            过滤函数
     * @return T
     */
    @SuppressWarnings("unchecked")
    protected T resultFirst(Callable<T> callable, Function<T, Boolean> fun) {
        // Also runs on the save thread, so the pending maps are read in submission order.
        Future<T> future = saveThreadPool.submit(() -> {
            T result = null;
            // A pending update that matches fun wins over the stored row.
            for (T bean : cachedUpdates.values()) {
                if (fun.apply(bean)) {
                    result = bean;
                    break;
                }
            }
            if (result == null) {
                result = callable.call();
                // A stored row whose pk has a pending update that does not match fun is stale.
                if (result != null && cachedUpdates.containsKey(result.pk())) {
                    result = null;
                }
            }
            // A pending delete hides the result even when it came from a pending update.
            if (result != null && cachedDeletes.containsKey(result.pk())) {
                return null;
            }
            return result;
        });
        try {
            // On timeout, interrupt or failure it throws, so null means only "not found".
            return future.get(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error(e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * 保存
     *
     * @param t
     *            实体
     */
    public void save(T t) {
        // In sync mode onSave's boolean result is ignored; in async mode the entity is only
        // queued.
        if (isSync()) {
            onSave(t);
        } else {
            // toSave is called on the caller's thread, so the snapshot reflects the entity at call
            // time and not when the save thread runs.
            T save = t.toSave();
            saveThreadPool.execute(() -> {
                cachedUpdates.put(t.pk(), save);
                // A later save cancels an earlier pending remove of the same pk.
                cachedDeletes.remove(t.pk());
            });
        }
        // The cache is updated at once in both modes, so reads through the cache see the new value
        // before it is stored.
        getCache().put(t.pk(), t);
    }

    /**
     * 移除
     *
     * @param t
     *            实体
     */
    public void remove(T t) {
        // The pending entry is keyed by pk, so a later remove of the same pk replaces an earlier
        // one.
        if (isSync()) {
            onRemove(t);
        } else {
            T save = t.toSave();
            saveThreadPool.execute(() -> {
                cachedDeletes.put(t.pk(), save);
            });
        }
        getCache().remove(t.pk());
    }

    /**
     * 保存
     *
     * @param t
     *            实体
     */
    @SuppressWarnings("unchecked")
    public void save(T... t) {
        if (isSync()) {
            onSave(t);
        } else {
            // Snapshots are taken before the task is submitted, so later changes to the entities
            // do not leak into the queued copies.
            Object[] saves = new Object[t.length];
            for (int i = 0; i < t.length; i++) {
                saves[i] = t[i].toSave();
            }
            saveThreadPool.execute(() -> {
                for (Object obj : saves) {
                    T save = (T) obj;
                    cachedUpdates.put(save.pk(), save);
                    cachedDeletes.remove(save.pk());
                }
            });
        }
        for (T t1 : t) {
            getCache().put(t1.pk(), t1);
        }
    }

    /**
     * 移除
     *
     * @param t
     *            实体
     */
    @SuppressWarnings("unchecked")
    public void remove(T... t) {
        if (isSync()) {
            onRemove(t);
        } else {
            Object[] saves = new Object[t.length];
            for (int i = 0; i < t.length; i++) {
                saves[i] = t[i].toSave();
            }
            saveThreadPool.execute(() -> {
                for (Object obj : saves) {
                    T save = (T) obj;
                    cachedDeletes.put(save.pk(), save);
                }
            });
        }

        for (T t1 : t) {
            getCache().remove(t1.pk());
        }
    }

    /**
     * 保存
     *
     * @param coll
     *            集合
     */
    @SuppressWarnings("unchecked")
    public void save(Collection<T> coll) {
        if (isSync()) {
            onSave(coll);
        } else {
            // Sized from coll.size(), so the collection must not change size while it is iterated.
            Object[] saves = new Object[coll.size()];
            int i = 0;
            for (Iterator<T> iterator = coll.iterator(); iterator.hasNext();) {
                saves[i] = iterator.next().toSave();
                i++;
            }
            saveThreadPool.execute(() -> {
                for (Object obj : saves) {
                    T save = (T) obj;
                    cachedUpdates.put(save.pk(), save);
                    cachedDeletes.remove(save.pk());
                }
            });
        }
        for (T t1 : coll) {
            getCache().put(t1.pk(), t1);
        }
    }

    /**
     * 移除
     *
     * @param coll
     *            集合
     */
    @SuppressWarnings("unchecked")
    public void remove(Collection<T> coll) {
        if (isSync()) {
            onRemove(coll);
        } else {
            Object[] saves = new Object[coll.size()];
            int i = 0;
            for (Iterator<T> iterator = coll.iterator(); iterator.hasNext();) {
                saves[i] = iterator.next().toSave();
                i++;
            }
            saveThreadPool.execute(() -> {
                for (Object obj : saves) {
                    T save = (T) obj;
                    cachedDeletes.put(save.pk(), save);
                }
            });
        }

        for (T t1 : coll) {
            getCache().remove(t1.pk());
        }
    }

    /**
     * 关闭
     */
    public void shutdown() {
        // 3 minutes, that is 1000 * 60 * 3 = 180000 ms, for queued tasks to finish.
        int timeout = 1000 * 60 * 3;
        // Shutdown stops new tasks, but already queued merges and queue writes still run before
        // the final flush.
        saveThreadPool.shutdown();
        try {
            if (!saveThreadPool.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
                log.error("-> SaveThreadPool Shutdown TimeOut Table:{}", this.getClass().getSimpleName());
                saveThreadPool.shutdownNow();
            } else {
                log.info("-> SaveThreadPool Shutdown Success Table:{}", this.getClass().getSimpleName());
            }
        } catch (InterruptedException ie) {
            log.error("-> SaveThreadPool Shutdown Error Table:{} {} : ", this.getClass().getSimpleName(), ie);
            saveThreadPool.shutdownNow();
            // The interrupt flag is restored after the forced shutdown, so callers can still see
            // it.
            Thread.currentThread().interrupt();
        }
        // Runs on the calling thread after the pool stops, so nothing else writes the pending maps
        // during the final flush.
        storageDatabase();
    }

    /**
     * 完成数据入库 , 必须等待全部完成，需要放到异步线程中执行
     */
    public void finishAll() {
        // Queued behind earlier saves and removes, so the flush includes every entry submitted
        // before this call.
        saveThreadPool.execute(() -> storageDatabase());
    }

    /**
     * 存储数据库
     */
    private void storageDatabase() {
        try {
            // The queue is cleared only when onSave reports success, so a failed batch is kept for
            // the next flush.
            if (!cachedUpdates.isEmpty() && onSave(cachedUpdates.values())) {
                cachedUpdates.clear();
            }
            // Updates are flushed before deletes, so an entity saved and then removed ends up
            // deleted; one removed and then saved has no pending delete left.
            if (!cachedDeletes.isEmpty() && onRemove(cachedDeletes.values())) {
                cachedDeletes.clear();
            }
        } catch (Exception e) {
            // Any exception stops the flush; maps not yet cleared keep their entries.
            log.error(e);
        }
    }

    /**
     * 备份表
     */
    public void backUp(File file) {

    }

    /**
     * 恢复表
     */
    public void restore(File file) {

    }

    /**
     * 获得结构缓存
     *
     * @return 结构缓存
     */
    protected StructCache<Object, T> getCache() {
        return cache;
    }

    /**
     * 是否同步写入
     *
     * @return true为同步， false为异步
     */
    protected abstract boolean isSync();

    /**
     * 保存
     * 
     * @param t
     *            实体
     * @return true 成功， false 失败
     */
    protected abstract boolean onSave(T t);

    /**
     * 移除
     * 
     * @param t
     *            实体
     * @return true 成功， false 失败
     */
    protected abstract boolean onRemove(T t);

    /**
     * 保存
     * 
     * @param t
     *            实体
     * @return true 成功， false 失败
     */
    @SuppressWarnings("unchecked")
    protected abstract boolean onSave(T... t);

    /**
     * 移除
     * 
     * @param t
     *            实体
     * @return true 成功， false 失败
     */
    @SuppressWarnings("unchecked")
    protected abstract boolean onRemove(T... t);

    /**
     * 保存
     * 
     * @param coll
     *            集合
     * @return true 成功， false 失败
     */
    protected abstract boolean onSave(Collection<T> coll);

    /**
     * 移除
     * 
     * @param coll
     *            集合
     * @return true 成功， false 失败
     */
    protected abstract boolean onRemove(Collection<T> coll);

    /**
     * 获得数据库的名字
     *
     * @return 数据库名
     */
    protected abstract String getDBName();

    /**
     * 获得表的名字
     *
     * @return 表名
     */
    public abstract String getTableName();

    /**
     * 获得实体的字节码
     *
     * @return 实体类型
     */
    public abstract Class<T> getEntityClass();

    /**
     * 创建实体
     *
     * @return 实体
     */
    public abstract T createEntity();

    /**
     * 表是否存在
     *
     * @return true 存在， false 不存在
     */
    public abstract boolean existsTable();

    /**
     * 创建表
     *
     * @return true 成功， false 失败
     */
    public abstract boolean createTable();

    /**
     * 查询全部
     *
     * @return 列表
     */
    public abstract List<T> findAll();

    /**
     * 根据主键查询
     *
     * @param value
     *            主键
     * @return 实体
     */
    public abstract T findByPrimaryKey(Object value);

    /**
     * 得到主键的字段名称(如果有)
     *
     * @return 字段名称
     */
    protected abstract String getPKFieldName();
}
