/*
 * Holds what a subscriber asks of a queue: topic and tag filters, an optional default start
 * message, and a set of (partition ID, start message) pairs that SubscriberZooKeeper writes out.
 * Sets passed to constructors are stored by reference and getters return the live sets, so the add
 * methods change the caller's set. The deprecated constructors also take a subscriber name, which
 * SubscriberZooKeeper does not read.
 */
package com.cyrarex.hadoop.hbase.queue.client.subscriber;

import com.cyrarex.hadoop.hbase.queue.client.MessageID;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.hbase.util.Pair;

public class Subscription {
	
	@Deprecated
	private String subscriberName;
	
	/**
	 * Null until set or added to; SubscriberZooKeeper treats null and empty alike and writes "".
	 */
	private Set<String> topics;
	
	private Set<String> tags;
	
	/**
	 * Start position used for every partition whose pair carries no start message, and for all
	 * partitions when none are listed.
	 */
	private MessageID defaultStartMessageID;
	
	/**
	 * Starts empty and is never null. An empty set means the subscription applies to all of the
	 * queue's partitions.
	 */
	private Set<Pair<Short, MessageID>> partitions = new HashSet<Pair<Short, MessageID>>();
	
	
	@Deprecated
	public Subscription(String subscriberName, Set<String> topics) {
		this.subscriberName = subscriberName;
		this.topics = topics;
	}
	
	@Deprecated
	public Subscription(String subscriberName, Set<String> topics, MessageID defaultStartMessageID) {
		this.subscriberName = subscriberName;
		this.topics = topics;
		this.defaultStartMessageID = defaultStartMessageID;
	}
	
	@Deprecated
	public Subscription(String subscriberName, Set<String> topics, Set<String> tags) {
		this.subscriberName = subscriberName;
		this.topics = topics;
		this.tags = tags;
	}
	
	@Deprecated
	public Subscription(String subscriberName, Set<String> topics, Set<String> tags, MessageID defaultStartMessageID) {
		this.subscriberName = subscriberName;
		this.topics = topics;
		this.tags = tags;
		this.defaultStartMessageID = defaultStartMessageID;
	}
	
	public Subscription() {
		
	}
	
	public Subscription(Set<String> topics) {
		this.topics = topics;
	}
	
	public Subscription(Set<String> topics, MessageID defaultStartMessageID) {
		this.topics = topics;
		this.defaultStartMessageID = defaultStartMessageID;
	}
	
	public Subscription(Set<String> topics, Set<String> tags) {
		this.topics = topics;
		this.tags = tags;
	}
	
	public Subscription(Set<String> topics, Set<String> tags, MessageID defaultStartMessageID) {
		this.topics = topics;
		this.tags = tags;
		this.defaultStartMessageID = defaultStartMessageID;
	}
	
	public Set<String> getTopics() {
		return topics;
	}

	public Set<String> getTags() {
		return tags;
	}

	@Deprecated
	public String getSubscriberName() {
		return subscriberName;
	}
	
	public Set<Pair<Short, MessageID>> getPartitions() {
		return partitions;
	}

	public void addPartition(Pair<Short, MessageID> partition) {
		partitions.add(partition);
	}
	
	/**
	 * The short ID is boxed to Short; passing a null start message defers to the default start
	 * message.
	 */
	public void addPartition(short partitionID, MessageID startMessageID) {
		Pair<Short, MessageID> partition = new Pair<Short, MessageID>(partitionID, startMessageID);
		addPartition(partition);
	}
	
	/**
	 * Adds to the existing set rather than replacing it, so entries added earlier are kept.
	 */
	public void addPartitions(Collection<Pair<Short, MessageID>> partitions) {
		this.partitions.addAll(partitions);
	}
	
	/**
	 * The set is created lazily, so topics can be added after the no-argument constructor left it
	 * null.
	 */
	public void addTopic(String topic) {
		if(topics == null) {
			topics = new HashSet<String>();
		}
		topics.add(topic);
	}
	
	public void addTopics(Set<String> topics) {
		if(this.topics == null) {
			this.topics = new HashSet<String>();
		}
		this.topics.addAll(topics);
	}
	
	/**
	 * Same lazy creation as for topics, so tags can be added when none were given at construction.
	 */
	public void addTag(String tag) {
		if(tags == null) {
			tags = new HashSet<String>();
		}
		tags.add(tag);
	}
	
	public void addTags(Set<String> tags) {
		if(this.tags == null) {
			this.tags = new HashSet<String>();
		}
		this.tags.addAll(tags);
	}
	
	public MessageID getDefaultStartMessageID() {
		return defaultStartMessageID;
	}

	public void setDefaultStartMessageID(MessageID defaultStartMessageID) {
		this.defaultStartMessageID = defaultStartMessageID;
	}



	
	@Override
	public String toString() {
		return "{partitions=" + partitions + 
				", topics=" + topics + 
				", defaultStartMessageID=" + defaultStartMessageID + 
				"}";
	}
	
	
	
}
