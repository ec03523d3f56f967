package com.cyrarex.hadoop.hbase.queue.client;

import java.util.Set;

import org.apache.hadoop.hbase.Tag;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * One message of a queue: its partition (-1 until one is chosen), its ID, its topic (the column),
 * its value, and optional tags that travel as cell tags.
 */
public class Message {
  /**
   * The cell tag type that message tags are written with.
   */
  private static final byte TAG_TYPE = (byte) 100;

  /**
   * Stays -1 until a constructor with a partition ID or setPartitionID sets it.
   */
  private short partitionID = -1;
  /**
   * A message built without an ID gets 0:0. The constructors that take an ID replace it.
   */
  private MessageID id = new MessageID();
  private byte[] topic;
  private byte[] value;
  /**
   * Holds the caller's set itself, so later changes to that set show in getTags and toString.
   */
  private Set<String> tags;
  /**
   * No constructor sets this, so it is null until setDurability is called.
   */
  private Durability durability;

  public Message(byte[] topic, byte[] value) {
    this.topic = topic;
    this.value = value;
  }

  public Message(byte[] topic, byte[] value, Set<String> tags) {
    this(topic, value);
    this.tags = tags;
  }

  public Message(short partitionID, MessageID id, byte[] topic, byte[] value) {
    this(topic, value);
    this.partitionID = partitionID;
    this.id = id;
  }

  public Message(short partitionID, MessageID id, byte[] topic, byte[] value, Set<String> tags) {
    this(partitionID, id, topic, value);
    this.tags = tags;
  }

  public short getPartitionID() {
    return partitionID;
  }

  public void setPartitionID(short partitionID) {
    this.partitionID = partitionID;
  }

  public MessageID getID() {
    return id;
  }

  public byte[] getTopic() {
    return topic;
  }

  public byte[] getValue() {
    return value;
  }

  /**
   * The tags as HBase cell tags, null when the message has none.
   */
  public Tag[] getTags() {
    // Null and empty both give null rather than an empty array, so callers need only a null check.
    if (tags == null || tags.isEmpty()) {
      return null;
    }
    Tag[] tagArray = new Tag[tags.size()];
    int i = 0;
    for (String tag : tags) {
      // Array order follows the set's iteration order.
      tagArray[i++] = new Tag(TAG_TYPE, tag);
    }
    return tagArray;
  }

  public Durability getDurability() {
    return durability;
  }

  public void setDurability(Durability durability) {
    this.durability = durability;
  }

  @Override
  public String toString() {
    return "{partitionID=" + partitionID + ", id=" + id + ", topic=" + Bytes.toString(topic)
        + ", value=" + Bytes.toString(value) + ", tags=" + tags + "}";
  }
}
