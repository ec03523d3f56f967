/*
 * Immutable record of one subscriber registered for a partition: its name, its Thrift address, the
 * topics and tags it filters on, and an optional start ID. The sets and the ID are kept exactly as
 * passed in.
 */
package com.cyrarex.hadoop.hbase.queue.coprocessor.subscription;

import com.cyrarex.hadoop.hbase.queue.client.MessageID;

import java.util.Set;

/**
 * One active subscriber of a partition, as registered in ZooKeeper.
 */
public class PartitionSubscriber {
  private final String subscriberName;
  private final String address;
  private final Set<String> topics;
  private final Set<String> tags;
  private final MessageID startMessageID;

  /**
   * Stores the given sets and ID by reference, so later changes made through the caller's
   * references show here.
   */
  public PartitionSubscriber(String subscriberName, String address, Set<String> topics, Set<String> tags,
                             MessageID startMessageID) {
    this.subscriberName = subscriberName;
    this.address = address;
    this.topics = topics;
    this.tags = tags;
    this.startMessageID = startMessageID;
  }

  public String getSubscriberName() {
    return subscriberName;
  }

  /**
   * "host:port" of the subscriber's Thrift server.
   */
  public String getAddress() {
    return address;
  }

  public Set<String> getTopics() {
    return topics;
  }

  public Set<String> getTags() {
    return tags;
  }

  /**
   * Null when no start ID is recorded.
   */
  public MessageID getStartMessageID() {
    return startMessageID;
  }

  @Override
  public String toString() {
    // Prints, for example, "s1@h:9090{topics=[t1], tags=[], start=5:0}", with "start=null" when no
    // start ID is recorded.
    return subscriberName + "@" + address + "{topics=" + topics + ", tags=" + tags + ", start=" + startMessageID + "}";
  }
}
