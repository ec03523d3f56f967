/*
 * Shared fixture for the integration tests: the first test class to run starts a mini cluster and
 * an admin client, later classes reuse both through the static fields, and helper methods build
 * messages and drain scanners into lists so tests can compare values, partitions and tags.
 */
package com.cyrarex.hadoop.hbase.queue;

import com.cyrarex.hadoop.hbase.queue.client.HQueue;
import com.cyrarex.hadoop.hbase.queue.client.Message;
import com.cyrarex.hadoop.hbase.queue.client.PartitionScanner;
import com.cyrarex.hadoop.hbase.queue.client.QueueScanner;
import com.cyrarex.hadoop.hbase.queue.client.Scan;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.tools.HQueueAdmin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.Tag;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;

/**
 * One in-process HBase mini cluster for the whole suite: HQueue shares one connection per JVM, so
 * every test class talks to the same cluster.
 */
public abstract class MiniClusterTestBase {
  private static HBaseTestingUtility util;
  /**
   * Shared by all classes, so each call hands out a fresh queue name, e.g. queue1, then queue2.
   */
  private static final AtomicInteger QUEUE_COUNTER = new AtomicInteger();
  protected static Configuration conf;
  protected static HQueueAdmin admin;

  @BeforeClass
  public static synchronized void startCluster() throws Exception {
    // synchronized plus this null check start the cluster only once, although @BeforeClass runs
    // for each subclass; nothing here stops it.
    if (util == null) {
      util = new HBaseTestingUtility();
      // workers give up on an unreachable subscriber after 0.2 + 0.4 + 0.8 s
      util.getConfiguration().setInt(HQueueConstants.SUBSCRIPTION_WORKER_CONNECT_TO_SUBSCRIBER_RETRY_INTERVAL, 200);
      // The retry interval is set before the cluster starts so that its servers start with it.
      util.startMiniCluster();
      conf = util.getConfiguration();
      admin = new HQueueAdmin(conf);
    }
  }

  protected static HBaseTestingUtility getUtil() {
    return util;
  }

  protected static String newQueueName() {
    return "queue" + QUEUE_COUNTER.incrementAndGet();
  }

  protected static Message message(String topic, String value, String... tags) {
    // With no tags the tagless constructor is used, and such a message reads back with null tags
    // rather than an empty set.
    if (tags.length == 0) {
      return new Message(Bytes.toBytes(topic), Bytes.toBytes(value));
    }
    return new Message(Bytes.toBytes(topic), Bytes.toBytes(value), new HashSet<String>(Arrays.asList(tags)));
  }

  protected static List<Message> readQueue(HQueue queue, Scan scan) throws Exception {
    QueueScanner scanner = queue.getQueueScanner(scan);
    List<Message> messages = new ArrayList<Message>();
    // Reads until next returns null, which marks the end of the scan.
    for (Message message = scanner.next(); message != null; message = scanner.next()) {
      messages.add(message);
    }
    scanner.close();
    return messages;
  }

  protected static List<Message> readPartition(HQueue queue, short partitionID, Scan scan) throws Exception {
    PartitionScanner scanner = queue.getPartitionScanner(partitionID, scan);
    List<Message> messages = new ArrayList<Message>();
    for (Message message = scanner.next(); message != null; message = scanner.next()) {
      messages.add(message);
    }
    scanner.close();
    return messages;
  }

  protected static List<String> values(List<Message> messages) {
    List<String> values = new ArrayList<String>();
    for (Message message : messages) {
      values.add(Bytes.toString(message.getValue()));
    }
    return values;
  }

  protected static Set<String> tagsOf(Message message) {
    Set<String> tags = new HashSet<String>();
    // Null tags map to an empty set, so an untagged message matches an empty expectation.
    if (message.getTags() != null) {
      for (Tag tag : message.getTags()) {
        tags.add(Bytes.toString(tag.getValue()));
      }
    }
    return tags;
  }
}
