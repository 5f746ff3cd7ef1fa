/*
 * Wraps a ZkClient configured from the "plugins.zookeeper" map and relays its connection events to
 * registered StateListener objects. The constructor captures the config, start connects and
 * subscribes, and stop closes the client. getClient returns null until start has run.
 */
package org.selnorel.core.plugin.zookeeper;

import cn.hutool.core.map.MapUtil;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.I0Itec.zkclient.IZkStateListener;
import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.Watcher;
import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.server.ServerConfig;

/**
 *
 * ZooKeeper插件
 */
public class ZooKeeperPlugin extends AbstractPlugin {

    public static final String ADDRESS = "address";
    public static final String SESSION_TIMEOUT = "sessionTimeout";
    public static final String CONNECTION_TIMEOUT = "connectionTimeout";


    private Map config;

    private ZkClient zkClient;

    /**
     * State listeners
     */
    private CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();


    public ZooKeeperPlugin() {
        config = ServerConfig.me().deepGet("plugins.zookeeper");
    }


    public void addStateListener(StateListener stateListener) {
        stateListeners.add(stateListener);
    }

    /**
     * Listeners run synchronously on the calling thread, in registration order; the copy-on-write
     * list lets addStateListener run alongside iteration, which goes over a snapshot.
     */
    public void notifyListener(int stat) {
        for (StateListener s : stateListeners) {
            s.stateChanged(stat);
        }
    }

    @Override
    public boolean start() {
        String address = MapUtil.getStr(config, ADDRESS);
        // Both timeout keys must be present, because MapUtil.getInt yields null for a missing key
        // and unboxing that into int throws.
        int session_timeout = MapUtil.getInt(config, SESSION_TIMEOUT);
        int connection_timeout = MapUtil.getInt(config, CONNECTION_TIMEOUT);

        // ZkClient takes the session timeout before the connection timeout, and its constructor
        // opens the connection.
        zkClient = new ZkClient(address, session_timeout, connection_timeout);

        zkClient.subscribeStateChanges(new IZkStateListener() {
            @Override
            public void handleStateChanged(Watcher.Event.KeeperState keeperState) throws Exception {
                // Only Disconnected and SyncConnected are mapped, so other keeper states such as
                // Expired reach no listener. A fresh session after expiry is reported as
                // RECONNECTED by handleNewSession.
                if (keeperState == Watcher.Event.KeeperState.Disconnected) {
                    notifyListener(StateListener.DISCONNECTED);
                } else if (keeperState == Watcher.Event.KeeperState.SyncConnected) {
                    notifyListener(StateListener.CONNECTED);
                }
            }

            @Override
            public void handleNewSession() throws Exception {
                notifyListener(StateListener.RECONNECTED);
            }

            @Override
            public void handleSessionEstablishmentError(Throwable throwable) throws Exception {

            }
        });
        return true;
    }

    @Override
    public boolean stop() {
        // Requires start to have run, since zkClient is only assigned there and is null before.
        zkClient.close();
        return true;
    }


    public ZkClient getClient() {
        return zkClient;
    }
}
