/*
 * Relays ZooKeeper node events to the coprocessor: each of the four overridden callbacks passes
 * the event's path unchanged to its matching subscription method, with no filtering or state of
 * its own.
 */
package com.cyrarex.hadoop.hbase.queue.coprocessor.subscription;

import com.cyrarex.hadoop.hbase.queue.coprocessor.HQueueCoprocessor;

import org.apache.hadoop.hbase.zookeeper.ZooKeeperListener;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;

/**
 * Hands the ZooKeeper events of the coprocessor's watcher to the coprocessor.
 */
public class SubscriptionZKListener extends ZooKeeperListener {
  private final HQueueCoprocessor coprocessor;

  public SubscriptionZKListener(HQueueCoprocessor coprocessor, ZooKeeperWatcher zkw) {
    // The base class keeps the watcher; events reach these callbacks only once the listener is
    // registered with that same watcher.
    super(zkw);
    this.coprocessor = coprocessor;
  }

  @Override
  public void nodeCreated(String path) {
    coprocessor.subscriptionZKNodeCreated(path);
  }

  @Override
  public void nodeDeleted(String path) {
    coprocessor.subscriptionZKNodeDeleted(path);
  }

  @Override
  public void nodeChildrenChanged(String path) {
    coprocessor.subscriptionZKNodeChildrenChanged(path);
  }

  @Override
  public void nodeDataChanged(String path) {
    coprocessor.subscriptionZKNodeDataChanged(path);
  }
}
