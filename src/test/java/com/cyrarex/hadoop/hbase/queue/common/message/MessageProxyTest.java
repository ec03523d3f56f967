/*
 * Checks the row keys that MessageProxyManager returns for message versions 1 and 2. Rows must
 * sort bytewise by partition, then timestamp, then sequence ID, and must parse back to their
 * parts. Split keys must fall on partition boundaries, and the version-1 proxy must throw on a key
 * built by the latest proxy.
 */
package com.cyrarex.hadoop.hbase.queue.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyrarex.hadoop.hbase.queue.client.MessageID;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class MessageProxyTest {

  @Test
  public void rowsSortByPartitionTimestampAndSequenceInBothVersions() {
    for (int version = 1; version <= 2; version++) {
      MessageProxy proxy = MessageProxyManager.getProxy(version);
      // The rows are listed in the order they must sort. Timestamp 256 and partition 300 each need
      // more than one byte, so these rows test ordering across bytes and not just in the low byte.
      byte[][] rows = {
          proxy.makeKeyValueRow((short) 1, new MessageID(5L, (short) 2)),
          proxy.makeKeyValueRow((short) 1, new MessageID(5L, (short) 3)),
          proxy.makeKeyValueRow((short) 1, new MessageID(256L, (short) 0)),
          proxy.makeKeyValueRow((short) 300, new MessageID(0L, (short) 0))};
      for (int i = 1; i < rows.length; i++) {
        assertTrue(Bytes.compareTo(rows[i - 1], rows[i]) < 0);
      }
      assertEquals(proxy.getRowLength(), rows[0].length);
      assertEquals(300, proxy.parsePartitionID(rows[3]));
      assertEquals(256L, proxy.parseTimestamp(rows[2]));
      assertEquals(0, proxy.parseMessageID(rows[1]).compareTo(new MessageID(5L, (short) 3)));

      // With 8 partitions at 2 per region, 3 split keys are expected, at partitions 2, 4 and 6.
      // Each key must sort no later than that partition's row built from a default MessageID.
      byte[][] splitKeys = proxy.generateSplitKeys(8, 2);
      assertEquals(3, splitKeys.length);
      for (int i = 0; i < splitKeys.length; i++) {
        assertEquals(2 * (i + 1), proxy.parsePartitionID(splitKeys[i]));
        assertTrue(Bytes.compareTo(splitKeys[i], proxy.makeKeyValueRow((short) (2 * (i + 1)), new MessageID())) <= 0);
      }
    }
    // Only versions 1 and 2 have proxies, so version 3 yields null.
    assertNull(MessageProxyManager.getProxy(3));
  }

  @Test
  public void originalVersionRefusesACurrentSplitKey() {
    byte[] currentKey = MessageProxyManager.getLatestProxy().generateSplitKeys(2, 1)[0];
    try {
      MessageProxyManager.getProxy(1).parsePartitionID(currentKey);
      fail("HQueue.getPartitions reloads the queue's proxy on this exception");
    } catch (StringIndexOutOfBoundsException expected) {
    }
  }
}
