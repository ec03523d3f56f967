/*
 * Holds a message's ordering key as a mutable timestamp and sequence pair. compareTo gives the
 * order that row keys built from it follow, and toString prints it as "timestamp:sequence".
 */
package com.cyrarex.hadoop.hbase.queue.client;

/**
 * A message's ID: the timestamp the coprocessor stamped on it and the sequence within that
 * millisecond. IDs order by timestamp, then sequence.
 */
public class MessageID implements Comparable<MessageID> {
  private long timestamp;
  private short sequenceID;

  /**
   * The ID 0:0, the lowest ID that has a non-negative timestamp.
   */
  public MessageID() {
    this(0L, (short) 0);
  }

  public MessageID(long timestamp) {
    this(timestamp, (short) 0);
  }

  public MessageID(long timestamp, short sequenceID) {
    this.timestamp = timestamp;
    this.sequenceID = sequenceID;
  }

  /**
   * Copies both fields, so later setters on either object leave the other unchanged.
   */
  public MessageID(MessageID messageID) {
    this(messageID.getTimestamp(), messageID.getSequeceID());
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public short getSequeceID() {
    return sequenceID;
  }

  public void setSequenceID(short sequenceID) {
    this.sequenceID = sequenceID;
  }

  @Override
  public int compareTo(MessageID other) {
    // Compares instead of subtracting, since the difference of two longs cast to an int could
    // change sign. For example, 5:2 against 5:7 has equal timestamps and falls through to the
    // sequences, giving -1.
    if (timestamp != other.timestamp) {
      return timestamp < other.timestamp ? -1 : 1;
    }
    return sequenceID < other.sequenceID ? -1 : (sequenceID == other.sequenceID ? 0 : 1);
  }

  @Override
  public String toString() {
    return timestamp + ":" + sequenceID;
  }
}
