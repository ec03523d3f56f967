/*
 * Runs on its own thread. It binds a Thrift server on a randomly drawn port, publishes
 * "regionServer:port" as an ephemeral znode, then serves until stopped. Subscription workers are
 * registered per queue, subscriber and partition through add and removeSubscriptionWorker. The
 * handler reads their latest and processed IDs at request time. Callers can block on waitStarted
 * until the node is published or run fails, and on waitStopped until run returns. stop shuts the
 * server and removes the node.
 */
package com.cyrarex.hadoop.hbase.queue.coprocessor.monitor;

import com.cyrarex.hadoop.hbase.queue.client.MessageID;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.common.util.ConfigurationUtil;
import com.cyrarex.hadoop.hbase.queue.common.util.HQueueUtil;
import com.cyrarex.hadoop.hbase.queue.coprocessor.subscription.SubscriptionWorker;
import com.cyrarex.hadoop.hbase.queue.thrift.generated.HQueueMonitorService;
import com.cyrarex.hadoop.hbase.queue.thrift.generated.TMessageID;
import com.cyrarex.hadoop.hbase.queue.thrift.generated.TPartitionState;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Stoppable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * The region server's monitor: a Thrift server that reports, for a queue and a subscriber, the
 * latest and the processed message ID of each partition's subscription worker. Its "host:port" is
 * published under the monitor znode, in a node named after the region server.
 */
public class MonitorThriftServer implements Runnable, Stoppable {
  private static final Log LOG = LogFactory.getLog(MonitorThriftServer.class);

  private final Configuration conf;
  private final String regionServerName;
  /**
   * Keyed by workerKey, then by partition ID. Both levels are concurrent because the Thrift
   * handler threads read while the coprocessor adds and removes workers.
   */
  private final ConcurrentMap<String, ConcurrentMap<Short, SubscriptionWorker>> workers =
      new ConcurrentHashMap<String, ConcurrentMap<Short, SubscriptionWorker>>();
  /**
   * Released once publishing is done, or in finally if run throws, so waitStarted never blocks
   * forever.
   */
  private final CountDownLatch startedLatch = new CountDownLatch(1);
  private final CountDownLatch stoppedLatch = new CountDownLatch(1);
  private final AtomicBoolean stopped = new AtomicBoolean(false);
  /**
   * Volatile because stop runs on another thread than run, which assigns it.
   */
  private volatile TServer tserver;
  private ZooKeeperWatcher zkw;
  private String monitorZNode;

  public MonitorThriftServer(Configuration conf, String regionServerName) {
    this.conf = conf;
    this.regionServerName = regionServerName;
  }

  @Override
  public void run() {
    try {
      TServerSocket serverTransport = createServerTransport();
      HQueueMonitorService.Processor<HQueueMonitorService.Iface> processor =
          new HQueueMonitorService.Processor<HQueueMonitorService.Iface>(new MonitorHandler());
      TThreadPoolServer.Args serverArgs = new TThreadPoolServer.Args(serverTransport);
      serverArgs.processor(processor);
      serverArgs.protocolFactory(new TCompactProtocol.Factory());
      serverArgs.transportFactory(new TFramedTransport.Factory());
      tserver = new TThreadPoolServer(serverArgs);

      // The published address uses the region server name as host, and the port actually bound.
      String address = regionServerName + ":" + serverTransport.getServerSocket().getLocalPort();
      zkw = HQueueUtil.generateZooKeeperWatcher(conf);
      String monitorParent = ZKUtil.joinZNode(ConfigurationUtil.getRootZKPath(conf),
          conf.get(HQueueConstants.HQUEUE_ZOOKEEPER_MONITOR_ZNODE, HQueueConstants.DEFAULT_HQUEUE_ZOOKEEPER_MONITOR_ZNODE));
      ZKUtil.createWithParents(zkw, monitorParent);
      monitorZNode = ZKUtil.joinZNode(monitorParent, regionServerName);
      // If the ephemeral node already exists, creation returns false and the node's data is
      // overwritten with this address instead.
      if (!ZKUtil.createEphemeralNodeAndWatch(zkw, monitorZNode, Bytes.toBytes(address))) {
        ZKUtil.setData(zkw, monitorZNode, Bytes.toBytes(address));
      }
      LOG.info("Monitor thrift server of " + regionServerName + " serves at " + address);

      // Counted down before serve, which blocks until tserver.stop.
      startedLatch.countDown();
      // Skips serving when stop came before this point.
      if (!isStopped()) {
        tserver.serve();
      }
    } catch (Exception ex) {
      throw new RuntimeException("Monitor thrift server of " + regionServerName + " failed", ex);
    } finally {
      // Counting down a latch that is already zero does nothing, so this is harmless after a
      // normal start.
      startedLatch.countDown();
      stoppedLatch.countDown();
    }
  }

