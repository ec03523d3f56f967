package com.cyrarex.hadoop.hbase.queue.coprocessor.subscription;

/**
 * The partitions of one region: from the first one to the end, exclusive (32768 for the last
 * region).
 */
public class PartitionRange {
  private int startPartitionID;
  private int endPartitionID;

  public int getStartPartitionID() {
    return startPartitionID;
  }

  public void setStartPartitionID(int startPartitionID) {
    this.startPartitionID = startPartitionID;
  }

  public int getEndPartitionID() {
    return endPartitionID;
  }

  public void setEndPartitionID(int endPartitionID) {
    this.endPartitionID = endPartitionID;
  }

  /**
   * Start is inclusive and end is exclusive. For [0, 100), 0 and 99 are inside and 100 is not. An
   * inverted range contains nothing.
   */
  public boolean contains(int partitionID) {
    return partitionID >= startPartitionID && partitionID < endPartitionID;
  }

  @Override
  public String toString() {
    return "[" + startPartitionID + ", " + endPartitionID + ")";
  }
}
