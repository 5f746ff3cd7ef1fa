/*
 * Sends RocketMQ messages so that all messages with the same orderId user property go to the same
 * queue, which keeps their relative order for an orderly consumer. start creates and starts the
 * producer, so it must run before send or stop. main sends 100 messages spread over 8 order ids,
 * numbering each message within its order, and then shuts the producer down.
 */
package org.selnorel.core.plugin.rocketmq;

import java.util.HashMap;
import java.util.Map;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.selector.SelectMessageQueueByHash;
import org.apache.rocketmq.common.message.Message;

public class RocketMQProducer {

    private String namesrvAddr = null;
    private String groupName = null;

    private DefaultMQProducer producer = null;

    public void start() {
        // 生成一个Rocket消息生产者
        producer = new DefaultMQProducer(groupName);
        producer.setNamesrvAddr(namesrvAddr);
        try {
            // A failed start is thrown on to the caller.
            producer.start();
        } catch (MQClientException e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * Returns the broker's result, or null when the send failed (the error is printed).
     */
    public SendResult send(Message msg) {
        try {
            //MessageQueueSelector hash上订单的ID
            String orderId = null;
            orderId = msg.getUserProperty("orderId");
            // The hash selector picks the queue from the orderId's hash modulo the queue count, so
            // equal ids always map to the same queue while the queue count stays fixed.
            SendResult sendResult = producer.send(msg, new SelectMessageQueueByHash(), orderId);
            System.out.println(sendResult);
            return sendResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void stop() {
        producer.shutdown();
    }

    public static void main(String[] args) {
        RocketMQProducer producer = new RocketMQProducer();
        producer.namesrvAddr = "localhost:9876";
        producer.groupName = "defaultGroup";
        producer.start();
        Map<Integer, Integer> map = new HashMap<>();
        for (int i = 0; i < 100; i++) {
            //順序消息 相同的订单放在同一个message quque
            int order = i % 8;
            // The map holds a per-order counter, so the body is the message's 1-based position
            // within its order. For example, i = 2 sends "1" and i = 10 sends "2", both for order
            // 2.
            int index = map.computeIfAbsent(order, k -> 0);
            index++;
            map.put(order, index);
            Message msg;
            // Topic "Demo" matches the one the consumer subscribes to.
            msg = new Message("Demo", "1001", (index + "").getBytes());
            msg.putUserProperty("orderId", order + "");
            producer.send(msg);
        }
        // Each send is synchronous, so every message has returned before shutdown.
        producer.stop();
    }
}
