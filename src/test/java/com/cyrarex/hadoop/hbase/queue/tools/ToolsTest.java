/*
 * Runs the queue tools against a mini cluster. One test copies a queue through Driver in a
 * separate JVM, and another counts messages per topic with a MapReduce job. Others upgrade a
 * version-1 queue to version 2 in place and print the partition-to-region ratio of each queue.
 * fillQueue gives every test a queue holding o1 in partition 0 and o2 and e1 in partition 1.
 */
package com.cyrarex.hadoop.hbase.queue.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyrarex.hadoop.hbase.queue.MiniClusterTestBase;
import com.cyrarex.hadoop.hbase.queue.client.HQueue;
import com.cyrarex.hadoop.hbase.queue.client.Message;
import com.cyrarex.hadoop.hbase.queue.client.Scan;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.common.message.MessageProxyManager;
import com.cyrarex.hadoop.hbase.queue.common.util.HQueueUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.junit.Test;

public class ToolsTest extends MiniClusterTestBase {

  /**
   * Creates the queue with the given message version. It puts o1 (orders) in partition 0, o2
   * (orders, tag eu) in partition 1 and e1 (events) in partition 1.
   */
  private static String fillQueue(int partitions, String version) throws Exception {
    String name = newQueueName();
    HTableDescriptor desc = new HTableDescriptor(name);
    desc.setValue(HQueueConstants.HQUEUE_MESSAGE_VERSION, version);
    admin.createQueue(name, partitions, 3600, desc);
    HQueue queue = new HQueue(conf, name);
    queue.put((short) 0, message("orders", "o1"));
    queue.put((short) 1, message("orders", "o2", "eu"));
    queue.put((short) 1, message("events", "e1"));
    queue.close();
    return name;
  }

  /**
   * Runs a program in its own JVM with the cluster's settings in an hbase-site.xml on its
   * classpath, as a user runs it, and returns what it printed.
   */
  private static String runWithClusterSite(String mainClass, String... args) throws Exception {
    // The test configuration is written as hbase-site.xml in a fresh directory placed first on the
    // child's classpath, so the child connects to the mini cluster.
    File siteDir = Files.createTempDirectory("site").toFile();
    FileOutputStream site = new FileOutputStream(new File(siteDir, "hbase-site.xml"));
    conf.writeXml(site);
    site.close();
    List<String> command = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        siteDir.getPath() + File.pathSeparator + System.getProperty("java.class.path"), mainClass));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The merged output is read to its end before waiting, so that a full output pipe cannot stall
    // the child.
    String printed = IOUtils.toString(process.getInputStream(), "UTF-8");
    // A nonzero exit fails the test, with the child's output as the message.
    assertEquals(printed, 0, process.waitFor());
    return printed;
  }

  @Test
  public void copyQueueCopiesEveryMessageIntoItsPartition() throws Exception {
    String source = fillQueue(2, "2");
    String dest = newQueueName();
    admin.createQueue(dest, 2, 3600);
    // Both queues have two partitions, so each copied message must keep its partition, topic and
    // order.
    runWithClusterSite(Driver.class.getName(), "CopyQueue", source, dest);

    HQueue copy = new HQueue(conf, dest);
    List<Message> copied = readQueue(copy, new Scan());
    assertEquals(Arrays.asList("o1", "o2", "e1"), values(copied));
    assertEquals(0, copied.get(0).getPartitionID());
    assertEquals(1, copied.get(2).getPartitionID());
    assertEquals("events", Bytes.toString(copied.get(2).getTopic()));
    copy.close();
  }

  @Test
  public void queueCounterCountsTotalAndPerTopic() throws Exception {
    String name = fillQueue(2, "2");
    Job job = QueueCounter.createSubmittableJob(conf, new String[] {name});
    // The job must finish successfully, with 3 messages in total, 2 for orders and 1 for events.
    assertTrue(job.waitForCompletion(false));
    assertEquals(3, job.getCounters().findCounter("Queue Global", "Total Messages").getValue());
    assertEquals(2, job.getCounters().findCounter("Queue Topics", "orders").getValue());
    assertEquals(1, job.getCounters().findCounter("Queue Topics", "events").getValue());
  }

  @Test
  public void upgradeQueueRewritesVersionOneAsVersionTwo() throws Exception {
    String name = fillQueue(2, "1");
    getUtil().flush(TableName.valueOf(name));
    UpgradeQueue.doMain(conf, new String[] {name, "/tmp/upgrade-" + name});

    // Clears the proxy cached for this queue name, so the new HQueue reads version 2 from the
    // znode.
    MessageProxyManager.clearCache(name);
    assertEquals(2, HQueueUtil.getQueueZNodeInfo(conf, name).getInt("message_version"));
    HQueue upgraded = new HQueue(conf, name);
    List<Message> messages = readQueue(upgraded, new Scan());
    assertEquals(Arrays.asList("o1", "o2", "e1"), values(messages));
    assertEquals("events", Bytes.toString(messages.get(2).getTopic()));
    assertEquals(Collections.singleton("eu"), tagsOf(messages.get(1)));
    // A put after the upgrade sits beside the rewritten rows, and all four messages read back.
    upgraded.put((short) 0, message("orders", "o3"));
    assertEquals(4, readQueue(upgraded, new Scan()).size());
    upgraded.close();

    try {
      // Upgrading a queue that does not exist must throw IOException.
      UpgradeQueue.doMain(conf, new String[] {"missing" + name, "/tmp/upgrade-missing" + name});
      fail("the upgrade of a missing queue reported success");
    } catch (IOException expected) {
    }
  }

  @Test
  public void checkPartitionPrintsQueuesByRatio() throws Exception {
    String name = fillQueue(2, "2");
    String printed = runWithClusterSite(CheckPartition.class.getName());
    // Two partitions on two regions give a ratio of 1, and the queue's line shows both counts.
    assertTrue(printed, printed.contains("===========> partitionNum/regionNum :1"));
    assertTrue(printed, printed.contains("queue(" + name + ") region_num(2) partition_num(2)"));
  }
}
