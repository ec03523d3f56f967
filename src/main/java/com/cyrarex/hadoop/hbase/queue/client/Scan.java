package com.cyrarex.hadoop.hbase.queue.client;

import java.util.HashSet;
import java.util.Set;

/**
 * The messages of a partition to read: from the start ID (inclusive) to the stop ID (exclusive),
 * limited to the given topics when there are any.
 */
public class Scan {
  private MessageID startMessageID;
  private MessageID stopMessageID;
  /**
   * Starts empty and no setter replaces it, so getTopics never returns null from a constructed
   * Scan.
   */
  private Set<String> topics = new HashSet<String>();

  /**
   * The whole partition.
   */
  public Scan() {
    // Stop is exclusive, so a message whose ID is exactly Long.MAX_VALUE:Short.MAX_VALUE is not
    // read.
    this(new MessageID(0L, (short) 0), new MessageID(Long.MAX_VALUE, Short.MAX_VALUE));
  }

  /**
   * Both IDs are kept by reference. Changing those objects later changes the range.
   */
  public Scan(MessageID startMessageID, MessageID stopMessageID) {
    this.startMessageID = startMessageID;
    this.stopMessageID = stopMessageID;
  }

  public MessageID getStartMessageID() {
    return startMessageID;
  }

  public void setStartMessageID(MessageID startMessageID) {
    this.startMessageID = startMessageID;
  }

  public MessageID getStopMessageID() {
    return stopMessageID;
  }

  public void setStopMessageID(MessageID stopMessageID) {
    this.stopMessageID = stopMessageID;
  }

  public Set<String> getTopics() {
    // The internal set itself. Changes made by callers alter the topics read.
    return topics;
  }

  public void addTopic(String topic) {
    topics.add(topic);
  }
}
