/*
 * Deprecated holder that exposes HQueueConstants values through inheritance and adds one key for
 * the subscription znode.
 */
package com.cyrarex.hadoop.hbase.queue.client.subscriber;

import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;

@Deprecated
public class SubscriberConstants extends HQueueConstants {
    @Deprecated
    public static final String HQUEUE_ZOOKEEPER_SUBSCRIPTION_ZNODE = "hqueue.zookeeper.queues.znode";
}
