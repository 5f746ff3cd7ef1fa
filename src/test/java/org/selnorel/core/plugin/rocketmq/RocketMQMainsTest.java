package org.selnorel.core.plugin.rocketmq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.selnorel.example.mq.MqServers;

class RocketMQMainsTest {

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
            out.reset();

            RocketMQConsumer.main(new String[0]);
            List<String> got = List.of();
            for (int i = 0; i < 120 && got.size() < 100; i++) {
                Thread.sleep(500);
                got = lines(out, "\\d+ \\d+");
            }
            assertEquals(100, got.size());
            // 同一 orderId 的第 n 条消息的内容是 n
            Map<String, Integer> seen = new HashMap<>();
            for (String l : got) {
                String[] p = l.split(" ");
                assertEquals(seen.merge(p[0], 1, Integer::sum), Integer.valueOf(p[1]), l);
            }
            assertEquals(8, seen.size());
        } finally {
            System.setOut(stdout);
            servers.run();
        }
    }
}
