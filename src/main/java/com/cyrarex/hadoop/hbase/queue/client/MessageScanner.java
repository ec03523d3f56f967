/*
 * Subclass that adds nothing. It passes every argument straight to PartitionScanner, so it reads
 * exactly what a PartitionScanner reads for the same partition and scan.
 */
package com.cyrarex.hadoop.hbase.queue.client;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Connection;

/**
 * The former name of {@link PartitionScanner}, kept for HQueue.getScanner.
 */
@Deprecated
public class MessageScanner extends PartitionScanner {

  public MessageScanner(Configuration conf, byte[] queueName, short partitionID, Scan scan,
                        Connection connection) throws IOException {
    super(conf, queueName, partitionID, scan, connection);
  }
}
