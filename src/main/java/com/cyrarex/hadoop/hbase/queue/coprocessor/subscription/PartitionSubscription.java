/*
 * Immutable grouping of one queue partition with the subscribers registered for it. The subscriber
 * list is stored by reference as given.
 */
package com.cyrarex.hadoop.hbase.queue.coprocessor.subscription;

import java.util.List;

/**
 * The subscribers of one partition of a queue.
 */
public class PartitionSubscription {
  private final String queueName;
  private final short partitionID;
  private final List<PartitionSubscriber> subscribers;

  public PartitionSubscription(String queueName, short partitionID, List<PartitionSubscriber> subscribers) {
    this.queueName = queueName;
    this.partitionID = partitionID;
    this.subscribers = subscribers;
  }

  public String getQueueName() {
    return queueName;
  }

  public short getPartitionID() {
    return partitionID;
  }

  public List<PartitionSubscriber> getSubscribers() {
    return subscribers;
  }

  @Override
  public String toString() {
    // Prints, for example, "3@q1" followed by the list's own string form of its subscribers.
    return partitionID + "@" + queueName + subscribers;
  }
}
