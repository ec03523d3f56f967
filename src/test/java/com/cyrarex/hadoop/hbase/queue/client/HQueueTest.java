/*
 * Integration tests of the queue client against the shared mini cluster, each on a freshly named
 * queue: order and ID ranges of scans across and within partitions, topic and partition selection,
 * automatic partition choice for single messages and batches, latest-message lookups with time
 * bounds, partition discovery including namespaced queues, and error reporting plus buffered
 * writes with a failing region observer.
 */
package com.cyrarex.hadoop.hbase.queue.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyrarex.hadoop.hbase.queue.MiniClusterTestBase;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hadoop.hbase.regionserver.OperationStatus;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class HQueueTest extends MiniClusterTestBase {

  /**
   * Fails every Put whose value is "fail", before HQueueCoprocessor stamps it.
   */
  public static class FailingMessageObserver extends BaseRegionObserver {
    @Override
    public void preBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c,
                               MiniBatchOperationInProgress<Mutation> miniBatchOp) {
      // Runs on each batch; a status set here fails only that operation and leaves the rest of the
      // batch alone.
      for (int i = 0; i < miniBatchOp.size(); i++) {
        Put put = (Put) miniBatchOp.getOperation(i);
        // Looks only at the value of the first cell of the first family of each operation, and
        // every operation is cast to Put.
        if (Bytes.toString(put.getFamilyCellMap().firstEntry().getValue().get(0).getValue()).equals("fail")) {
          miniBatchOp.setOperationStatus(i, new OperationStatus(HConstants.OperationStatusCode.FAILURE, "refused"));
        }
      }
    }
  }

  @Test
  public void messagesComeBackInIdOrderWithTopicsAndTags() throws Exception {
    String name = newQueueName();
    admin.createQueue(name, 4, 86400);
    HQueue queue = new HQueue(conf, name);
    // Puts to partitions 0, 3, 0, 1 still read back as a, b, c, d, as the queue scan returns
    // messages in ID order and IDs rise with each put.
    queue.put((short) 0, message("t1", "a", "red"));
    queue.put((short) 3, message("t2", "b"));
    queue.put((short) 0, message("t1", "c", "red", "blue"));
    queue.put((short) 1, message("t2", "d"));

    List<Message> all = readQueue(queue, new Scan());
    assertEquals(Arrays.asList("a", "b", "c", "d"), values(all));
    assertEquals(0, all.get(0).getPartitionID());
    assertEquals(3, all.get(1).getPartitionID());
    assertEquals("t2", Bytes.toString(all.get(1).getTopic()));
    assertEquals(new HashSet<String>(Arrays.asList("red")), tagsOf(all.get(0)));
    assertEquals(new HashSet<String>(Arrays.asList("red", "blue")), tagsOf(all.get(2)));
    // A message put without tags reads back with null tags, not an empty set.
    assertNull(all.get(1).getTags());
    for (int i = 1; i < all.size(); i++) {
      assertTrue(all.get(i - 1).getID().compareTo(all.get(i).getID()) < 0);
    }

    // the stop ID is exclusive, the start ID inclusive
    assertEquals(Arrays.asList("a", "b"), values(readQueue(queue, new Scan(new MessageID(0L), all.get(2).getID()))));
    // Partition 0 holds a and c; starting at c's ID and stopping at d's leaves only c.
    assertEquals(Arrays.asList("c"), values(readPartition(queue, (short) 0, new Scan(all.get(2).getID(), all.get(3).getID()))));
    Scan topicScan = new Scan();
    topicScan.addTopic("t2");
    // Only b and d were put with topic t2.
    assertEquals(Arrays.asList("b", "d"), values(readQueue(queue, topicScan)));

    Map<Short, Scan> chosen = new HashMap<Short, Scan>();
    chosen.put((short) 1, new Scan());
    chosen.put((short) 3, new Scan());
    CombinedPartitionScanner combined = queue.getCombinedPartitionScanner(chosen);
    // next(5) asks for up to five messages; partitions 1 and 3 hold only d and b, which come back
    // in ID order, b first.
    assertEquals(Arrays.asList("b", "d"), values(Arrays.asList(combined.next(5))));
    combined.close();

    @SuppressWarnings("deprecation")
    MessageScanner deprecated = queue.getScanner((short) 0, new Scan());
    // The deprecated per-partition scanner also starts at partition 0's first message.
    assertEquals("a", Bytes.toString(deprecated.next().getValue()));
    deprecated.close();
    queue.close();
  }

  @Test
  public void batchGoesToOneRandomPartitionWithIncreasingIds() throws Exception {
    String name = newQueueName();
    admin.createQueue(name, 4, 86400);
    HQueue queue = new HQueue(conf, name);
    Message single = message("t", "single");
    queue.put(single);
    // With 4 partitions the chosen ID lies between 0 and 3.
    assertTrue(single.getPartitionID() >= 0 && single.getPartitionID() < 4);
    assertEquals(Arrays.asList("single"), values(readPartition(queue, single.getPartitionID(), new Scan())));

    List<Message> batch = Arrays.asList(message("t", "1"), message("t", "2"), message("t", "3"), message("t", "4"));
    queue.put(batch);
    // The whole batch lands on one partition, read from the first message after put set it.
    short partitionID = batch.get(0).getPartitionID();
    for (Message message : batch) {
      assertEquals(partitionID, message.getPartitionID());
    }
    List<Message> read = readQueue(queue, new Scan());
    // One single message plus four batch messages.
    assertEquals(5, read.size());
    for (int i = 1; i < read.size(); i++) {
      assertTrue(read.get(i - 1).getID().compareTo(read.get(i).getID()) < 0);
    }
    queue.close();
  }

  @Test
  public void latestMessages() throws Exception {
    String name = newQueueName();
    admin.createQueue(name, 3, 86400);
    HQueue queue = new HQueue(conf, name);
    // An empty queue has no last message.
    assertNull(queue.getLastMessage());
    queue.put((short) 2, message("t", "first"));
    // The sleeps give each put a later timestamp, so the time bounds below can tell the three
    // messages apart.
    Thread.sleep(5);
    queue.put((short) 0, message("t", "second"));
    Thread.sleep(5);
    queue.put((short) 2, message("t", "third"));

    Message last = queue.getLastMessage();
    assertEquals("third", Bytes.toString(last.getValue()));
    assertEquals(2, last.getPartitionID());
    Map<Short, Message> lastOfEach = queue.getAllPartitionLastMessages();
    assertEquals("second", Bytes.toString(lastOfEach.get((short) 0).getValue()));
    // Partition 1 never received a message.
    assertNull(lastOfEach.get((short) 1));
    MessageID thirdID = last.getID();
    // The bound ends one millisecond before third, with the largest sequence so any message at
    // that millisecond counts; on partition 2 only first is earlier.
    Message beforeThird = queue.getPartitionLastMessage((short) 2, thirdID.getTimestamp() - 1, Short.MAX_VALUE);
    assertEquals("first", Bytes.toString(beforeThird.getValue()));
    // Across all partitions the latest message before third is second, on partition 0.
    assertEquals("second", Bytes.toString(queue.getLastMessage(thirdID.getTimestamp() - 1, Short.MAX_VALUE).getValue()));
    queue.close();
  }

  @Test
  public void partitionsFromRegionsZooKeeperAndNamespace() throws Exception {
    String name = newQueueName();
    admin.createQueue(name, 4, 86400);
    HQueue queue = new HQueue(conf, name);
    // Four partitions are numbered 0 to 3.
    assertEquals(new HashSet<Short>(Arrays.asList((short) 0, (short) 1, (short) 2, (short) 3)), queue.getPartitions().keySet());
    queue.close();

    String single = newQueueName();
    admin.createQueue(single, 1, 86400);
    HQueue singleQueue = new HQueue(conf, single);
    assertEquals(1, singleQueue.getPartitionCount());
    singleQueue.close();

    HBaseAdmin hbaseAdmin = new HBaseAdmin(conf);
    hbaseAdmin.createNamespace(NamespaceDescriptor.create("tenant").build());
    hbaseAdmin.close();
    String bare = newQueueName();
    admin.createQueue("tenant:" + bare, 2, 86400);
    // Opened by its bare name, the queue is found in the tenant namespace and reports its
    // qualified name.
    HQueue namespaced = new HQueue(conf, bare);
    assertEquals("tenant:" + bare, namespaced.getQueueName());
    namespaced.put((short) 1, message("t", "x"));
    assertEquals(Arrays.asList("x"), values(readQueue(namespaced, new Scan())));
    namespaced.close();
  }

  @Test
  public void refusalsFailuresAndAutoFlush() throws Exception {
    String name = newQueueName();
    HTableDescriptor desc = new HTableDescriptor(name);
    // Installs FailingMessageObserver on this queue's table through the descriptor.
    desc.setValue(HQueueConstants.HQUEUE_TEST_COPROCESSOR_CONF_KEY, FailingMessageObserver.class.getName());
    admin.createQueue(name, 2, 86400, desc);
    HQueue queue = new HQueue(conf, name);
    try {
      // The queue has partitions 0 and 1, so 2 is refused with an IOException.
      queue.put((short) 2, message("t", "nowhere"));
      fail("an unknown partition must be refused");
    } catch (IOException expected) {
    }

    Message refused = message("t", "fail");
    try {
      // The batch fails only in part: ok is stored, and the exception lists exactly one message,
      // the very instance that was refused.
      queue.put(Arrays.asList(message("t", "ok"), refused));
      fail("a failed message must be reported");
    } catch (HQueueRetriesExhaustedWithDetailsException ex) {
      assertEquals(1, ex.getErrorMsgLst().size());
      assertTrue(ex.getErrorMsgLst().get(0) == refused);
    }
    assertEquals(Arrays.asList("ok"), values(readQueue(queue, new Scan())));
    queue.close();

    Configuration buffered = new Configuration(conf);
    // Without autoflush the put stays in the client's buffer until close, as the two reads below
    // show: late is missing before close and present after.
    buffered.set("hbase.queue.client.write.autoflush", "false");
    HQueue bufferedQueue = new HQueue(buffered, name);
    bufferedQueue.put((short) 0, message("t", "late"));
    // A separate client reads, so what it sees depends only on what reached the cluster.
    HQueue reader = new HQueue(conf, name);
    assertEquals(Arrays.asList("ok"), values(readQueue(reader, new Scan())));
    bufferedQueue.close();
    assertEquals(Arrays.asList("ok", "late"), values(readQueue(reader, new Scan())));
    reader.close();
  }
}
