/*
 * Exercises HQueueAdmin against a mini cluster. The tests cover creating queues with defaults and
 * from a descriptor whose HQueue keys become family, table and coprocessor settings, then listing,
 * modifying, disabling and enabling them. They also check that truncation keeps the partition
 * count, that deletion removes the queue's ZooKeeper info, and that subscribers are registered per
 * partition. A final test checks scans paged from the last message read, filtered by partition and
 * bounded by a stop time.
 */
package com.cyrarex.hadoop.hbase.queue.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyrarex.hadoop.hbase.queue.MiniClusterTestBase;
import com.cyrarex.hadoop.hbase.queue.client.HQueue;
import com.cyrarex.hadoop.hbase.queue.client.Message;
import com.cyrarex.hadoop.hbase.queue.client.Scan;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.common.util.HQueueUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.coprocessor.MultiRowMutationEndpoint;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.junit.Test;

public class HQueueAdminTest extends MiniClusterTestBase {

  @Test
  public void createFromDescriptorListDescribeAndModify() throws Exception {
    String plain = newQueueName();
    admin.createQueue(plain, 2, 3600);
    assertTrue(admin.queueExists(plain));
    // A queue created without a descriptor records message version 2 in its znode info and gets a
    // family named "m".
    assertEquals(2, HQueueUtil.getQueueZNodeInfo(conf, plain).getInt("message_version"));
    assertEquals("m", admin.describeQueue(plain).getColumnFamilies()[0].getNameAsString());

    String name = newQueueName();
    HTableDescriptor desc = new HTableDescriptor(name);
    // Each key must turn into a setting checked after creation: version 1, gz compression, a
    // 1,048,576-byte memstore flush size, 50 blocking store files on the family, and an extra
    // coprocessor. The family is named "message" here.
    desc.setValue(HQueueConstants.HQUEUE_MESSAGE_VERSION, "1");
    desc.setValue(HQueueConstants.HQUEUE_SUBSCRIPTION_ENABLE, "true");
    desc.setValue(HQueueConstants.HQUEUE_COMPRESSION_CONF_KEY, "gz");
    desc.setValue(HQueueConstants.HQUEUE_MEMSTORE_FLUSH_SIZE_CONF_KEY, "1048576");
    desc.setValue(HQueueConstants.HQUEUE_COMPACTION_BLOCKING_STORE_FILES_CONF_KEY, "50");
    desc.setValue(HQueueConstants.HQUEUE_TEST_COPROCESSOR_CONF_KEY, MultiRowMutationEndpoint.class.getName());
    admin.createQueue(name, 4, 3600, desc);

    HTableDescriptor created = admin.describeQueue(name);
    HColumnDescriptor family = created.getColumnFamilies()[0];
    assertEquals("message", family.getNameAsString());
    assertEquals(Compression.Algorithm.GZ, family.getCompressionType());
    assertEquals("50", family.getValue("hbase.hstore.blockingStoreFiles"));
    assertEquals(1048576, created.getMemStoreFlushSize());
    assertTrue(created.hasCoprocessor(MultiRowMutationEndpoint.class.getName()));
    // The subscription flag is carried inside the coprocessor$1 entry's value.
    assertTrue(created.getValue("coprocessor$1").contains("hqueue.subscription.enabled=true"));
    assertEquals(1, HQueueUtil.getQueueZNodeInfo(conf, name).getInt("message_version"));

    HQueue queue = new HQueue(conf, name);
    // Partition 3 is the last of the four, so a put there must succeed and read back.
    queue.put((short) 3, message("t", "v1"));
    assertEquals(Arrays.asList("v1"), values(readQueue(queue, new Scan())));
    queue.close();

    List<String> listed = Arrays.asList(names(admin.listQueues()));
    assertTrue(listed.contains(name) && listed.contains(plain));

    // An arbitrary table value and a new max-versions count check that modifyQueue and
    // modifyColumn each reach the table.
    created.setValue("owner", "tests");
    admin.modifyQueue(name, created);
    family.setMaxVersions(2);
    admin.modifyColumn(name, family);
    assertNotNull(admin.getAlterStatus(name));
    HTableDescriptor modified = admin.describeQueue(name);
    assertEquals("tests", modified.getValue("owner"));
    assertEquals(2, modified.getColumnFamilies()[0].getMaxVersions());

    admin.disableQueue(name);
    assertTrue(admin.isQueueDisabled(name));
    assertFalse(admin.isQueueEnabled(name));
    admin.enableQueue(name);
    assertTrue(admin.isQueueEnabled(name));
  }