  /**
   * Binds a random port of the monitor range, drawing another one when a port is taken.
   */
  private TServerSocket createServerTransport() throws Exception {
    Random random = new Random();
    // nextInt(span) returns 0 to span-1, so ports fall in [MIN_PORT, MAX_PORT), with the maximum
    // itself never drawn.
    int span = HQueueConstants.DEFAULT_MONITOR_THRIFT_SERVER_MAX_PORT - HQueueConstants.DEFAULT_MONITOR_THRIFT_SERVER_MIN_PORT;
    for (int retries = 0; ; retries++) {
      int port = HQueueConstants.DEFAULT_MONITOR_THRIFT_SERVER_MIN_PORT + random.nextInt(span);
      try {
        return new TServerSocket(new InetSocketAddress(port));
      } catch (TException ex) {
        // The check comes after the failed bind, so a limit of R allows R+1 attempts. For example,
        // R=3 means attempts 0, 1 and 2 log and redraw, and attempt 3 throws.
        if (retries >= HQueueConstants.DEFAULT_THRIFT_SERVER_TRANSPORT_MAX_RETRIES) {
          throw ex;
        }
        LOG.info("Port " + port + " is taken, drawing another one for the monitor thrift server.");
      }
    }
  }

  public void waitStarted() throws InterruptedException {
    startedLatch.await();
  }

  public void waitStopped() throws InterruptedException {
    stoppedLatch.await();
  }

  @Override
  public boolean isStopped() {
    return stopped.get();
  }

  @Override
  public void stop(String msg) {
    // Only the first call acts; later calls return at once.
    if (stopped.getAndSet(true)) {
      return;
    }
    LOG.info("Stopping monitor thrift server of " + regionServerName + ": " + msg);
    // tserver and zkw are still null if stop comes before run assigned them, so only what exists
    // is shut down.
    if (tserver != null) {
      tserver.stop();
    }
    if (zkw != null) {
      try {
        // Removes the published address right away, rather than when the ZooKeeper session ends.
        ZKUtil.deleteNodeFailSilent(zkw, monitorZNode);
      } catch (Exception ex) {
        LOG.warn("Unable to remove monitor znode " + monitorZNode, ex);
      }
      zkw.close();
    }
  }

  public void addSubscriptionWorker(String queueName, String subscriberName, short partitionID,
                                    SubscriptionWorker worker) {
    String key = workerKey(queueName, subscriberName);
    // putIfAbsent followed by get makes concurrent adders for one key share a single inner map. A
    // second worker for the same partition replaces the first.
    workers.putIfAbsent(key, new ConcurrentHashMap<Short, SubscriptionWorker>());
    workers.get(key).put(partitionID, worker);
  }

  public void removeSubscriptionWorker(String queueName, String subscriberName, short partitionID) {
    // An emptied inner map is left in place, so later adds reuse it.
    Map<Short, SubscriptionWorker> partitions = workers.get(workerKey(queueName, subscriberName));
    if (partitions != null) {
      partitions.remove(partitionID);
    }
  }

  /**
   * Drops the namespace, so "ns:q1" and "q1" with subscriber "s" both map to "q1_s".
   */
  private static String workerKey(String queueName, String subscriberName) {
    return HQueueUtil.getNoNSQueueName(queueName) + "_" + subscriberName;
  }

  private static TMessageID toTMessageID(MessageID id) {
    return new TMessageID(id.getTimestamp(), id.getSequeceID());
  }

  private class MonitorHandler implements HQueueMonitorService.Iface {
    @Override
    public List<TPartitionState> getPartitionStates(String queueName, String subscriberName) {
      List<TPartitionState> states = new ArrayList<TPartitionState>();
      Map<Short, SubscriptionWorker> partitions = workers.get(workerKey(queueName, subscriberName));
      if (partitions != null) {
        for (Map.Entry<Short, SubscriptionWorker> entry : partitions.entrySet()) {
          SubscriptionWorker worker = entry.getValue();
          states.add(new TPartitionState(entry.getKey(), toTMessageID(worker.getLatestMessageID()),
              toTMessageID(worker.getProcessedMessageID())));
        }
      }
      return states;
    }
  }
}
