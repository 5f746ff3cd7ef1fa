/*
 * Routes each incoming packet to the module whose id matches the packet's MODULE header. disp
 * first offers the packet to the optional interceptor. If the interceptor does not consume it, the
 * executor calls run on the thread it chooses, and run asks module for a Consumer and passes the
 * packet to it. Modules are collected at start by scanning a package for IModule classes and
 * fetching each one from the IocPlugin, so disp can only route to a module after start. A
 * RuntimeException raised while routing becomes an error status on the same packet, which is sent
 * back with an emptied body.
 */
package org.selnorel.core.plugin.dispatcher;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import co.paralleluniverse.fibers.SuspendExecution;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.selnorel.core.constant.ArtifactErrorCode;
import org.selnorel.core.context.packet.NetworkHeader;
import org.selnorel.core.context.packet.NetworkPacket;
import org.selnorel.core.context.packet.NetworkPacketExecutor;
import org.selnorel.core.context.packet.NetworkPacketInterceptor;
import org.selnorel.core.context.session.Session;
import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.lang.IModule;
import org.selnorel.core.plugin.ioc.IocPlugin;
import org.selnorel.core.server.ServerConfig;
import org.selnorel.core.server.ServerContext;
import org.selnorel.core.server.ServerPlugins;
import org.selnorel.core.util.LogicUtil;

/**
 *
 * 集中调度器,负责基本路由、拦截
 *
 */
public class DispatcherPlugin extends AbstractPlugin {

    static final Log log = LogFactory.get(DispatcherPlugin.class);

    // key=moduleId,value=IModule
    private Map<Integer, IModule> modules = new HashMap<>();

    /**
     * Null unless a class is configured; disp treats null as never intercepting.
     */
    private NetworkPacketInterceptor interceptor;

    // 没有配置执行器时，在收包的线程上直接执行
    private NetworkPacketExecutor executor = (session, packet, performer) -> {
        // SuspendExecution and InterruptedException are checked exceptions, so they are wrapped in
        // a RuntimeException, which disp's catch turns into an error reply.
        try {
            performer.accept(session, packet);
        } catch (SuspendExecution | InterruptedException e) {
            throw new RuntimeException(e);
        }
    };

    private DispatcherPluginConfig config;

    /**
     * Reads the "plugins.dispatcher" section of the server config; a blank interceptor class name
     * leaves the interceptor null, a blank executor class name keeps the default executor.
     */
    public DispatcherPlugin() {
        // Keys under plugins.dispatcher fill the scanPackage, interceptor and executor fields of
        // the config bean.
        Map dispatcher = ServerConfig.me().deepGet("plugins.dispatcher");

        config = BeanUtil.mapToBean(dispatcher, DispatcherPluginConfig.class, false);

        if (StrUtil.isNotBlank(config.getInterceptor())) {
            // Class names are instantiated by reflection, so a class named here needs a no-arg
            // constructor.
            interceptor = ReflectUtil.newInstance(config.getInterceptor());
        }

        if (StrUtil.isNotBlank(config.getExecutor())) {
            executor = ReflectUtil.newInstance(config.getExecutor());
        }
    }

    /**
     * Takes the config as given and creates its interceptor and executor as the constructor above
     * does.
     */
    public DispatcherPlugin(DispatcherPluginConfig config) {
        // config must not be null, because its getters are read immediately.
        this.config = config;

        if (StrUtil.isNotBlank(config.getInterceptor())) {
            interceptor = ReflectUtil.newInstance(config.getInterceptor());
        }

        if (StrUtil.isNotBlank(config.getExecutor())) {
            executor = ReflectUtil.newInstance(config.getExecutor());
        }
    }

    /**
     * With the default executor, run executes on this thread, so any failure reaches this catch. A
     * configured executor may run the work elsewhere, and then only failures in the interceptor or
     * in the hand-off arrive here.
     */
    public void disp(Session session, NetworkPacket packet) {
        try {
            // 拦截器
            boolean intercepted = (interceptor != null && interceptor.handler(session, packet));

            //拦截器没有拦截，就交给执行器执行
            if (!intercepted) {
                executor.execute(session, packet, (s, p) -> {
                    run(s, p);
                    return;
                });
            }
        } catch (RuntimeException e) {
            // The request packet is reused as the reply: its body is cleared, STATUS is set to the
            // error code, and it is sent back through the same session.
            packet.getBody().clear();
            // 头部索引2为状态码
            packet.setHeader(NetworkHeader.STATUS, LogicUtil.getErrorCode(e, error -> {
                log.error(error);
                return;
            }));
            session.send(packet);
        }
    }

    private void run(Session session, NetworkPacket packet) throws SuspendExecution, InterruptedException {
        DateUtil.timer();

        try {
            Consumer<NetworkPacket> consumer = module(session, packet);

            // When module returns null, nothing more happens and run sends no reply itself.
            if (consumer != null) {
                // STATUS is reset to 0 before the module runs, so a reply built from this packet
                // reports success unless the consumer changes it.
                packet.setHeader(NetworkHeader.STATUS, 0);

                consumer.accept(packet);
            }
        } catch (RuntimeException e) {
            packet.getBody().clear();
            packet.setHeader(NetworkHeader.STATUS, LogicUtil.getErrorCode(e, error -> {
                log.error(error);
                return;
            }));
            session.send(packet);
        } finally {
            // 头部索引3为模块号，索引4为命令号；读取后暂未使用
            int moduleId = packet.getHeader(NetworkHeader.MODULE);

            int cmd = packet.getHeader(NetworkHeader.METHOD);

        }
    }

    public Consumer<NetworkPacket> module(Session session, NetworkPacket packet) throws SuspendExecution, InterruptedException {

        // Only the MODULE header selects the module here.
        IModule module = modules.get(packet.getHeader(NetworkHeader.MODULE));
        // The check receives the NOT_FOND_ACTION code with module == null as its condition. A
        // RuntimeException thrown from here is caught in run, which replies with that error
        // status.
        LogicUtil.isTrue(ArtifactErrorCode.NOT_FOND_ACTION, module == null);

        return module.disp(session, packet);
    }

    @Override
    public boolean start() {
        try {
            // Any exception thrown while scanning or fetching modules is logged, and start reports
            // failure by returning false.
            scanPackage();
        } catch (Exception e) {
            log.error(e);
            return false;
        }

        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    private void scanPackage() {
        String scanPackage = config.getScanPackage();
        // An empty scanPackage falls back to the server root package, so every IModule class under
        // that package is picked up.
        if (StrUtil.isEmpty(scanPackage)) {
            scanPackage = ServerContext.me().rootPackage();
        }

        Set<Class<?>> clazzs = ClassUtil.scanPackageBySuper(scanPackage, IModule.class);
        for (Class<?> clazz : clazzs) {
            // Skips interfaces, abstract classes and other types that cannot be instantiated.
            if (ClassUtil.isNormalClass(clazz)) {
                // Module instances come from the IoC container, not from reflection, so the
                // IocPlugin must be able to supply a service for every module class.
                IModule module = ServerPlugins.me().getPlugin(IocPlugin.class).getService(clazz);
                modules.put(module.getModuleId(), module);
            }
        }
    }
}
