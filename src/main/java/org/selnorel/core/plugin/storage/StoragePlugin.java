/*
 * Manages every concrete AbstractDao subclass in a package. start takes each instance from
 * IocPlugin and creates its table if missing. It then restores each DAO's data and schedules
 * finishAll on the configured cron expression. finishAll flushes each DAO, records the time in the
 * server context attribute "lastStorageDate", and runs the optional callback. stop halts the
 * scheduler and then shuts down and backs up each DAO. The daos set is filled only by start, so
 * finishAll and stop act on nothing before it.
 */
package org.selnorel.core.plugin.storage;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.date.TimeInterval;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.cron.CronUtil;
import cn.hutool.cron.task.Task;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.selnorel.core.db.AbstractDao;
import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.plugin.ioc.IocPlugin;
import org.selnorel.core.server.ServerConfig;
import org.selnorel.core.server.ServerContext;
import org.selnorel.core.server.ServerPlugins;

/**
 * AbstractDao 组件
 */
public class StoragePlugin extends AbstractPlugin {
    static final Log log = LogFactory.get(StoragePlugin.class);
    private Set<AbstractDao<?>> daos = new HashSet<>();
    private StoragePluginConfig config;
    private String dataPath;
    private Runnable finishAllEvent;

    public StoragePlugin(Runnable finishAllEvent) {
        Map storage = ServerConfig.me().deepGet("plugins.storage");
        this.config = BeanUtil.mapToBean(storage, StoragePluginConfig.class, false);
        this.finishAllEvent = finishAllEvent;
    }

    /**
     * This constructor leaves finishAllEvent null, so finishAll skips the callback.
     */
    public StoragePlugin(StoragePluginConfig config) {
        this.config = config;
    }

    @Override
    public boolean start() {
        try {
            // Scanning must come first, since existsTable works only on the DAOs it collects.
            scanPackage();
            existsTable();
            // The cron scheduler, not the caller of start, invokes finishAll on each match of the
            // expression.
            CronUtil.schedule(config.getCrontab(), new Task() {
                @Override
                public void execute() {
                    StoragePlugin.this.finishAll();
                }
            });
            CronUtil.start();
            return true;
        } catch (Exception e) {
            log.error(e);
        }
        return false;
    }


    @Override
    public boolean stop() {
        //退出时备份所有数据
        CronUtil.stop();
        for (AbstractDao<?> abstractDao : daos) {
            abstractDao.shutdown();
            abstractDao.backUp(null);
        }
        return true;
    }

    private void existsTable() {
        log.info("-> existsTable");
        for (AbstractDao<?> abstractDao : daos) {
            // Each DAO is restored whether its table already existed or was just created.
            if (!abstractDao.existsTable()) {
                abstractDao.createTable();
            }
            abstractDao.restore(null);
        }
    }

    public void finishAll() {
        TimeInterval timer = DateUtil.timer();
        for (AbstractDao<?> abstractDao : daos) {
            abstractDao.finishAll();
        }
        // The timestamp is written after all DAOs finish and before the callback runs.
        ServerContext.me().getAttribute().put("lastStorageDate", new Date());
        if (finishAllEvent != null) {
            finishAllEvent.run();
        }
        log.debug("finishAll {}", timer.interval());

    }

    private void scanPackage() {

        String scanPackage = config.getScanPackage();
        if (StrUtil.isEmpty(scanPackage)) {
            scanPackage = ServerContext.me().rootPackage();
        }
        // Finds subclasses of AbstractDao. Non-concrete ones are skipped, and each instance comes
        // from IocPlugin, so it is the one that plugin hands out.
        Set<Class<?>> clazzs = ClassUtil.scanPackageBySuper(scanPackage, AbstractDao.class);
        for (Class<?> clazz : clazzs) {
            if (!ClassUtil.isNormalClass(clazz)) {
                continue;
            }
            AbstractDao<?> abstractDao = ServerPlugins.me().getPlugin(IocPlugin.class)
                    .getService(clazz);
            // daos is a HashSet, so an instance returned twice is kept only once.
            daos.add(abstractDao);
        }

    }

}
