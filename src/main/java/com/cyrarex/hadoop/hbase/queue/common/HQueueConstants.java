/*
 * Collects the configuration keys and built-in defaults for a message queue kept in HBase tables,
 * along with the ZooKeeper znode names it uses, the subscription worker tuning values and the
 * thrift port ranges for subscribers and monitors. Everything here is a static field with no
 * logic, so each setting pairs a key string with a DEFAULT_ value that stands when the key is not
 * set.
 */
package com.cyrarex.hadoop.hbase.queue.common;

public class HQueueConstants {

  // HQueue public configuration
  public static final String HQUEUE_ZK_QUORUM = "hqueue.zk.quorum";
  public static final String HQUEUE_ZK_CLIENT_PORT = "hqueue.zk.client.port";
  public static final int DEFAULT_SCAN_CACHING = 200;
  public static final int DEFAULT_SCAN_MAX_VERSION = 1;
  public static final int DEFAULT_HQUEUE_MAX_VERSIONS = 1;
  /**
   * 1048576 is 1024 * 1024.
   */
  public static final int DEFAULT_HQUEUE_BLOCK_SIZE = 1048576;
  /**
   * The minimum of 16 sits at half the maximum of 32 on the next line.
   */
  public static final int DEFAULT_HQUEUE_COMPACTION_MIN = 16;
  public static final int DEFAULT_HQUEUE_COMPACTION_MAX = 32;

  // If a region is flushed while its store file count >= blockingStoreFiles,
  // then it will block
  public static final String HQUEUE_COMPACTION_BLOCKING_STORE_FILES_CONF_KEY =
      "hqueue.hstore.blockingStoreFiles";
  public static final int DEFAULT_HQUEUE_COMPACTION_BLOCKING_STORE_FILES = Integer.MAX_VALUE;  // never block

  // for testing
  public static final String HQUEUE_TEST_COPROCESSOR_CONF_KEY = "hqueue.test.coprocessor";

  public static final String HQUEUE_MEMSTORE_FLUSH_SIZE_CONF_KEY = "hqueue.hregion.memstore.flush.size";
  /**
   * Evaluates to 268,435,456.
   */
  public static final int DEFAULT_HQUEUE_MEMSTORE_FLUSH_SIZE = 256 * 1024 * 1024;
  public static final String HQUEUE_PARTITIONS_PER_REGION_CONF_KEY="hqueue.partitionsPerRegion";
  public static final int DEFAULT_HQUEUE_PARTITIONS_PER_REGION = 1;

  /**
   * Names the setting whose accepted values are the two message version numbers defined further
   * down.
   */
  public static final String HQUEUE_MESSAGE_VERSION="hqueue.messageVersion";

  public static final String HQUEUE_SUBSCRIPTION_ENABLE="hqueue.subscription.enabled";
  public static final String HQUEUE_COMPACTION_ENABLE="hqueue.compaction.enabled";
  public static final boolean DEFAULT_HQUEUE_SUBSCRIPTION_ENABLE = false;

  public static final String HQUEUE_COMPRESSION_CONF_KEY = "hqueue.compression";
  public static final String HQUEUE_COPROCESSOR_CLASS_NAME = "com.cyrarex.hadoop.hbase.queue.coprocessor.HQueueCoprocessor";

  /**
   * Version 1 is the earlier message layout and version 2 is the current one, so code that reads
   * versions must handle both.
   */
  public static final int HQUEUE_ORIGINAL_MESSAGE_VERSION = 1;
  public static final int HQUEUE_CURRENT_MESSAGE_VERSION = 2;

  public static final String HQUEUE_DEFAULT_NAMESPACE = "default";

  /**
   * Matches HBase's "namespace:qualifier" form for table names.
   */
  public static final String NAMESPACE_DELIM = ":";

  // configuration for coprocessor
  public static final String HQUEUE_COPROCESSOR_JAR_FILE_PATH="hqueue.coprocessor.jarFilePath";

  public static String COMPACTION_HFILE_NUM_THRESHOLD = "hqueue.compaction.hfileNumThreshold";
  public static int DEFAULT_COMPACTION_HFILE_NUM_THRESHOLD = 32;


