/*
 * Starts a RocketMQ name server and broker through MqServers with a temp store, then runs the
 * producer and consumer main methods and reads what they print to the console. The producer must
 * print 100 successful send results. The consumer prints lines of an order id and a number, and
 * counting per id checks that each id's messages arrive in order. Two hand-built clients then
 * check that bad setup fails. Stdout is restored and the Runnable from MqServers is run in
 * finally, even when the test fails.
 */
package org.selnorel.core.plugin.rocketmq;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.util.ReflectUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.rocketmq.common.message.Message;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.selnorel.example.mq.MqServers;

class RocketMQMainsTest {

    /**
     * Keeps the captured lines that match the whole regex.
     */
    static List<String> lines(ByteArrayOutputStream out, String regex) {
        return out.toString().lines().filter(l -> l.matches(regex)).collect(Collectors.toList());
    }

    @Test
    void producerMainThenConsumerMainInOrderPerOrderId(@TempDir File dir) throws Exception {
        Runnable servers = MqServers.rocketMQ(17410, dir);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            RocketMQProducer.main(new String[0]);
            assertEquals(100, lines(out, "SendResult \\[sendStatus=SEND_OK.*").size());
            // Cleared so that only consumer lines are counted next.
            out.reset();

            RocketMQConsumer.main(new String[0]);
            List<String> got = List.of();
            // Polls every half second, for up to 60 seconds, until 100 lines have arrived.
            for (int i = 0; i < 120 && got.size() < 100; i++) {
                Thread.sleep(500);
                got = lines(out, "\\d+ \\d+");
            }
            assertEquals(100, got.size());
            // 同一 orderId 的第 n 条消息的内容是 n
            Map<String, Integer> seen = new HashMap<>();
            for (String l : got) {
                String[] p = l.split(" ");
                // merge returns the running count for the id, so the n-th line for an id must
                // carry n: the third line with id 5 must read "5 3".
                assertEquals(seen.merge(p[0], 1, Integer::sum), Integer.valueOf(p[1]), l);
            }
            // The 100 messages carry 8 distinct order ids.
            assertEquals(8, seen.size());

            // 消费组名不合法，启动失败要告诉调用者
            RocketMQConsumer consumer = new RocketMQConsumer();
            ReflectUtil.setFieldValue(consumer, "groupName", "bad group");
            ReflectUtil.setFieldValue(consumer, "consumerTopic", "Demo");
            // A group name with a space in it must make start throw rather than fail quietly.
            assertThrows(RuntimeException.class, consumer::start);
            // 没有orderId的消息选不出队列，发送失败
            RocketMQProducer producer = new RocketMQProducer();
            ReflectUtil.setFieldValue(producer, "namesrvAddr", "localhost:9876");
            ReflectUtil.setFieldValue(producer, "groupName", "noOrderGroup");
            producer.start();
            // send must return null for this message instead of throwing.
            assertNull(producer.send(new Message("Demo", "1001", "x".getBytes())));
            producer.stop();
        } finally {
            System.setOut(stdout);
            servers.run();
        }
    }
}