  private static String[] names(HTableDescriptor[] descriptors) {
    String[] names = new String[descriptors.length];
    for (int i = 0; i < descriptors.length; i++) {
      names[i] = descriptors[i].getNameAsString();
    }
    return names;
  }

  @Test
  public void truncateKeepsBoundariesAndDeleteRemovesZooKeeperNodes() throws Exception {
    String name = newQueueName();
    admin.createQueue(name, 3, 3600);
    HQueue queue = new HQueue(conf, name);
    queue.put((short) 2, message("t", "gone"));
    queue.close();

    // Truncation must keep three partitions and leave the queue empty but still writable.
    admin.truncateQueue(name);
    HQueue truncated = new HQueue(conf, name);
    assertEquals(3, truncated.getPartitionCount());
    assertTrue(readQueue(truncated, new Scan()).isEmpty());
    truncated.put((short) 1, message("t", "new"));
    assertEquals(Arrays.asList("new"), values(readQueue(truncated, new Scan())));
    truncated.close();

    admin.disableQueue(name);
    admin.deleteQueue(name);
    assertFalse(admin.queueExists(name));
    // After deletion, the queue's znode info is gone.
    assertEquals(null, HQueueUtil.getQueueZNodeInfo(conf, name));
  }

  @Test
  public void subscribersAddedListedDescribedAndRemoved() throws Exception {
    String name = newQueueName();
    admin.createQueue(name, 3, 3600);
    // Adding a subscriber creates one inactive entry per partition, listed in partition order.
    admin.addSubscriber(name, "reporting");

    Map<String, List<SubscriberDescriptor>> subscribers = admin.listSubscribers(name);
    List<SubscriberDescriptor> reporting = subscribers.get("reporting");
    assertEquals(3, reporting.size());
    for (short i = 0; i < 3; i++) {
      assertEquals(i, reporting.get(i).getPartitionID());
      assertFalse(reporting.get(i).isActive());
    }
    // Partitions requested as "2,0" come back ordered by partition ID, and a new entry has an
    // empty checkpoint string.
    List<SubscriberDescriptor> described = admin.describeSubscriber(name, "reporting", "2,0");
    assertEquals(2, described.size());
    assertEquals(0, described.get(0).getPartitionID());
    assertEquals("", described.get(0).getCheckpoint());
    assertFalse(described.get(1).isActive());

    admin.removeSubscriber(name, "reporting");
    assertTrue(admin.listSubscribers(name).isEmpty());
    assertTrue(admin.describeSubscriber(name, "reporting").isEmpty());
  }

  @Test
  public void scanPagesResumeAfterTheLastMessage() throws Exception {
    String name = newQueueName();
    admin.createQueue(name, 2, 3600);
    HQueue queue = new HQueue(conf, name);
    // Even-numbered messages go to partition 0 and odd ones to partition 1. The 2 ms pause gives
    // each put a later timestamp, so a full scan returns m0 to m4 in put order.
    for (int i = 0; i < 5; i++) {
      queue.put((short) (i % 2), message("t", "m" + i));
      Thread.sleep(2);
    }
    queue.close();

    Map<String, Long> page = new HashMap<String, Long>();
    page.put("limit", 2L);
    List<Message> first = admin.scan(name, page);
    assertEquals(Arrays.asList("m0", "m1"), values(first));

    Message last = first.get(1);
    // The next page starts at the last message's timestamp, sequence and partition, and begins
    // with m2, so that start position is excluded.
    page.put("startTime", last.getID().getTimestamp());
    page.put("startSequenceID", (long) last.getID().getSequeceID());
    page.put("startPartitionID", (long) last.getPartitionID());
    page.put("limit", 10L);
    assertEquals(Arrays.asList("m2", "m3", "m4"), values(admin.scan(name, page)));

    Map<String, Long> onePartition = new HashMap<String, Long>();
    // partitionID limits the scan to partition 1, which yields m1 and m3.
    onePartition.put("partitionID", 1L);
    assertEquals(Arrays.asList("m1", "m3"), values(admin.scan(name, onePartition)));
    List<Message> all = admin.scan(name, null);
    // The stop time is m3's timestamp, so m3 is excluded and only m1 is left.
    onePartition.put("stopTime", all.get(3).getID().getTimestamp());
    assertEquals(Arrays.asList("m1"), values(admin.scan(name, onePartition)));
  }
}
