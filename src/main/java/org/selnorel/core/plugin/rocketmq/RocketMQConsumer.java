/*
 * Subscribes a RocketMQ push consumer to one topic and tag filter and prints the orderId user
 * property and body of each message it receives. The fields are set directly, as main does, and
 * then start builds, subscribes and starts the consumer. stop needs an earlier start, because only
 * start assigns the consumer. The orderly listener gets messages one queue at a time, so messages
 * that a producer routed to the same queue arrive in send order.
 */
package org.selnorel.core.plugin.rocketmq;

import cn.hutool.log.Log;

import java.util.List;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;

public class RocketMQConsumer {

    private String namesrvAddr = null;
    private String groupName = null;
    private String consumerTopic = null;
    private String consumerTag = null;
    private DefaultMQPushConsumer consumer;

    public void start() {

        try {
            consumer = new DefaultMQPushConsumer(groupName);
            consumer.setNamesrvAddr(namesrvAddr);
            // A group with no stored offset begins at the earliest message in each queue instead
            // of only new ones.
            consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
            consumer.subscribe(consumerTopic, consumerTag);

            //MessageListenerOrderly有序的去消费者，他会对每个message Queue 加一个锁
            consumer.registerMessageListener(new MessageListenerOrderly() {
                public ConsumeOrderlyStatus consumeMessage(List<MessageExt> list, ConsumeOrderlyContext consumeOrderlyContext) {
                    // With auto-commit on, the consumed offsets are committed once the batch
                    // returns SUCCESS.
                    consumeOrderlyContext.setAutoCommit(true);
                    for (MessageExt messageExt : list) {
                        // The body is decoded with the platform default charset, and a missing
                        // orderId prints as "null".
                        System.out.println(messageExt.getUserProperty("orderId") + " " + new String
                                (messageExt.getBody()));

                    }
                    // The whole batch is acknowledged together; nothing is ever suspended for
                    // retry.
                    return ConsumeOrderlyStatus.SUCCESS;
                }
            });

            consumer.start();
            // Any failure above, including a bad topic or address, is thrown on to the caller,
            // and the consumer stays unstarted.
            Log.get().info("启动成功");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


    public void stop() {
        consumer.shutdown();
    }


    public static void main(String[] args) {
        RocketMQConsumer consumer = new RocketMQConsumer();
        // The tag expression "*" accepts every tag on the topic.
        consumer.consumerTag = "*";
        consumer.namesrvAddr = "localhost:9876";
        consumer.consumerTopic = "Demo";
        consumer.groupName = "defaultGroup";
        consumer.start();

    }
}
