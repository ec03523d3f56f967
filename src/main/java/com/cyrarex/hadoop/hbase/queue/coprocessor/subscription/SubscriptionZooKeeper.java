package com.cyrarex.hadoop.hbase.queue.coprocessor.subscription;

import com.cyrarex.hadoop.hbase.queue.client.MessageID;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.common.util.ConfigurationUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.zookeeper.KeeperException;

/**
 * The coprocessor's side of the subscriptions that subscribers register in ZooKeeper under
 * <root>/<queues>/<queue>/<partition>/<subscriber>: the subscriber node holds the start message ID
 * as "timestamp:sequence", its children "address", "topics" and "tags" the rest.
 */
public class SubscriptionZooKeeper {
  private static final Log LOG = LogFactory.getLog(SubscriptionZooKeeper.class);

  private final ZooKeeperWatcher zkw;
  private final String queuesZNode;

  public SubscriptionZooKeeper(ZooKeeperWatcher zkw) {
    this.zkw = zkw;
    this.queuesZNode = ConfigurationUtil.getQueuesZKPath(zkw.getConfiguration());
  }

  /**
   * The active subscribers of every partition of the range that has a partition node. Loading
   * watches the partition nodes, the subscriber nodes and their address nodes, so that the
   * listener hears of subscribers coming and going.
   */
  public List<PartitionSubscription> loadPartitionSubscriptions(String queueName, PartitionRange range)
      throws KeeperException {
    List<PartitionSubscription> subscriptions = new LinkedList<PartitionSubscription>();
    String queueZNode = ZKUtil.joinZNode(queuesZNode, queueName);
    // Sets a child watch on the queue node, so a partition added later raises a children-changed
    // event. A missing queue node gives null and an empty result.
    List<String> partitions = ZKUtil.listChildrenAndWatchForNewChildren(zkw, queueZNode);
    if (partitions == null) {
      return subscriptions;
    }
    for (String partition : partitions) {
      // Every child of the queue node must be a decimal short; any other name throws
      // NumberFormatException and ends the whole load.
      short partitionID = Short.parseShort(partition);
      if (!range.contains(partitionID)) {
        continue;
      }
      String partitionZNode = ZKUtil.joinZNode(queueZNode, partition);
      List<PartitionSubscriber> subscribers = new LinkedList<PartitionSubscriber>();
      List<String> subscriberNames = ZKUtil.listChildrenAndWatchForNewChildren(zkw, partitionZNode);
      if (subscriberNames != null) {
        for (String subscriberName : subscriberNames) {
          PartitionSubscriber subscriber = loadSubscriber(ZKUtil.joinZNode(partitionZNode, subscriberName), subscriberName);
          if (subscriber != null) {
            subscribers.add(subscriber);
          }
        }
      }
      // A partition in range is listed even when none of its subscribers is active; its subscriber
      // list is then empty.
      subscriptions.add(new PartitionSubscription(queueName, partitionID, subscribers));
    }
    return subscriptions;
  }

  /**
   * Null for a subscriber that is not active, i.e. has no address node.
   */
  private PartitionSubscriber loadSubscriber(String subscriberZNode, String subscriberName) throws KeeperException {
    // The returned list is ignored; the call is made for its child watch, so an address node
    // created later is heard of.
    ZKUtil.listChildrenAndWatchForNewChildren(zkw, subscriberZNode);
    byte[] address = getDataAndWatch(ZKUtil.joinZNode(subscriberZNode, HQueueConstants.HQUEUE_ZOOKEEPER_SUBSCRIBER_ADDRESS_ZNODE));
    if (address == null || address.length == 0) {
      return null;
    }
    Set<String> topics = parseNames(getDataAndWatch(
        ZKUtil.joinZNode(subscriberZNode, HQueueConstants.HQUEUE_ZOOKEEPER_SUBSCRIBER_TOPICS_ZNODE)));
    Set<String> tags = parseNames(getDataAndWatch(
        ZKUtil.joinZNode(subscriberZNode, HQueueConstants.HQUEUE_ZOOKEEPER_SUBSCRIBER_TAGS_ZNODE)));
    MessageID startMessageID = null;
    // Read without a watch, so checkpoints written through updateSubscriberStartMessageID raise no
    // data event here.
    byte[] start = ZKUtil.getDataNoWatch(zkw, subscriberZNode, null);
    if (start != null && start.length > 0) {
      // "1000:5" gives timestamp 1000 and sequence 5; data without a colon throws
      // ArrayIndexOutOfBoundsException.
      String[] fields = Bytes.toString(start).split(":");
      startMessageID = new MessageID(Long.parseLong(fields[0]), Short.parseShort(fields[1]));
    }
    return new PartitionSubscriber(subscriberName, Bytes.toString(address), topics, tags, startMessageID);
  }

  private byte[] getDataAndWatch(String znode) throws KeeperException {
    // a node that does not exist yet is watched for its creation
    if (ZKUtil.watchAndCheckExists(zkw, znode)) {
      return ZKUtil.getDataAndWatch(zkw, znode);
    }
    return null;
  }

  /**
   * "a,b" gives {a, b}; no data gives an empty set.
   */
  private Set<String> parseNames(byte[] data) {
    Set<String> names = new HashSet<String>();
    if (data != null && data.length > 0) {
      // String.split drops trailing empty strings: "a,b," gives {a, b}, but "a,,b" keeps an empty
      // name.
      names.addAll(Arrays.asList(Bytes.toString(data).split(",")));
    }
    return names;
  }

  /**
   * Records the subscriber's checkpoint, the start message ID of its next run.
   */
  public void updateSubscriberStartMessageID(String queueName, short partitionID, String subscriberName,
                                             long timestamp, short sequenceID, long notifyTimestamp)
      throws KeeperException {
    String subscriberZNode = ZKUtil.joinZNode(ZKUtil.joinZNode(ZKUtil.joinZNode(queuesZNode, queueName),
        String.valueOf(partitionID)), subscriberName);
    // Overwrites whatever the node held. A subscriber node that does not exist makes this throw;
    // it is not created here.
    ZKUtil.setData(zkw, subscriberZNode, Bytes.toBytes(timestamp + ":" + sequenceID));
    if (LOG.isDebugEnabled()) {
      LOG.debug("Checkpoint " + timestamp + ":" + sequenceID + " of " + subscriberZNode + ", notified up to "
          + notifyTimestamp);
    }
  }

  public boolean isSubscriptionRelatedZKEvent(String path) {
    // The trailing slash keeps the queues node itself, and siblings sharing its name as a prefix,
    // from matching.
    return path != null && path.startsWith(queuesZNode + "/");
  }

  /**
   * A missing queues node gives -1 without an exception, so only a failed ZooKeeper call counts as
   * down.
   */
  public boolean zkIsDown() {
    try {
      ZKUtil.checkExists(zkw, queuesZNode);
      return false;
    } catch (KeeperException ex) {
      LOG.warn("ZooKeeper is not reachable", ex);
      return true;
    }
  }

  public void stop() {
    // Closes the watcher given to the constructor, so any other holder of it loses it too.
    zkw.close();
  }
}
