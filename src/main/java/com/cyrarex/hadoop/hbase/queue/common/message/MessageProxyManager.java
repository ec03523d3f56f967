package com.cyrarex.hadoop.hbase.queue.common.message;

import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.common.util.HQueueUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.codehaus.jettison.json.JSONObject;

/**
 * Hands out the MessageProxy of each message version, and the one each queue was created with.
 */
public class MessageProxyManager {
  /**
   * Filled once in the static block and only read after that.
   */
  private static final Map<Integer, MessageProxy> PROXIES = new ConcurrentHashMap<Integer, MessageProxy>();
  private static final Map<String, MessageProxy> QUEUE_PROXIES = new ConcurrentHashMap<String, MessageProxy>();

  static {
    PROXIES.put(HQueueConstants.HQUEUE_ORIGINAL_MESSAGE_VERSION, new MessageProxy.Version1());
    PROXIES.put(HQueueConstants.HQUEUE_CURRENT_MESSAGE_VERSION, new MessageProxy.Version2());
  }

  /**
   * Null for an unknown version.
   */
  public static MessageProxy getProxy(int messageVersion) {
    return PROXIES.get(messageVersion);
  }

  public static MessageProxy getLatestProxy() {
    return PROXIES.get(HQueueConstants.HQUEUE_CURRENT_MESSAGE_VERSION);
  }

  /**
   * The proxy of the message version recorded on the queue's znode; a queue with no recorded
   * version uses the original one. Cached per queue until clearCache.
   */
  public static MessageProxy getQueueMessageProxy(Configuration conf, String queueName) throws IOException {
    String key = HQueueUtil.getNoNSQueueName(queueName);
    // Two threads that miss at once both read the znode. Each puts the one shared proxy of that
    // version, so the cache stays consistent.
    MessageProxy proxy = QUEUE_PROXIES.get(key);
    if (proxy == null) {
      JSONObject queueInfo = HQueueUtil.getQueueZNodeInfo(conf, key);
      int version = HQueueConstants.HQUEUE_ORIGINAL_MESSAGE_VERSION;
      if (queueInfo != null) {
        version = queueInfo.optInt(HQueueConstants.HQUEUE_ZOOKEEPER_QUEUE_MESSAGE_VERSION, version);
      }
      proxy = getProxy(version);
      if (proxy == null) {
        throw new IOException("Unknown message version " + version + " of queue:" + queueName);
      }
      // An unknown version throws before this point, so it is never cached and the znode is read
      // again on the next call.
      QUEUE_PROXIES.put(key, proxy);
    }
    return proxy;
  }

  /**
   * The next getQueueMessageProxy call for this queue reads the znode again.
   */
  public static void clearCache(String queueName) {
    QUEUE_PROXIES.remove(HQueueUtil.getNoNSQueueName(queueName));
  }
}