  // config for zookeeper
  public static final String HQUEUE_ZOOKEEPER_ROOT_ZNODE = "hqueue.zookeeper.root.znode";
  /**
   * The root is an absolute path, while the queues and monitor names below have no leading slash,
   * so they read as child names rather than full paths.
   */
  public static final String DEFAULT_HQUEUE_ZOOKEEPER_ROOT_ZNODE = "/hqueue";
  public static final String HQUEUE_ZOOKEEPER_QUEUES_ZNODE = "hqueue.zookeeper.queues.znode";
  public static final String DEFAULT_HQUEUE_ZOOKEEPER_QUEUES_ZNODE = "queues";
  /**
   * These five names are bare child-znode names with no configuration key, so they cannot be
   * changed through configuration.
   */
  public static final String HQUEUE_ZOOKEEPER_SUBSCRIBER_ADDRESS_ZNODE = "address";
  public static final String HQUEUE_ZOOKEEPER_SUBSCRIBER_TOPICS_ZNODE  = "topics";
  public static final String HQUEUE_ZOOKEEPER_SUBSCRIBER_TAGS_ZNODE    = "tags";
  public static final String HQUEUE_ZOOKEEPER_QUEUE_MESSAGE_VERSION    = "message_version";
  public static final String HQUEUE_ZOOKEEPER_QUEUE_NAMESPACE          = "namespace";
  public static final String HQUEUE_ZOOKEEPER_MONITOR_ZNODE = "hqueue.zookeeper.monitor.znode";
  public static final String DEFAULT_HQUEUE_ZOOKEEPER_MONITOR_ZNODE = "monitor";

  // config for Subscription
  public static final String SUBSCRIPTION_MAX_RETRIES_MULTIPLIER = "subscription.max.retries.multiplier";
  public static final int DEFAULT_MAX_RETRIES_MULTIPLIER = 10;
  public static final String SUBSCRIPTION_SLEEP_FOR_RETRIES = "subscription.sleep.for.retries";
  public static final int DEFAULT_SLEEP_TIME_FOR_RETRIES = 1000;
  public static final String SUBSCRIPTION_WORKER_SIZE_CAPACITY = "subscription.worker.size.capacity";
  public static final String SUBSCRIPTION_WORKER_BUFFER_NUMBER_CAPACITY = "subscription.worker.buffer.number.capacity";
  public static final int DEFAULT_SUBSCRIPTION_WORKER_BUFFER_NUMBER_CAPACITY = 128;
  public static final int DEFAULT_SUBSCRIPTION_WORKER_SIZE_CAPACITY    = 4 * 1024 * 1024;
  public static final String SUBSCRIPTION_WORKER_NUMBER_CAPACITY = "subscription.worker.number.capacity";
  public static final int DEFAULT_SUBSCRIPTION_WORKER_NUMBER_CAPACITY  = 2000;
  public static final long SUBSCRIPTION_RELOAD_TIMER_TASK_DELAY      = 3 * 1000;
  /**
   * The first reload comes after 3,000 and later runs repeat every 900,000 (15 * 60 * 1000), which
   * is 15 minutes if read as milliseconds like the 30000 timeout at the end of this class.
   */
  public static final long SUBSCRIPTION_RELOAD_TIMER_TASK_PERIOD     = 15 * 60 * 1000;
  public static final String SUBSCRIPTION_WORKER_CONNECT_TO_SUBSCRIBER_MAX_RETRIES = "subscription.worker.max.retries";
  public static final int DEFAULT_CONNECT_TO_SUBSCRIBER_MAX_RETIRES = 3;
  public static final String SUBSCRIPTION_WORKER_CONNECT_TO_SUBSCRIBER_RETRY_INTERVAL = "subscription.worker.retry.interval";
  public static final int DEFAULT_CONNECT_TO_SUBSCRIBER_RETRY_INTERVAL  = 2000;
  public static final String SUBSCRIPTION_WORKER_SHIP_MESSAGES_TO_SUBSCRIBER_MAX_RETRIES = "subscription.worker.ship.messages.max.retries";
  public static final int DEFAULT_SHIP_MESSAGES_TO_SUBSCRIBER_MAX_RETRIES = 3;
  public static final String SUBSCRIPTION_WORKER_SHIP_MESSAGES_TO_SUBSCRIBER_RETRY_INTERVAL = "subscription.worker.ship.messages.retry.interval";
  public static final int DEFAULT_SHIP_MESSAGES_TO_SUBSCRIBER_RETRY_INTERVAL = 2000;
  public static final String SUBSCRIPTION_WORKER_UPDATE_SUBSCRIBER_STATES_MAX_RETRIES = "subscription.worker.update.subscriber.states.max.retries";
  public static final int DEFAULT_UPDATE_SUBSCRIBER_STATES_MAX_RETRIES = 3;
  public static final String SUBSCRIPTION_WORKER_UPDATE_SUBSCRIBER_STATES_RETRY_INTERVAL = "subscription.worker.update.subscriber.states.retry.interval";
  public static final int DEFAULT_UPDATE_SUBSCRIBER_STATES_RETRY_INTERVAL = 2000;
  public static final String SUBSCRIPTION_WORKER_CHECKPOINT_INTERVAL_KEY = "hqueue.subscription.checkpoint.interval";
  /**
   * 3 * 60 * 1000 is 180,000, or three minutes in milliseconds.
   */
  public static final int DEFAULT_SUBSCRIPTION_WORKER_CHECKPOINT_INTERVAL = 3 * 60 * 1000;
  /**
   * Both health check values come to 900, the same figure as the delay, so the first run lands one
   * full period after the start.
   */
  public static final int DEFAULT_ZK_HEALTH_CHECK_TASK_DELAY = 15 * 60;
  public static final int DEFAULT_ZK_HEALTH_CHECK_TASK_PERIOD = 15 * 60;
  public static final String SUBSCRIPTION_WORKER_SHIP_MESSAGES_TIMEOUT = "subscription.worker.ship.messages.timeout";
  public static final int DEFAULT_WORKER_SHIP_MESSAGES_TIMEOUT = 30 * 1000;

