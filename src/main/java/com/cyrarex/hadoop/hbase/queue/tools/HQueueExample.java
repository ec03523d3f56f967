/*
 * Runs the client end to end against a live cluster: creates the queue with subscription enabled
 * when it does not exist, starts a subscriber for two topics, puts three messages without choosing
 * partitions, scans them back, prints the newest, then waits for the subscriber to see all three
 * before shutting down. The optional second argument is stored as the queue's message version.
 */
package com.cyrarex.hadoop.hbase.queue.tools;

import com.cyrarex.hadoop.hbase.queue.client.HQueue;
import com.cyrarex.hadoop.hbase.queue.client.Message;
import com.cyrarex.hadoop.hbase.queue.client.QueueScanner;
import com.cyrarex.hadoop.hbase.queue.client.Scan;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.HQueueSubscriber;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.Subscription;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.listener.MessageListener;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The library's example: creates the queue if needed, subscribes to it, puts a few messages,
 * reads them back and prints the latest one.
 * Usage: HQueueExample <queueName> [messageVersion]
 */
public class HQueueExample {

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("Usage: HQueueExample <queueName> [messageVersion]");
      System.exit(-1);
    }
    String queueName = args[0];
    Configuration conf = HBaseConfiguration.create();
    HQueueAdmin admin = new HQueueAdmin(conf);
    if (!admin.queueExists(queueName)) {
      HTableDescriptor desc = new HTableDescriptor(queueName);
      desc.setValue(HQueueConstants.HQUEUE_SUBSCRIPTION_ENABLE, "true");
      if (args.length > 1) {
        desc.setValue(HQueueConstants.HQUEUE_MESSAGE_VERSION, args[1]);
      }
      // The second argument is the partition count, so the queue gets partitions 0 to 3.
      admin.createQueue(queueName, 4, 7 * 24 * 3600, desc);
      System.out.println("Created queue " + queueName);
    }

    HQueue queue = new HQueue(conf, queueName);
    // An AtomicInteger because main polls the count while the listener adds to it.
    final AtomicInteger received = new AtomicInteger();
    MessageListener printer = new MessageListener() {
      @Override
      public boolean process(List<Message> messages) {
        for (Message message : messages) {
          System.out.println("Subscriber received " + message);
        }
        received.addAndGet(messages.size());
        return true;
      }
    };
    // Both topics used below are subscribed, so all three messages should reach the listener.
    Subscription subscription = new Subscription(new HashSet<String>(Arrays.asList("orders", "events")));
    HQueueSubscriber subscriber = queue.createSubscriber("example", subscription,
        Collections.singletonList(printer));
    subscriber.start();

    String[][] messages = {{"orders", "order-1", "eu"}, {"events", "login"}, {"orders", "order-2", "us"}};
    for (String[] m : messages) {
      // Three-field entries carry their third field as a single tag; two-field entries carry none.
      Message message = m.length > 2
          ? new Message(Bytes.toBytes(m[0]), Bytes.toBytes(m[1]), Collections.singleton(m[2]))
          : new Message(Bytes.toBytes(m[0]), Bytes.toBytes(m[1]));
      // put without a partition chooses one and records it on the message, which the next line
      // prints.
      queue.put(message);
      System.out.println("Put " + m[1] + " to partition " + message.getPartitionID());
    }

    QueueScanner scanner = queue.getQueueScanner(new Scan());
    for (Message message = scanner.next(); message != null; message = scanner.next()) {
      System.out.println("Read " + message);
    }
    scanner.close();
    System.out.println("Latest message: " + queue.getLastMessage());

    // Polls every 100 ms and stops after 300 rounds, about 30 seconds, or as soon as all three
    // messages have arrived.
    for (int i = 0; i < 300 && received.get() < messages.length; i++) {
      Thread.sleep(100);
    }
    subscriber.stop("example done");
    queue.close();
    admin.close();
    // exit ends the JVM regardless of any threads still running.
    System.exit(0);
  }
}
