/*
 * Checks that major compaction merges a queue's store files only after HQUEUE_COMPACTION_ENABLE is
 * set to true on its descriptor. Three separate flushes leave three store files, and compacting
 * with the default setting keeps all three. Once the flag is set and the regions reopen, a
 * compaction must leave one file.
 */
package com.cyrarex.hadoop.hbase.queue.coprocessor;

import static org.junit.Assert.assertEquals;

import com.cyrarex.hadoop.hbase.queue.MiniClusterTestBase;
import com.cyrarex.hadoop.hbase.queue.client.HQueue;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;

import java.util.List;

import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class HQueueCoprocessorTest extends MiniClusterTestBase {

  private static HRegion region(String name) {
    return getUtil().getHBaseCluster().getRegions(TableName.valueOf(name)).get(0);
  }

  /**
   * Counts the store files of family "m", which is the family a queue created without a descriptor
   * gets.
   */
  private static int storeFiles(HRegion region) {
    return region.getStore(Bytes.toBytes("m")).getStorefilesCount();
  }

  @Test
  public void compactionRunsOnlyWhenEnabled() throws Exception {
    String name = newQueueName();
    admin.createQueue(name, 1, 3600);
    HQueue queue = new HQueue(conf, name);
    // Each put is flushed on its own, so every message lands in a separate store file.
    for (int i = 0; i < 3; i++) {
      queue.put((short) 0, message("t", "v" + i));
      getUtil().flush(TableName.valueOf(name));
    }
    queue.close();
    assertEquals(3, storeFiles(region(name)));
    region(name).compact(true);
    assertEquals(3, storeFiles(region(name)));

    HTableDescriptor desc = admin.describeQueue(name);
    desc.setValue(HQueueConstants.HQUEUE_COMPACTION_ENABLE, "true");
    admin.modifyQueue(name, desc);
    // the regions reopen with the new setting in the background
    for (int i = 0; i < 300; i++) {
      Thread.sleep(100);
      List<HRegion> regions = getUtil().getHBaseCluster().getRegions(TableName.valueOf(name));
      if (!regions.isEmpty()) {
        regions.get(0).compact(true);
        if (storeFiles(regions.get(0)) == 1) {
          break;
        }
      }
    }
    assertEquals(1, storeFiles(region(name)));
  }
}
