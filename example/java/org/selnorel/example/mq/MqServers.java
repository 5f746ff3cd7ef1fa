/*
 * Starts local message servers for the examples and returns handles to them. activeMQ builds a
 * non-persistent broker on one TCP port and returns once it has started; rocketMQ starts a name
 * server on the fixed port 9876, then a broker that registers with it, and returns a Runnable that
 * stops both. main chooses one by its first argument; for RocketMQ the store lives in a new temp
 * directory that a shutdown hook deletes, and for ActiveMQ main blocks until the broker stops.
 */
package org.selnorel.example.mq;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.apache.activemq.broker.BrokerService;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * 本机消息服务端(只负责启动)：ActiveMQ 内嵌 broker(不持久化)；RocketMQ 名字服务(localhost:9876，
 * RocketMQProducer/RocketMQConsumer 的 main 用它)与 broker(存储在给定目录，小文件，自动建 topic)。
 * main: {@code activemq [端口，默认17400]} 或 {@code rocketmq [broker端口，默认17410]}
 */
public class MqServers {

    public static BrokerService activeMQ(int port) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("selnorel");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // 64 << 20 is 64 MiB, the broker's memory usage limit.
        broker.getSystemUsage().getMemoryUsage().setLimit(64 << 20);
        // The connector is bound to localhost, so clients on other hosts cannot reach it.
        broker.addConnector("tcp://localhost:" + port);
        broker.start();
        // Blocks until the broker reports that it has started, so the caller can use the returned
        // broker and its connector right away.
        broker.waitUntilStarted();
        return broker;
    }

    /**
     * broker 监听 port，另占 port-2(VIP 通道)与 port+1(HA)；返回值关闭两者
     */
    public static Runnable rocketMQ(int port, File dir) throws Exception {
        // 不用 TLS：默认的 permissive 模式启动时要生成自签名证书，很慢
        System.setProperty("tls.server.mode", "disabled");
        // 与 mqnamesrv/mqbroker 脚本的启动类一样声明协议版本，否则名字服务按旧协议登记，收不到 broker 的 topic
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        // The name server's files live in dir beside the broker store, so deleting dir removes
        // every file both servers write.
        namesrvConfig.setKvConfigPath(new File(dir, "kvConfig.json").getPath());
        namesrvConfig.setConfigStorePath(new File(dir, "namesrv.properties").getPath());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        // The port is fixed and matches the namesrvAddr given to the broker below; only the broker
        // port comes from the caller.
        namesrvNetty.setListenPort(9876);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        // Fails before anything has started, so there is nothing to shut down here.
        if (!namesrv.initialize()) {
            throw new IllegalStateException("name server init failed");
        }
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("selnorel");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr("localhost:9876");
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(port);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(dir.getPath());
        store.setStorePathCommitLog(new File(dir, "commitlog").getPath());
        // 4 << 20 gives 4 MiB commit log files; the consume queue files are 20 * 10000 = 200000
        // bytes each.
        store.setMappedFileSizeCommitLog(4 << 20);
        store.setMappedFileSizeConsumeQueue(20 * 10000);
        // Small hash slot and index counts keep the index files small for a local test store.
        store.setMaxHashSlotNum(1000);
        store.setMaxIndexNum(4000);
        // With the default port 17410 the broker also binds 17411 for HA and, per the comment
        // above, 17408 for the VIP channel.
        store.setHaListenPort(port + 1);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        if (!broker.initialize()) {
            // The name server is already running at this point, so it is stopped before throwing;
            // otherwise port 9876 would stay bound.
            namesrv.shutdown();
            throw new IllegalStateException("broker init failed");
        }
        broker.start();
        // Stops in reverse start order: first the broker, then the name server it registered with.
        return () -> {
            broker.shutdown();
            namesrv.shutdown();
        };
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "rocketmq".equals(args[0])) {
            // A new directory on every run, so the broker always starts with an empty store.
            File dir = Files.createTempDirectory("rocketmq").toFile();
            // The optional second argument is the broker port; for example "rocketmq 17500"
            // listens on 17500 and uses 17501 for HA.
            Runnable stop = rocketMQ(args.length > 1 ? Integer.parseInt(args[1]) : 17410, dir);
            // The directory is deleted only after both servers have been stopped, since they keep
            // their files inside it.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                stop.run();
                FileUtil.del(dir);
            }));
            System.out.println("RocketMQ name server localhost:9876, broker store " + dir);
        } else {
            // Any first argument other than "rocketmq", and also no argument, starts ActiveMQ; the
            // port is still read from the second argument, so "activemq 17500" listens on 17500.
            BrokerService broker = activeMQ(args.length > 1 ? Integer.parseInt(args[1]) : 17400);
            // activeMQ added exactly one connector, so index 0 is the TCP connector on the chosen
            // port.
            System.out.println("ActiveMQ broker " + broker.getTransportConnectors().get(0).getPublishableConnectString());
            // Keeps main blocked until the broker stops.
            broker.waitUntilStopped();
        }
    }
}
