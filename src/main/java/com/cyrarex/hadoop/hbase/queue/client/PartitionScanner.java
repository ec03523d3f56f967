/*
 * Turns a client Scan into an HBase scan over one partition's rows of the queue table, then turns
 * each returned cell into a Message. Row bounds come from the queue's MessageProxy, so start and
 * stop IDs become byte keys that sort by partition, then timestamp, then sequence. next buffers
 * the cells of one Result and hands them out one per call. close releases the scanner and then the
 * table.
 */
package com.cyrarex.hadoop.hbase.queue.client;

import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.common.message.MessageProxy;
import com.cyrarex.hadoop.hbase.queue.common.message.MessageProxyManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.Tag;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Reads the messages of one partition, in ID order, from the scan's start ID (inclusive) to its
 * stop ID (exclusive), limited to its topics when it names any.
 */
public class PartitionScanner {
  private final short partitionID;
  private final MessageProxy messageProxy;
  private final Table table;
  private final ResultScanner scanner;
  /**
   * Cells of the last Result not yet returned. A row can carry several topic columns and versions,
   * and each cell becomes its own message.
   */
  private final LinkedList<Cell> pendingCells = new LinkedList<Cell>();

  public PartitionScanner(Configuration conf, byte[] queueName, short partitionID, Scan scan,
                          Connection connection) throws IOException {
    this.partitionID = partitionID;
    this.messageProxy = MessageProxyManager.getQueueMessageProxy(conf, Bytes.toString(queueName));
    org.apache.hadoop.hbase.client.Scan hbaseScan = new org.apache.hadoop.hbase.client.Scan();
    // HBase treats the start row as inclusive and the stop row as exclusive, which matches the
    // Scan's start and stop IDs.
    hbaseScan.setStartRow(messageProxy.makeKeyValueRow(partitionID, scan.getStartMessageID()));
    hbaseScan.setStopRow(messageProxy.makeKeyValueRow(partitionID, scan.getStopMessageID()));
    hbaseScan.setCaching(HQueueConstants.DEFAULT_SCAN_CACHING);
    hbaseScan.setMaxVersions(HQueueConstants.DEFAULT_SCAN_MAX_VERSION);
    // No topics means every column of the family. Otherwise only the named topic qualifiers are
    // read.
    if (scan.getTopics() == null || scan.getTopics().isEmpty()) {
      hbaseScan.addFamily(messageProxy.getFamily());
    } else {
      for (String topic : scan.getTopics()) {
        hbaseScan.addColumn(messageProxy.getFamily(), Bytes.toBytes(topic));
      }
    }
    this.table = connection.getTable(TableName.valueOf(queueName));
    this.scanner = table.getScanner(hbaseScan);
  }

  /**
   * The next message, or null at the end of the range.
   */
  public Message next() throws IOException {
    // Keeps fetching until a Result yields cells; a null Result means the range is exhausted.
    while (pendingCells.isEmpty()) {
      Result result = scanner.next();
      if (result == null) {
        return null;
      }
      pendingCells.addAll(result.listCells());
    }
    Cell cell = pendingCells.removeFirst();
    // The ID is parsed from the row key, at the proxy's offsets, not from the cell's own
    // timestamp.
    MessageID id = new MessageID(messageProxy.parseTimestamp(cell), messageProxy.parseSequenceID(cell));
    Set<String> tags = new HashSet<String>();
    Iterator<Tag> tagIterator = CellUtil.tagsIterator(cell.getTagsArray(), cell.getTagsOffset(), cell.getTagsLength());
    while (tagIterator.hasNext()) {
      tags.add(Bytes.toString(tagIterator.next().getValue()));
    }
    // The qualifier becomes the topic. A cell without tags gives an empty set, for which
    // Message.getTags returns null.
    return new Message(partitionID, id, CellUtil.cloneQualifier(cell), CellUtil.cloneValue(cell), tags);
  }

  public void close() {
    scanner.close();
    try {
      table.close();
    } catch (IOException ex) {
      // the table handle holds no resource of its own beyond the shared connection
    }
  }
}
