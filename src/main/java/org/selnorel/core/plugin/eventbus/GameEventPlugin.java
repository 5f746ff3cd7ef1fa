/*
 * Creates one GameEventBus and fills it at start by scanning packages for GameEventListener and
 * GameEventHandler implementations. Each concrete class found is created by reflection and
 * registered, listeners first and then handlers. Other code reaches the bus through getEventBus.
 * stop leaves every registration in place.
 */
package org.selnorel.core.plugin.eventbus;

import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.Set;

import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.server.ServerContext;

public class GameEventPlugin extends AbstractPlugin {

    static final Log log = LogFactory.get(GameEventPlugin.class);

    private String listenerPkg;

    /**
     * When empty, handlers are scanned from the server root package, the same fallback listenerPkg
     * uses.
     */
    private String handlerPkg;

    private GameEventBus eventBus;

    public GameEventPlugin() {
        // The bus exists from construction, so getEventBus returns an empty bus rather than null
        // before start.
        eventBus = new GameEventBus();
    }

    /**
     * Always returns true. An exception from scanning or instantiation propagates out of start
     * instead of becoming false.
     */
    @Override
    public boolean start() {

        registerListener();

        registerHandler();

        return true;
    }

    /**
     * A blank listenerPkg falls back to the server root package. Each class other than interfaces
     * and abstract classes needs a no-arg constructor, because it is created directly instead of
     * through IoC.
     */
    private void registerListener() {
        if (StrUtil.isEmpty(listenerPkg)) {
            listenerPkg = ServerContext.me().rootPackage();
        }
        Set<Class<?>> scanClasss = ClassUtil.scanPackageBySuper(listenerPkg, GameEventListener.class);

        for (Class<?> scanClass : scanClasss) {
            if (!ClassUtil.isNormalClass(scanClass)) {
                continue;
            }
            // The bus keys listeners by class name, so each class found yields exactly one
            // registered listener.
            GameEventListener listener = (GameEventListener) ReflectUtil.newInstance(scanClass);

            eventBus.registerListener(listener);
        }
    }

    /**
     * Handler classes also need a no-arg constructor, because each is created by reflection.
     */
    private void registerHandler() {
        if (StrUtil.isEmpty(handlerPkg)) {
            handlerPkg = ServerContext.me().rootPackage();
        }

        Set<Class<?>> scanClasss = ClassUtil.scanPackageBySuper(handlerPkg, GameEventHandler.class);

        for (Class<?> scanClass : scanClasss) {
            if (!ClassUtil.isNormalClass(scanClass)) {
                continue;
            }

            // If two handler classes report the same event type, only the one registered last is
            // kept.
            GameEventHandler handler = (GameEventHandler) ReflectUtil.newInstance(scanClass);

            eventBus.registerHandler(handler);
        }
    }

    public GameEventBus getEventBus() {
        return eventBus;
    }

    @Override
    public boolean stop() {
        return true;
    }
}
