package com.cyrarex.hadoop.hbase.queue.common.util;

import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.codehaus.jettison.json.JSONObject;

/**
 * Queue name and ZooKeeper helpers.
 */
public class HQueueUtil {
  private static final Log LOG = LogFactory.getLog(HQueueUtil.class);

  /**
   * Shared by every watcher from generateZooKeeperWatcher. Once any of them aborts, isAborted
   * stays true for all.
   */
  private static final Abortable LOGGING_ABORTABLE = new Abortable() {
    private volatile boolean aborted = false;

    @Override
    public void abort(String why, Throwable e) {
      LOG.error("HQueue ZooKeeper watcher aborted: " + why, e);
      aborted = true;
    }

    @Override
    public boolean isAborted() {
      return aborted;
    }
  };

  /**
   * "ns:q1" gives "q1"; a name without a namespace is returned as it is.
   */
  public static String getNoNSQueueName(String queueName) {
    int index = queueName.indexOf(HQueueConstants.NAMESPACE_DELIM);
    // Only the first delimiter counts, so "a:b:c" gives "b:c".
    return index < 0 ? queueName : queueName.substring(index + 1);
  }

  /**
   * The namespace that HQueueAdmin recorded on the queue's znode, "default" when none is recorded.
   */
  public static String getNamespace(Configuration conf, String queueName) throws IOException {
    // Opens and closes its own ZooKeeper session on every call.
    JSONObject queueInfo = getQueueZNodeInfo(conf, queueName);
    return queueInfo == null ? HQueueConstants.HQUEUE_DEFAULT_NAMESPACE
        : queueInfo.optString(HQueueConstants.HQUEUE_ZOOKEEPER_QUEUE_NAMESPACE, HQueueConstants.HQUEUE_DEFAULT_NAMESPACE);
  }

  /**
   * The JSON that HQueueAdmin writes on the queue's znode, or null when the node or its data is
   * missing.
   */
  public static JSONObject getQueueZNodeInfo(Configuration conf, String queueName) throws IOException {
    // A new session per call, closed in finally even when reading fails.
    ZooKeeperWatcher zkw = generateZooKeeperWatcher(conf);
    try {
      byte[] data = ZKUtil.getData(zkw, ConfigurationUtil.getQueueZKPath(conf, queueName));
      if (data == null || data.length == 0) {
        return null;
      }
      // Data that is not valid JSON throws, and the catch block below turns it into an
      // IOException.
      return new JSONObject(Bytes.toString(data));
    } catch (Exception ex) {
      throw new IOException("Unable to read the znode of queue:" + queueName, ex);
    } finally {
      zkw.close();
    }
  }

  public static ZooKeeperWatcher generateZooKeeperWatcher(Configuration conf) throws IOException {
    return new ZooKeeperWatcher(ConfigurationUtil.applyHQueueRelatedKeysToConf(conf),
        "HQueue ZooKeeper Watcher", LOGGING_ABORTABLE);
  }
}
