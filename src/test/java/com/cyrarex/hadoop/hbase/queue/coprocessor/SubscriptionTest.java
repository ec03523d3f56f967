/*
 * Runs subscribers against a mini cluster with queues whose subscription flag is on. The tests
 * check topic and tag filters, per-partition and default start IDs, and checkpoints read back
 * through the admin. They also check the partition states served by the monitor's Thrift service
 * and resuming from a checkpoint after a stop. Further cases cover retrying a subscriber that was
 * first unreachable, aborting when the subscriber port is taken, and delivery continuing while
 * checkpoint writes are refused. Shared helpers create the queue, start subscribers, poll
 * conditions and query the monitor.
 */
package com.cyrarex.hadoop.hbase.queue.coprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrarex.hadoop.hbase.queue.MiniClusterTestBase;
import com.cyrarex.hadoop.hbase.queue.client.HQueue;
import com.cyrarex.hadoop.hbase.queue.client.Message;
import com.cyrarex.hadoop.hbase.queue.client.MessageID;
import com.cyrarex.hadoop.hbase.queue.client.Scan;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.HQueueSubscriber;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.ResultCodes;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.Subscription;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.listener.MessageListener;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.listener.impl.BlackHoleMessageListener;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.thrift.BaseHQueueSubscriberServiceHandler;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.common.util.ConfigurationUtil;
import com.cyrarex.hadoop.hbase.queue.common.util.HQueueUtil;
import com.cyrarex.hadoop.hbase.queue.thrift.generated.HQueueMonitorService;
import com.cyrarex.hadoop.hbase.queue.thrift.generated.HQueueSubscriberService;
import com.cyrarex.hadoop.hbase.queue.thrift.generated.TPartitionState;
import com.cyrarex.hadoop.hbase.queue.tools.SubscriberDescriptor;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.junit.Test;

public class SubscriptionTest extends MiniClusterTestBase {

  /**
   * A listener that records every pushed batch and always reports success. The list is
   * synchronized because delivery threads add to it while the test thread reads it.
   */
  private static class Collector implements MessageListener {
    final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());

    @Override
    public boolean process(List<Message> messages) {
      received.addAll(messages);
      return true;
    }

