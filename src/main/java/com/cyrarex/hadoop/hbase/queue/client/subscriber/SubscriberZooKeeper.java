/*
 * Records and removes a subscriber's registration in ZooKeeper under a tree rooted at the
 * configured queues path, laid out as root/queue/partition ID/subscriber name.
 * writeSubscriptionToZK creates each subscriber node together with its parents. It may store a
 * "timestamp:sequence" start position as the node's data, then writes child nodes for tags, topics
 * and address. removeSubscriptionFromZK deletes those children again. Both walk the partitions
 * listed in the Subscription, or every partition of the subscriber's queue when that set is null
 * or empty. All calls share one ZooKeeperWatcher, which stop closes.
 */
package com.cyrarex.hadoop.hbase.queue.client.subscriber;

import com.cyrarex.hadoop.hbase.queue.client.MessageID;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.common.util.ConfigurationUtil;
import com.cyrarex.hadoop.hbase.queue.common.util.HQueueUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;

public class SubscriberZooKeeper {
	
	private static final Log LOG = LogFactory.getLog(SubscriberZooKeeper.class);
	
	private ZooKeeperWatcher zkw;
	
	/**
	 * Root path for all queue nodes, read once from the watcher's configuration.
	 */
	private String hqueueQueuesZKNode;
	
	
	public SubscriberZooKeeper(ZooKeeperWatcher zkw) throws IOException {
		this.zkw = zkw;
		hqueueQueuesZKNode = ConfigurationUtil.getQueuesZKPath(zkw.getConfiguration());
	}
	
