package com.cyrarex.hadoop.hbase.queue.common.util;

import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;

/**
 * Configuration helpers shared by the client, the tools and the coprocessor.
 */
public class ConfigurationUtil {

  /**
   * Returns a copy of the configuration in which the HQueue public ZooKeeper keys, when set, take
   * the place of HBase's ZooKeeper quorum and client port. The given configuration is not changed.
   */
  public static Configuration applyHQueueRelatedKeysToConf(Configuration conf) {
    // merging reads every key, also those of a coprocessor's compound configuration
    Configuration destConf = HBaseConfiguration.create(conf);
    String quorum = conf.get(HQueueConstants.HQUEUE_ZK_QUORUM);
    // Blank values are ignored, so HBase's own quorum stays. A non-blank value is set untrimmed.
    if (quorum != null && !quorum.trim().isEmpty()) {
      destConf.set(HConstants.ZOOKEEPER_QUORUM, quorum);
    }
    String clientPort = conf.get(HQueueConstants.HQUEUE_ZK_CLIENT_PORT);
    if (clientPort != null && !clientPort.trim().isEmpty()) {
      destConf.set(HConstants.ZOOKEEPER_CLIENT_PORT, clientPort);
    }
    return destConf;
  }

  /**
   * The queue's znode, e.g. /hqueue/queues/q1 for "ns:q1" with the defaults.
   */
  public static String getQueueZKPath(Configuration conf, String queueName) {
    return ZKUtil.joinZNode(getQueuesZKPath(conf), HQueueUtil.getNoNSQueueName(queueName));
  }

  /**
   * The parent of every queue's znode, /hqueue/queues with the defaults.
   */
  public static String getQueuesZKPath(Configuration conf) {
    // Both the root and the queues node names can be overridden in the configuration.
    return ZKUtil.joinZNode(getRootZKPath(conf), conf.get(HQueueConstants.HQUEUE_ZOOKEEPER_QUEUES_ZNODE,
        HQueueConstants.DEFAULT_HQUEUE_ZOOKEEPER_QUEUES_ZNODE));
  }

  public static String getRootZKPath(Configuration conf) {
    return conf.get(HQueueConstants.HQUEUE_ZOOKEEPER_ROOT_ZNODE, HQueueConstants.DEFAULT_HQUEUE_ZOOKEEPER_ROOT_ZNODE);
  }
}