  // config for Subscriber
  public static final String HQUEUE_SUBSCRIBER_PORT = "hqueue.subscriber.port";
  public static final int DEFAULT_THRIFT_SERVER_TRANSPORT_MAX_RETRIES = 100;
  /**
   * The subscriber range 9100–21000 ends just below the monitor range 21001–30000, so the two
   * ranges share no port.
   */
  public static final int DEFAULT_SUBSCRIBER_THRIFT_SERVER_MIN_PORT = 9100;
  public static final int DEFAULT_SUBSCRIBER_THRIFT_SERVER_MAX_PORT = 21000;
  public static final int DEFAULT_MONITOR_THRIFT_SERVER_MIN_PORT = 21001;
  public static final int DEFAULT_MONITOR_THRIFT_SERVER_MAX_PORT = 30000;

  /**
   * Topics and partitions per queue are both capped at 8 for subscription.
   */
  public static final int MAX_TOPICS_EACH_QUEUE_FOR_SUBSCRIPTION = 8;
  public static final int MAX_PARTITIONS_EACH_QUEUE_FOR_SUBSCRIPTION = 8;

  // config for Monitor
  public static final String HQUEUE_SUBSCRIBER_WRITE_ZK_MAX_RETRIES = "hqueue.subscriber.write.zk.max.retries";
  /**
   * At these defaults, 10 retries at a 30,000 interval come to at most 300,000 of waiting.
   */
  public static final int    DEFAULT_HQUEUE_SUBSCRIBER_WRITE_ZK_MAX_RETRIES  = 10;
  public static final String HQUEUE_SUBSCRIBER_WRITE_ZK_RETRY_INTERVAL = "hqueue.subscriber.write.zk.retry.interval";
  public static final int    DEFAULT_HQUEUE_SUBSCRIBER_WRITE_ZK_RETRY_INTERVAL = 30000;
  public static final int    HQUEUE_ZK_SETDATA_SESSION_TIMEOUT = 30000; //30 seconds
}
