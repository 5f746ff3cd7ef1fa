/*
 * Starts an embedded broker on port 17400 and registers a queue listener and a topic listener on
 * ActiveMQ. It then loads ActiveMQ as a plugin and sends messages through each send path. The
 * queue listener records each text and, when the message has a reply destination, answers with a
 * bytes message holding "re" plus the text. The topic listener only records what it gets. Once the
 * plugin stack has stopped, sends must fail.
 */
package org.selnorel.core.plugin.mq;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;
import org.selnorel.core.server.ServerPlugins;
import org.selnorel.example.mq.MqServers;

class ActiveMQTest {

    static TextMessage text(String s) throws JMSException {
        TextMessage m = new ActiveMQTextMessage();
        m.setText(s);
        return m;
    }

    @Test
    void listenersSendReplyTimeoutAndStop() throws Exception {
        BrokerService broker = MqServers.activeMQ(17400);
        ActiveMQ mq = new ActiveMQ();
        mq.init(null, null, "tcp://localhost:17400");
        BlockingQueue<String> queue = new LinkedBlockingQueue<>(), topic = new LinkedBlockingQueue<>();
        mq.addListener(false, "q", (m, s) -> {
            String t = ((TextMessage) m).getText();
            queue.add(t);
            // A reply is built only when the message has a reply destination; the synchronous
            // sends below read those replies back.
            if (m.getJMSReplyTo() != null) mq.result(s, m, r -> {
                try {
                    ((BytesMessage) r).writeUTF("re" + t);
                } catch (JMSException e) {
                    // A failed write surfaces as an unchecked exception from inside the reply
                    // callback.
                    throw new IllegalStateException(e);
                }
            });
        });
        mq.addListener(true, "t", (m, s) -> topic.add(((TextMessage) m).getText()));
        ServerPlugins.me().load(mq).start();

        mq.asynSendMessage(false, "q", text("1"));
        assertEquals("1", queue.poll(10, SECONDS));
        // 主题的订阅在容器线程里异步建立，建立前发出的消息没有人收：重发到收到为止
        String t = null;
        // At most 40 tries of 250 ms each, about 10 seconds in all, and each try sends a fresh
        // copy.
        for (int i = 0; t == null && i < 40; i++) {
            mq.asynSendMessage(true, "t", text("2"));
            t = topic.poll(250, MILLISECONDS);
        }
        assertEquals("2", t);

        // The blocking form returns the reply message itself. The callback form at 483 must have
        // handed the reply to the consumer before it returns, since the poll that follows does not
        // wait.
        assertEquals("re3", ((BytesMessage) mq.syncSendMessage("q", text("3"))).readUTF());
        BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
        mq.syncSendMessage("q", text("4"), replies::add);
        assertEquals("re4", ((BytesMessage) replies.poll()).readUTF());
        // The listener must already hold 3 and 4, in send order, by the time their replies have
        // come back.
        assertEquals("3", queue.poll());
        assertEquals("4", queue.poll());

        // 停止后不再发送
        ServerPlugins.me().stop();
        // After stop, a send throws a JMSException with this exact message, and the empty queue
        // shows nothing got through.
        JMSException e = assertThrows(JMSException.class, () -> mq.syncSendMessage("q", text("5")));
        assertEquals("MQ is closed!", e.getMessage());
        assertNull(queue.poll());
        broker.stop();
    }
}