    /**
     * Returns the recorded values of one partition in arrival order, or of every partition when
     * partitionID is negative. The loop holds the list's lock because iterating a synchronized
     * list is not locked for the caller.
     */
    List<String> values(int partitionID) {
      List<Message> ofPartition = new ArrayList<Message>();
      synchronized (received) {
        for (Message message : received) {
          if (partitionID < 0 || message.getPartitionID() == partitionID) {
            ofPartition.add(message);
          }
        }
      }
      return MiniClusterTestBase.values(ofPartition);
    }
  }

  /**
   * Creates a two-partition queue with subscription enabled, then lowers the worker checkpoint
   * interval to 300 through a modify. It waits until getAlterStatus reports no regions left to
   * update, so the workers run with that interval.
   */
  private static String subscribedQueue() throws Exception {
    String name = newQueueName();
    HTableDescriptor desc = new HTableDescriptor(name);
    desc.setValue(HQueueConstants.HQUEUE_SUBSCRIPTION_ENABLE, "true");
    admin.createQueue(name, 2, 3600, desc);
    HTableDescriptor created = admin.describeQueue(name);
    created.setValue(HQueueConstants.SUBSCRIPTION_WORKER_CHECKPOINT_INTERVAL_KEY, "300");
    admin.modifyQueue(name, created);
    waitFor(() -> admin.getAlterStatus(name).getFirst() == 0);
    return name;
  }

  /**
   * The subscriber is started before it is returned, so callers put messages only after it is
   * running.
   */
  private static HQueueSubscriber subscribe(HQueue queue, String name, Subscription subscription,
                                            MessageListener... listeners) throws Exception {
    HQueueSubscriber subscriber = queue.createSubscriber(name, subscription, Arrays.asList(listeners));
    subscriber.start();
    return subscriber;
  }

  /**
   * Polls every 100 ms, up to 300 times, then checks once more so that a condition met on the last
   * try still passes. An exception thrown by the condition ends the wait at once.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 300 && !condition.call(); i++) {
      Thread.sleep(100);
    }
    assertTrue("condition not met in 30 s", condition.call());
  }

  /**
   * Takes the first region server listed under the monitor znode and splits its stored data into
   * host and port. It then asks that server's Thrift monitor, over framed compact transport, for
   * one subscriber's per-partition states. The transport is closed even when the call throws.
   */
  private static List<TPartitionState> monitorStates(String queueName, String subscriberName) throws Exception {
    ZooKeeperWatcher zkw = HQueueUtil.generateZooKeeperWatcher(conf);
    String monitorZNode = ZKUtil.joinZNode(HQueueConstants.DEFAULT_HQUEUE_ZOOKEEPER_ROOT_ZNODE,
        HQueueConstants.DEFAULT_HQUEUE_ZOOKEEPER_MONITOR_ZNODE);
    String regionServer = ZKUtil.listChildrenNoWatch(zkw, monitorZNode).get(0);
    String[] address = Bytes.toString(ZKUtil.getData(zkw, ZKUtil.joinZNode(monitorZNode, regionServer))).split(":");
    zkw.close();
    TTransport transport = new TFramedTransport(new TSocket(address[0], Integer.parseInt(address[1])));
    transport.open();
    try {
      return new HQueueMonitorService.Client(new TCompactProtocol(transport)).getPartitionStates(queueName, subscriberName);
    } finally {
      transport.close();
    }
  }

  @Test
  public void subscriberReceivesItsTopicsCheckpointsAndResumes() throws Exception {
    final String name = subscribedQueue();
    HQueue queue = new HQueue(conf, name);
    final Collector collector = new Collector();
    // Creates the directory that dumpLatencyStatistics writes into, because the dump is read back
    // from there below.
    new File("/home/hadoop/subscription_benchmark/subscriber_latency_statistics").mkdirs();
    BlackHoleMessageListener blackHole = new BlackHoleMessageListener("subscription-test");
    HQueueSubscriber subscriber = subscribe(queue, "s1", new Subscription(Collections.singleton("t1")), collector, blackHole);

    queue.put((short) 0, message("t1", "a"));
    queue.put((short) 1, message("t2", "b"));
    queue.put((short) 1, message("t1", "c"));
    queue.put((short) 0, message("t1", "d"));
    // Of the four puts, only a, c and d carry topic t1, so three deliveries are awaited. Within
    // each partition, they arrive in put order.
    waitFor(() -> collector.received.size() >= 3);
    assertEquals(Arrays.asList("a", "d"), collector.values(0));
    assertEquals(Arrays.asList("c"), collector.values(1));

    final MessageID lastOfPartition0 = readPartition(queue, (short) 0, new Scan()).get(1).getID();
    // The expected checkpoint is the last partition-0 message's timestamp, a colon, then its
    // sequence ID plus one. Partition 0 holds a and d, so index 1 is d. For example, a timestamp
    // of 1000 with sequence 4 gives "1000:5".
    final String checkpoint = lastOfPartition0.getTimestamp() + ":" + (lastOfPartition0.getSequeceID() + 1);
    waitFor(() -> checkpoint.equals(admin.describeSubscriber(name, "s1", "0").get(0).getCheckpoint()));
    SubscriberDescriptor described = admin.describeSubscriber(name, "s1", "0").get(0);
    assertTrue(described.isActive());
    assertEquals(subscriber.getSubscriberAddress(), described.getAddress());
    assertEquals(Collections.singleton("t1"), described.getTopics());

    // Both partitions report a state. Partition 0's processed ID must equal d's own ID, which is
    // one sequence below the checkpoint.
    List<TPartitionState> states = monitorStates(name, "s1");
    assertEquals(2, states.size());
    for (TPartitionState state : states) {
      if (state.getPartitionID() == 0) {
        assertEquals(lastOfPartition0.getTimestamp(), state.getProcessedMessageID().getTimestamp());
        assertEquals(lastOfPartition0.getSequeceID(), state.getProcessedMessageID().getSequenceID());
      }
    }

    blackHole.dumpLatencyStatistics("subscription-test");
    List<String> dumped = Files.readAllLines(
        new File("/home/hadoop/subscription_benchmark/subscriber_latency_statistics/subscription-test").toPath());
    // The first dumped line counts the three t1 messages that the latency listener saw.
    assertEquals("Total Messages: 3", dumped.get(0));
    // a backlog of three 10-day-old messages sums to more latency than an int holds
    BlackHoleMessageListener backlog = new BlackHoleMessageListener("backlog-test");
    MessageID tenDaysAgo = new MessageID(System.currentTimeMillis() - 10L * 24 * 3600 * 1000, (short) 0);
    Message old = new Message((short) 0, tenDaysAgo, Bytes.toBytes("t1"), Bytes.toBytes("old"));
    backlog.process(Arrays.asList(old, old, old));
    backlog.dumpLatencyStatistics("backlog-test");
    String totalLatency = Files.readAllLines(
        new File("/home/hadoop/subscription_benchmark/subscriber_latency_statistics/backlog-test").toPath()).get(1);
    // Ten days is 864,000,000 ms, so three of them total at least 2,592,000,000. That is above
    // Integer.MAX_VALUE (2,147,483,647), and the dumped total must still parse as a long of at
    // least that sum.
    assertTrue(totalLatency, Long.parseLong(totalLatency.substring("Total Latency: ".length())) >= 3 * 864000000L);

    subscriber.stop("test done");
    // The monitor lists no states once the stopped subscriber's workers are gone. So e is put
    // after delivery has halted and can only reach the new subscriber through the stored
    // checkpoint.
    waitFor(() -> monitorStates(name, "s1").isEmpty());
    queue.put((short) 0, message("t1", "e"));
    final Collector resumed = new Collector();
    HQueueSubscriber again = subscribe(queue, "s1", new Subscription(Collections.singleton("t1")), resumed);
    waitFor(() -> resumed.received.size() >= 1);
    // The extra second gives any redelivery of a, c or d time to arrive, so the check that only e
    // came would catch it.
    Thread.sleep(1000);
    assertEquals(Arrays.asList("e"), resumed.values(-1));
    again.stop("test done");
    queue.close();
  }

  @Test
  public void tagsAndStartMessageIDsLimitWhatIsPushed() throws Exception {
    String name = subscribedQueue();
    HQueue queue = new HQueue(conf, name);
    // x0 and x4 go to partition 0, and x1 to x3 go to partition 1. x0 and x1 are tagged red, x2
    // blue, x3 red and blue, and x4 has no tag.
    queue.put((short) 0, message("t", "x0", "red"));
    queue.put((short) 1, message("t", "x1", "red"));
    queue.put((short) 1, message("t", "x2", "blue"));
    queue.put((short) 1, message("t", "x3", "red", "blue"));
    queue.put((short) 0, message("t", "x4"));
    // the workers read these messages from store files
    getUtil().flush(TableName.valueOf(name));
    List<Message> all = readQueue(queue, new Scan());

    Collector red = new Collector();
    // No topics and only the tag red: x0, x1 and x3 must arrive, so a message with red among other
    // tags still matches.
    Subscription redOnly = new Subscription(Collections.<String>emptySet(), new HashSet<String>(Arrays.asList("red")));
    HQueueSubscriber redSubscriber = subscribe(queue, "red", redOnly, red);
    Collector fromX2 = new Collector();
    Subscription partitionOne = new Subscription();
    // Only partition 1, starting at x2's own ID: x1 is skipped, while x2 and x3 arrive, so the
    // start ID is inclusive.
    partitionOne.addPartition((short) 1, all.get(2).getID());
    HQueueSubscriber partitionSubscriber = subscribe(queue, "partition", partitionOne, fromX2);
    Collector fromX3 = new Collector();
    // No topics, with x3's ID as the start for every partition: x3 arrives from partition 1 and
    // the later x4 from partition 0, while x0 is skipped.
    HQueueSubscriber defaultSubscriber = subscribe(queue, "default", new Subscription(null, all.get(3).getID()), fromX3);

    waitFor(() -> red.received.size() >= 3 && fromX2.received.size() >= 2 && fromX3.received.size() >= 2);
    // The extra second lets any message outside these filters arrive, so the equality checks below
    // would catch it.
    Thread.sleep(1000);
    assertEquals(new HashSet<String>(Arrays.asList("x0", "x1", "x3")), new HashSet<String>(red.values(-1)));
    assertEquals(Arrays.asList("x1", "x3"), red.values(1));
    assertEquals(Arrays.asList("x2", "x3"), fromX2.values(-1));
    assertEquals(new HashSet<String>(Arrays.asList("x3", "x4")), new HashSet<String>(fromX3.values(-1)));
    // The second message from partition 1 is x3, and both of its tags must survive delivery.
    assertEquals(new HashSet<String>(Arrays.asList("red", "blue")), tagsOf(fromX2.received.get(1)));
    redSubscriber.stop("test done");
    partitionSubscriber.stop("test done");
    defaultSubscriber.stop("test done");
    queue.close();
  }

  @Test
  public void unreachableSubscriberStopsItsWorkerAndTheCoprocessorRetries() throws Exception {
    String name = subscribedQueue();
    HQueue queue = new HQueue(conf, name);
    queue.put((short) 0, message("t", "g1"));
    queue.close();
    // Binds an ephemeral port and frees it again, so nothing is listening there when the workers
    // first try the ghost subscriber.
    ServerSocket probe = new ServerSocket(0);
    int port = probe.getLocalPort();
    probe.close();

    ZooKeeperWatcher zkw = HQueueUtil.generateZooKeeperWatcher(conf);
    // Registers subscriber "ghost" for partition 0 directly in ZooKeeper, with empty topics and
    // tags and the freed port as its address.
    String ghost = ZKUtil.joinZNode(ZKUtil.joinZNode(ConfigurationUtil.getQueueZKPath(conf, name), "0"), "ghost");
    ZKUtil.createWithParents(zkw, ghost);
    ZKUtil.createSetData(zkw, ZKUtil.joinZNode(ghost, "topics"), Bytes.toBytes(""));
    ZKUtil.createSetData(zkw, ZKUtil.joinZNode(ghost, "tags"), Bytes.toBytes(""));
    ZKUtil.createSetData(zkw, ZKUtil.joinZNode(ghost, "address"), Bytes.toBytes("127.0.0.1:" + port));
    zkw.close();
    // the monitor lists the worker once its start has given up on the subscriber
    waitFor(() -> !monitorStates(name, "ghost").isEmpty());

    final Collector collector = new Collector();
    // Serves the subscriber Thrift service on the ghost's port, using the framed compact transport
    // that the monitor calls use. It records each batch and answers SUCCESS.
    BaseHQueueSubscriberServiceHandler handler = new BaseHQueueSubscriberServiceHandler() {
      @Override
      public int process(List<Message> messages) {
        collector.process(messages);
        return ResultCodes.SUCCESS;
      }
    };
    TThreadPoolServer.Args args = new TThreadPoolServer.Args(new TServerSocket(port));
    args.processor(new HQueueSubscriberService.Processor<HQueueSubscriberService.Iface>(handler));
    args.protocolFactory(new TCompactProtocol.Factory());
    args.transportFactory(new TFramedTransport.Factory());
    final TServer server = new TThreadPoolServer(args);
    // A daemon thread, so a serving loop that outlives the test does not keep the JVM alive. The
    // server is stopped in the finally block.
    Thread serving = new Thread(server::serve);
    serving.setDaemon(true);
    serving.start();
    try {
      // only a worker that the coprocessor creates anew after the first stopped itself can connect
      waitFor(() -> collector.values(0).contains("g1"));
    } finally {
      server.stop();
    }
  }

  @Test(timeout = 120000)
  public void subscriberThatCannotBindAbortsInsteadOfWaiting() throws Exception {
    String name = newQueueName();
    admin.createQueue(name, 1, 3600);
    // Keeps a port bound and sets hqueue.subscriber.port to it, so the subscriber cannot bind.
    // Start must then return with the subscriber aborted, and the test timeout fails the run if
    // start blocks instead.
    ServerSocket taken = new ServerSocket(0);
    Configuration portConf = new Configuration(conf);
    portConf.setInt("hqueue.subscriber.port", taken.getLocalPort());
    // A separate connection carries portConf into the queue, and it is closed after the queue.
    HConnection connection = HConnectionManager.createConnection(portConf);
    HQueue queue = new HQueue(connection, portConf, name);
    HQueueSubscriber subscriber = subscribe(queue, "busy", new Subscription(), new Collector());
    assertTrue(subscriber.isAborted());
    queue.close();
    connection.close();
    taken.close();
  }

  @Test
  public void refusedCheckpointWritesDoNotHoldUpDelivery() throws Exception {
    String name = subscribedQueue();
    HQueue queue = new HQueue(conf, name);
    final Collector collector = new Collector();
    HQueueSubscriber subscriber = subscribe(queue, "refused", new Subscription(), collector);
    ZooKeeperWatcher zkw = HQueueUtil.generateZooKeeperWatcher(conf);
    // The subscriber's partition-0 znode gets an ACL that grants anyone every permission except
    // write, so checkpoint writes fail while reads still work. A version of -1 applies the ACL
    // whatever the node's current ACL version.
    String checkpoint = ZKUtil.joinZNode(ZKUtil.joinZNode(ConfigurationUtil.getQueueZKPath(conf, name), "0"), "refused");
    zkw.getRecoverableZooKeeper().setAcl(checkpoint, Collections.singletonList(
        new ACL(ZooDefs.Perms.ALL & ~ZooDefs.Perms.WRITE, ZooDefs.Ids.ANYONE_ID_UNSAFE)), -1);
    zkw.close();

    queue.put((short) 0, message("t", "r1"));
    waitFor(() -> collector.received.size() >= 1);
    // the checkpoint chore now retries its refused write for seconds
    Thread.sleep(1000);
    // r2 and r3 are put while the chore keeps retrying, and both must still arrive within the
    // wait, in put order.
    queue.put((short) 0, message("t", "r2"));
    waitFor(() -> collector.received.size() >= 2);
    queue.put((short) 0, message("t", "r3"));
    waitFor(() -> collector.received.size() >= 3);
    assertEquals(Arrays.asList("r1", "r2", "r3"), collector.values(0));
    subscriber.stop("test done");
    queue.close();
  }
}
