package com.cyrarex.hadoop.hbase.queue.common.message;

import com.cyrarex.hadoop.hbase.queue.client.MessageID;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The row format of one message version: partition ID, then timestamp (8 bytes), then sequence ID
 * (2 bytes), so rows sort by partition, then timestamp, then sequence. The versions differ in how
 * the partition ID is written and in the column family.
 */
public abstract class MessageProxy {

  /**
   * Version 1: the partition ID as five decimal digits ("00012"), family "message".
   */
  static class Version1 extends MessageProxy {
    private static final int PARTITION_DIGITS = 5;
    private static final byte[] FAMILY = Bytes.toBytes("message");

    Version1() {
      super(HQueueConstants.HQUEUE_ORIGINAL_MESSAGE_VERSION, FAMILY, PARTITION_DIGITS);
    }

    @Override
    protected byte[] makePartitionIDBytes(short partitionID) {
      // 12 gives "00012". A short never exceeds five digits, but a negative ID such as -12 gives
      // "-0012".
      return Bytes.toBytes(String.format("%05d", partitionID));
    }

    @Override
    protected short parsePartitionID(byte[] buffer, int offset) {
      // A buffer shorter than the partition digits throws StringIndexOutOfBoundsException.
      return Short.parseShort(Bytes.toString(buffer, offset, PARTITION_DIGITS));
    }
  }

  /**
   * Version 2: the partition ID as a 2-byte short, family "m".
   */
  static class Version2 extends MessageProxy {
    private static final byte[] FAMILY = Bytes.toBytes("m");

    Version2() {
      super(HQueueConstants.HQUEUE_CURRENT_MESSAGE_VERSION, FAMILY, Bytes.SIZEOF_SHORT);
    }

    @Override
    protected byte[] makePartitionIDBytes(short partitionID) {
      return Bytes.toBytes(partitionID);
    }

    @Override
    protected short parsePartitionID(byte[] buffer, int offset) {
      // Big-endian, and rows compare as unsigned bytes, so negative partition IDs sort after all
      // non-negative ones.
      return Bytes.toShort(buffer, offset);
    }
  }

  private final int messageVersion;
  private final byte[] family;
  private final int timestampOffset;
  private final int sequenceIDOffset;
  private final int rowLength;

  /**
   * Version 1 puts the timestamp at offset 5 and the sequence ID at 13, giving 15-byte rows.
   * Version 2 gives 2, 10 and 12.
   */
  protected MessageProxy(int messageVersion, byte[] family, int partitionIDLength) {
    this.messageVersion = messageVersion;
    this.family = family;
    this.timestampOffset = partitionIDLength;
    this.sequenceIDOffset = timestampOffset + Bytes.SIZEOF_LONG;
    this.rowLength = sequenceIDOffset + Bytes.SIZEOF_SHORT;
  }

  protected abstract byte[] makePartitionIDBytes(short partitionID);

  protected abstract short parsePartitionID(byte[] buffer, int offset);

  public int getMessageVersion() {
    return messageVersion;
  }

  public byte[] getFamily() {
    return family;
  }

  public int getRowLength() {
    return rowLength;
  }

  public int getTimestampOffset() {
    return timestampOffset;
  }

  public int getTimestampLength() {
    return Bytes.SIZEOF_LONG;
  }

  public int getSequenceIDOffset() {
    return sequenceIDOffset;
  }

  public int getSequenceIDLength() {
    return Bytes.SIZEOF_SHORT;
  }

  public byte[] makeTimestampBytes(long timestamp) {
    return Bytes.toBytes(timestamp);
  }

  public byte[] makeSequenceIDBytes(short sequenceID) {
    return Bytes.toBytes(sequenceID);
  }

  public byte[] makeKeyValueRow(short partitionID, MessageID messageID) {
    byte[] row = new byte[rowLength];
    // makePartitionIDBytes must return at least partitionIDLength bytes. Only that many are
    // copied.
    System.arraycopy(makePartitionIDBytes(partitionID), 0, row, 0, timestampOffset);
    // Big-endian, so non-negative timestamps sort in numeric order.
    System.arraycopy(makeTimestampBytes(messageID.getTimestamp()), 0, row, timestampOffset, getTimestampLength());
    System.arraycopy(makeSequenceIDBytes(messageID.getSequeceID()), 0, row, sequenceIDOffset, getSequenceIDLength());
    return row;
  }

  /**
   * Region split keys, one at the first partition of every region but the first. For example 8
   * partitions with 2 per region give the keys of partitions 2, 4 and 6.
   */
  public byte[][] generateSplitKeys(int partitionCount, int partitionsPerRegion) {
    // Integer division. With 10 partitions and 4 per region, there are 2 regions and one key, at
    // partition 4. Partitions 8 and 9 fall into the last region. A partitionsPerRegion of 0 throws
    // ArithmeticException, and fewer partitions than partitionsPerRegion gives a negative array
    // size.
    int regionCount = partitionCount / partitionsPerRegion;
    byte[][] splitKeys = new byte[regionCount - 1][];
    for (int i = 1; i < regionCount; i++) {
      splitKeys[i - 1] = makePartitionIDBytes((short) (i * partitionsPerRegion));
    }
    return splitKeys;
  }

  public short parsePartitionID(byte[] row) {
    return parsePartitionID(row, 0);
  }

  public long parseTimestamp(byte[] row) {
    return Bytes.toLong(row, timestampOffset);
  }

  public short parseSequenceID(byte[] row) {
    return Bytes.toShort(row, sequenceIDOffset);
  }

  public MessageID parseMessageID(byte[] row) {
    return new MessageID(parseTimestamp(row), parseSequenceID(row));
  }

  /**
   * Reads from the cell's backing array at its row offset, so the row is not copied.
   */
  public short parsePartitionID(Cell cell) {
    return parsePartitionID(cell.getRowArray(), cell.getRowOffset());
  }

  public long parseTimestamp(Cell cell) {
    return Bytes.toLong(cell.getRowArray(), cell.getRowOffset() + timestampOffset);
  }

  public short parseSequenceID(Cell cell) {
    return Bytes.toShort(cell.getRowArray(), cell.getRowOffset() + sequenceIDOffset);
  }
}
