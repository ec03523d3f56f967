/*
 * Reads every partition of a queue with one and the same Scan. It lists the queue's partitions
 * first, then passes the partition-to-Scan map to the parent constructor.
 */
package com.cyrarex.hadoop.hbase.queue.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.HConnection;

/**
 * Reads every partition of a queue, merged in message ID order.
 */
public class QueueScanner extends CombinedPartitionScanner {

  public QueueScanner(Configuration conf, byte[] queueName, Scan scan, Connection connection) throws IOException {
    super(conf, queueName, allPartitions(conf, queueName, scan, connection), connection);
  }

  /**
   * Opens a short-lived HQueue only to list partition IDs, and closes it in finally even when
   * listing fails. Every entry holds the same Scan reference.
   */
  private static Map<Short, Scan> allPartitions(Configuration conf, byte[] queueName, Scan scan,
                                                Connection connection) throws IOException {
    // The connection must be an HConnection; any other Connection fails this cast with a
    // ClassCastException.
    HQueue queue = new HQueue((HConnection) connection, conf, queueName);
    try {
      Map<Short, Scan> partitions = new HashMap<Short, Scan>();
      for (Short partitionID : queue.getPartitions().keySet()) {
        partitions.put(partitionID, scan);
      }
      return partitions;
    } finally {
      queue.close();
    }
  }
}
