/*
 * Turns the "plugins.thread" config list into named executors and manages their lifecycle. The
 * constructor keys a ThreadPoolConfig by name for each entry, start builds one executor per config
 * under the same name, getExecutorService hands them out, and stop shuts each down within its
 * configured timeout. Pools exist only after start has run.
 */
package org.selnorel.core.plugin.thread;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.lang.Console;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.server.ServerConfig;

/**
 * 线程池插件
 *
 */
public class ThreadPoolPlugin extends AbstractPlugin {

    final static Log log = LogFactory.get(ThreadPoolPlugin.class);

    /**
     * When two entries share a name, the first one read is kept.
     */
    private Map<String, ThreadPoolConfig> threadPoolConfigs = new HashMap<>();

    private Map<String, ExecutorService> executorServices = new HashMap<>();

    public ThreadPoolPlugin() {
        List<Map> threads = ServerConfig.me().deepGet("plugins.thread");
        for (Map config : threads) {
            ThreadPoolConfig threadPoolConfig = BeanUtil.mapToBean(config, ThreadPoolConfig.class, false);
            if (threadPoolConfigs.containsKey(threadPoolConfig.getName())) {
                log.error("{} threadPool existed ", threadPoolConfig.getName());
                continue;
            }
            threadPoolConfigs.put(threadPoolConfig.getName(), threadPoolConfig);
        }

    }


    /**
     * Unchecked cast to the caller's target type, e.g. ScheduledExecutorService for a "Scheduled"
     * pool; a mismatch fails with ClassCastException at the call site, and an unknown name or a
     * call before start gives null.
     */
    public <T extends ExecutorService> T getExecutorService(String threadPoolName) {
        return (T) executorServices.get(threadPoolName);
    }


    @Override
    public boolean start() {
        try {
            for (ThreadPoolConfig threadPoolConfig : threadPoolConfigs.values()) {
                // Threads are non-daemon and prefixed with the pool name, so a running pool keeps
                // the JVM alive until stop.
                ThreadFactory threadFactory = ThreadUtil.newNamedThreadFactory(threadPoolConfig.getName(), false);
                ExecutorService executorService = null;
                // Types match case-sensitively, and only "Fixed" and "Scheduled" use count. A null
                // type throws here and is handled by the catch below.
                switch (threadPoolConfig.getType()){
                    case "Single":
                        executorService = Executors.newSingleThreadExecutor(threadFactory);
                        break;
                    case "Fixed":
                        executorService = Executors.newFixedThreadPool(threadPoolConfig.getCount(),threadFactory);
                        break;
                    case "Cached":
                        executorService = Executors.newCachedThreadPool(threadFactory);
                        break;
                    case "Scheduled":
                        executorService = Executors.newScheduledThreadPool(threadPoolConfig.getCount(), threadFactory);
                        break;
                    default:
                        // An unknown type is logged and skipped, so no null executor is stored
                        // for stop to shut down.
                        log.error("错误的线程池类型");
                        continue;
                }
                executorServices.put(threadPoolConfig.getName(),executorService);
            }
        } catch (Exception e) {
            // Any failure is logged and start reports false, so the server does not start with
            // the pools after the failing one missing.
            log.error(e);
            return false;
        }

        return true;
    }


    /**
     * 测试入口
     */
    public static void main(String[] args) throws InterruptedException {

        // Delays a task one second, then shuts down. A scheduled pool's default policy still runs
        // delayed tasks queued before shutdown, and awaitTermination waits at most 1000 ms before
        // the last line prints.
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(10);
         scheduledExecutorService.schedule(()->{
            Console.log("xxxxxxxxxxxxxxxxxxxxxxxxxxx");
        },1,TimeUnit.SECONDS);
        scheduledExecutorService.shutdown();
        // 阻塞等待线程池结束
        scheduledExecutorService.awaitTermination(1000L,TimeUnit.MILLISECONDS);
        Console.log("**************************");
    }

    @Override
    public boolean stop() {

        for (Map.Entry<String, ExecutorService> e : executorServices.entrySet()) {
            ThreadPoolConfig threadPoolConfig = threadPoolConfigs.get(e.getKey());
            ExecutorService executorService = e.getValue();
            // shutdown refuses new tasks, and the pool then gets its own shutdownTimeOut in
            // milliseconds to drain before shutdownNow interrupts what is left.
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(threadPoolConfig.getShutdownTimeOut(), TimeUnit.MILLISECONDS)) {
                    log.error("-> {} Shutdown TimeOut", e.getKey());
                    executorService.shutdownNow();
                }else {
                    log.info("-> {} Shutdown Success", e.getKey());
                }
            } catch (InterruptedException ie) {
                log.error("> {} Shutdown TimeOut Error",e.getKey(),ie);
                executorService.shutdownNow();
                // With the interrupt flag restored, each later awaitTermination in this loop
                // throws at once, so the remaining pools go straight to shutdownNow.
                Thread.currentThread().interrupt();
            }
        }

        return true;
    }
}