	/**
	 * Topics and tags are joined into comma-separated text once, then reused for every partition
	 * this subscription touches.
	 */
	public void writeSubscriptionToZK(HQueueSubscriber subscriber, Subscription subscription) throws IOException, KeeperException {
		String subscriberAddress  = subscriber.getSubscriberAddress();
		String queueName = subscriber.getQueueName();
		// The queue node is named after the queue name with its namespace removed by HQueueUtil,
		// so both methods must derive it the same way to reach the same nodes.
		queueName = HQueueUtil.getNoNSQueueName(queueName);
		String subscriberName = subscriber.getSubscriberName();
		
		String subscriberTopics = prepareSubscriberTopics(subscription);
		String subscriberTags = prepareSubscriberTags(subscription);
		
		//ZooKeeper related work
		String queueZKNode = ZKUtil.joinZNode(hqueueQueuesZKNode, queueName);
		
		Set<Pair<Short, MessageID>> specifiedPartitions = subscription.getPartitions();
	
		// With no partitions listed, the subscription covers every partition the queue currently
		// reports, and each one starts from the subscription's default.
		if(specifiedPartitions == null || specifiedPartitions.isEmpty()) {
			Set<Short> allPartitions = subscriber.getQueue().getPartitions().keySet();
			Iterator<Short> iter = allPartitions.iterator();
			while(iter.hasNext()) {
				short partitionID = iter.next();
				String subscriberZKNode = ZKUtil.joinZNode(ZKUtil.joinZNode(queueZKNode, String.valueOf(partitionID)), subscriberName);
				
				if(!checkExist(subscriberZKNode)) {
					ZKUtil.createWithParents(this.zkw, subscriberZKNode);
				}
				
				
				MessageID defaultMessageID = subscription.getDefaultStartMessageID();
				// With no default start message, the node's data is not written, so a start
				// position stored earlier stays in place.
				if(defaultMessageID != null) {
					ZKUtil.setData(this.zkw, subscriberZKNode, Bytes.toBytes(prepareStartMessageIDText(defaultMessageID)));
				}
				
				//subscriber sub node related data
				writeSubscriberSubNodeToZK(subscriberZKNode, subscriberAddress, subscriberTopics, subscriberTags);
			}
		}else {
			Iterator<Pair<Short, MessageID>> iter = specifiedPartitions.iterator();
			
			while(iter.hasNext()) {
				Pair<Short, MessageID> partition = iter.next();
				short partitionID = partition.getFirst();
				
				String subscriberZKNode = ZKUtil.joinZNode(ZKUtil.joinZNode(queueZKNode, String.valueOf(partitionID)), subscriberName);
				
				if(!checkExist(subscriberZKNode)) {
					ZKUtil.createWithParents(this.zkw, subscriberZKNode);
				}
				
				// A start message on the partition pair overrides the default: pair (3, M) writes
				// M to partition 3, while pair (3, null) with default D writes D.
				MessageID messageID= subscription.getDefaultStartMessageID();
						
				if(partition.getSecond() != null) {
					messageID = partition.getSecond();
				}
				
				if(messageID != null) {
					ZKUtil.setData(this.zkw, subscriberZKNode, Bytes.toBytes(prepareStartMessageIDText(messageID)));
				}
				
				
				//subscriber sub node related data
				writeSubscriberSubNodeToZK(subscriberZKNode, subscriberAddress, subscriberTopics, subscriberTags);
			}
		}
		
		
	}
	
	
	/**
	 * Returns early when the queue node is absent; otherwise it clears the children of each
	 * matching subscriber node, leaving the subscriber node and its start-position data behind.
	 */
	public void removeSubscriptionFromZK(HQueueSubscriber subscriber, Subscription subscription) throws IOException, KeeperException {
		
		String queueName = HQueueUtil.getNoNSQueueName(subscriber.getQueueName());
		String subscriberName = subscriber.getSubscriberName();
		
		//ZooKeeper related zNodes
		String queueZKNode = ZKUtil.joinZNode(hqueueQueuesZKNode, queueName);
		
		if(!checkExist(queueZKNode)) {
			LOG.info("Subscription data does not exist. Zookeeper node path:" + queueZKNode);
			return ;
		}
		
		Set<Pair<Short, MessageID>> specifiedPartitions = subscription.getPartitions();
	
		if(specifiedPartitions == null || specifiedPartitions.isEmpty()) {
			Set<Short> allPartitions = subscriber.getQueue().getPartitions().keySet();
			Iterator<Short> iter = allPartitions.iterator();
			while(iter.hasNext()) {
				short partitionID = iter.next();
				String subscriberZKNode = ZKUtil.joinZNode(ZKUtil.joinZNode(queueZKNode, String.valueOf(partitionID)), subscriberName);
		
				removeSubscriptionFromZKForEachSubscriber(subscriberZKNode);
			}
		}else {
		
			Iterator<Pair<Short, MessageID>> iter = specifiedPartitions.iterator();
			
			while(iter.hasNext()) {
				Pair<Short, MessageID> partition = iter.next();
				short partitionID = partition.getFirst();
				
				String subscriberZKNode = ZKUtil.joinZNode(ZKUtil.joinZNode(queueZKNode, String.valueOf(partitionID)), subscriberName);
		
				removeSubscriptionFromZKForEachSubscriber(subscriberZKNode);
			}
		}
		
		
		
	}
	
	
	/**
	 * Missing nodes are skipped, so removing a partition that was never written does nothing.
	 */
	private void removeSubscriptionFromZKForEachSubscriber(String subscriberZKNode) throws KeeperException {
		if(!checkExist(subscriberZKNode)) {
			return ;
		}
		
		//this must be used with attention
		ZKUtil.deleteChildrenRecursively(zkw, subscriberZKNode);
		
	}
	
	
	/**
	 * Child nodes are created as EPHEMERAL, so they last only while this watcher's ZooKeeper
	 * session lives; a child that already exists only has its data overwritten.
	 */
	private void writeSubscriberSubNodeToZK(String subscriberZKNode, String subscriberAddress, String subscriberTopics, String subscriberTags) throws KeeperException {
		
		String tagsZKNode = ZKUtil.joinZNode(subscriberZKNode, HQueueConstants.HQUEUE_ZOOKEEPER_SUBSCRIBER_TAGS_ZNODE);
		String topicsZKNode = ZKUtil.joinZNode(subscriberZKNode, HQueueConstants.HQUEUE_ZOOKEEPER_SUBSCRIBER_TOPICS_ZNODE);
		String addressZKNode = ZKUtil.joinZNode(subscriberZKNode, HQueueConstants.HQUEUE_ZOOKEEPER_SUBSCRIBER_ADDRESS_ZNODE);
		
		createSetData(tagsZKNode, Bytes.toBytes(subscriberTags), CreateMode.EPHEMERAL);
		createSetData(topicsZKNode, Bytes.toBytes(subscriberTopics), CreateMode.EPHEMERAL);
		createSetData(addressZKNode, Bytes.toBytes(subscriberAddress), CreateMode.EPHEMERAL);
	}
	
	
	/**
	 * For example, timestamp 1000 and sequence 7 give "1000:7".
	 */
	private String prepareStartMessageIDText(MessageID messageID) {
		return messageID.getTimestamp() + ":" + messageID.getSequeceID(); 
	}
	
	private boolean checkExist(String znode) throws KeeperException {
		// ZKUtil.checkExists returns the node's version, or -1 when the node is absent.
		int nodeVersion = ZKUtil.checkExists(zkw, znode);
		return nodeVersion != -1;
	}
	
	/**
	 * Creates the node with the data, or overwrites the data when the node exists. If another
	 * client creates the node between the check and the create, the exception is only logged and
	 * this data is not written. Interrupts are logged and the thread's interrupt flag is restored
	 * rather than thrown, so the caller carries on.
	 */
	private void createSetData(String znode, byte[] data, CreateMode createMode) throws KeeperException {
		if(!checkExist(znode)){//create the znode
			try {
				zkw.getRecoverableZooKeeper().create(znode, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, createMode);
			} catch (KeeperException.NodeExistsException nne) {
				LOG.info("Znode exist, znode:" + znode);
			} catch (InterruptedException ie) {
				LOG.error("Received InterruptedException.", ie);
				Thread.currentThread().interrupt();
			}
		}else { //znode exist, set data
			try {
				// Version -1 matches any node version, so the write never fails on a version
				// mismatch.
				zkw.getRecoverableZooKeeper().setData(znode, data, -1);
			} catch (InterruptedException ie) {
				LOG.error("Received InterruptedException.", ie);
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * For example, topics {a, b} give "a,b" in the set's iteration order; null or empty gives "",
	 * which is still written to the topics node.
	 */
	private String prepareSubscriberTopics(Subscription subscription) {
		Set<String> topics = subscription.getTopics();
		if(topics == null || topics.isEmpty()) {
			return "";
		}
		
		StringBuffer topicsBuffer = new StringBuffer();
		Iterator<String> iter = topics.iterator();
		while(iter.hasNext()) {
			topicsBuffer.append(iter.next());
			if(iter.hasNext()) {
				topicsBuffer.append(",");
			}
		}
		
		return topicsBuffer.toString();
	}

	/**
	 * Joins tags the same way as topics, so {x} gives "x" and null or empty gives "".
	 */
	private String prepareSubscriberTags(Subscription subscription) {
		Set<String> tags = subscription.getTags();
		if(tags == null || tags.isEmpty()) {
			return "";
		}

		StringBuffer tagsBuffer = new StringBuffer();
		Iterator<String> iter = tags.iterator();
		while(iter.hasNext()) {
			tagsBuffer.append(iter.next());
			if(iter.hasNext()) {
				tagsBuffer.append(",");
			}
		}

		return tagsBuffer.toString();
	}

	/**
	 * Closing the shared watcher ends its session, which also removes the ephemeral tags, topics
	 * and address nodes it created.
	 */
	public void stop() {
		zkw.close();
	}
	
}
