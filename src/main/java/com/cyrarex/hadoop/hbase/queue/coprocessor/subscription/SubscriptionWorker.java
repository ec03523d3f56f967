/*
 * Runs the delivery of one queue partition to one subscriber inside an HBase region coprocessor. A
 * scanner thread reads message cells from the region, starting at its current scan position, turns
 * each into a Thrift TMessage and puts it on a bounded blocking queue. A sender thread takes from
 * that queue into a batch and ships the batch to the subscriber's Thrift service. A scheduled
 * chore writes the ID after the last shipped message, with the notify timestamp, to ZooKeeper as
 * the subscriber's next start point. startup must run first: it starts the sender and starts the
 * scanner only if the sender connected. stop halts the scanner, then the sender, and tells the
 * coprocessor when the worker stopped itself after retries ran out.
 */
package com.cyrarex.hadoop.hbase.queue.coprocessor.subscription;

import com.cyrarex.hadoop.hbase.queue.client.MessageID;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.common.message.MessageProxy;
import com.cyrarex.hadoop.hbase.queue.common.message.MessageProxyManager;
import com.cyrarex.hadoop.hbase.queue.coprocessor.HQueueCoprocessor;
import com.cyrarex.hadoop.hbase.queue.filter.TagFilter;
import com.cyrarex.hadoop.hbase.queue.thrift.generated.HQueueSubscriberService;
import com.cyrarex.hadoop.hbase.queue.thrift.generated.TMessage;
import com.cyrarex.hadoop.hbase.queue.thrift.generated.TMessageID;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.ChoreService;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.ScheduledChore;
import org.apache.hadoop.hbase.Stoppable;
import org.apache.hadoop.hbase.Tag;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.ClassSize;
import org.apache.hadoop.hbase.util.HasThread;
import org.apache.hadoop.hbase.util.RetryCounter;
import org.apache.hadoop.hbase.util.RetryCounterFactory;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.zookeeper.KeeperException;

/**
 * Implements Stoppable so the sender and the chore can stop the whole worker when their retries
 * run out; the stopping and stopped flags make repeated or concurrent stop calls return at once.
 */
public class SubscriptionWorker implements Stoppable {

  private static final Log LOG = LogFactory.getLog(SubscriptionWorker.class);

  private HQueueCoprocessor coprocessor;
  private short partitionID;
  private String queueName;
  private String subscriberName;
  private String subscriberAddress;
  private String subscriberIP;
  private int subscriberPort;
  private String subscriberIdentifier;
  /**
   * Empty topics add no column restriction to the scan; empty tags add no TagFilter; both are
   * filled once from the subscriber in the constructor.
   */
  private Set<String> topics = new HashSet<String>();
  private Set<String> tags = new HashSet<String>();
  private PartitionSubscriber subscriber;
  private SubscriptionZooKeeper subscriptionZK;
  private AtomicBoolean stopping = new AtomicBoolean(false); // when received a stop request, set this flag.
  private AtomicBoolean stopped = new AtomicBoolean(false); // when closed connection & released resources, set this flag.
  /**
   * Set to true just before a retry-exhausted path calls stop, so stop reports the self-stop to
   * the coprocessor and then clears it.
   */
  private AtomicBoolean isSelfStop = new AtomicBoolean(false);

  private CoprocessorEnvironment env;
  /**
   * Read from configuration and only handed out through its getter in this class.
   */
  private int maxRetriesMultiplier;
  private int sleepForRetries;
  // Some counters for debugging purpose.
  private long scanMsgCount = 0L;
  /**
   * Each counter is written by one thread (the scanner or the sender) and read by the checkpoint
   * chore only for its debug log line.
   */
  private long inQueueCount = 0L;
  private long scanFailedCount = 0L;
  private long outQueueCount = 0L;
  private long sendSuccessCount = 0L;
  private long sendFailedCount = 0L;
  private long tryToShipFailedCount = 0L;
  // For reconnect to subscriber server.
  private int connectToSubscriberMaxRetries;
  private int connectToSubscriberRetryInterval;
  /**
   * Each connect attempt sequence calls create() on this factory, so every reconnect starts with a
   * full retry budget; the ship and update factories below are used the same way.
   */
  private RetryCounterFactory connectToSubscriberRCF;
  // For ship messages to subscriber server.
  private int shipMessagesToSubscriberMaxRetries;
  private int shipMessagesToSubscriberRetryInterval;
  private RetryCounterFactory shipMessagesToSubscriberRCF;
  // For update subscriber states
  private int updateSubscriberStatesMaxRetries;
  private int updateSubscriberStatesRetryInterval;
  private RetryCounterFactory updateSubscriberStatesRCF;

  // For send messages to subscriber.
  private int subscriptionSizeCapacity;
  /**
   * The sender ships its batch once the estimated byte size reaches subscriptionSizeCapacity or
   * the message count reaches subscriptionNumberCapacity.
   */
  private int subscriptionNumberCapacity;
  /**
   * Bounded hand-off between scanner and sender; put blocks the scanner while the queue is full,
   * so scanning pauses until the sender takes messages.
   */
  private BlockingQueue<TMessage> messageQueue;
  private MessageScanner messageScanner;
  private MessageSender messageSender;
  /**
   * Each latch has a count of one: the started latches let startup block until a thread is ready
   * (or, for the sender, has given up connecting), and the stopped latches let stop block until a
   * thread has left its run loop and cleaned up.
   */
  private CountDownLatch messageScannerStartedLatch;
  private CountDownLatch messageScannerStoppedLatch;
  private CountDownLatch messageSenderStartedLatch;
  private CountDownLatch messageSenderStoppedLatch;
  /**
   * Taken from the table descriptor by prepareCheckpointInterval, falling back to the default
   * constant.
   */
  private int checkpointInterval;//in ms
  private MessageProxy messageProxy;
  /**
   * Never reassigned after construction; the scanner compares it with its scan position to decide
   * whether to scan, and the chore writes its timestamp with every checkpoint.
   */
  private MessageID notifyMessageID;

  /**
   * Created with one core thread per worker, runs only the checkpoint chore, and is shut down at
   * the end of stop.
   */
  private final ChoreService choreService;

  /**
   * Reads all settings, splits the address and builds the identifier, but starts no threads; an
   * address without a colon or with a non-numeric port throws here, and a failure to get the
   * message proxy is rethrown as RuntimeException.
   */
  public SubscriptionWorker(HQueueCoprocessor coprocessor, CoprocessorEnvironment e, SubscriptionZooKeeper subscriptionZK,
          String queueName, short partitionID, PartitionSubscriber subscriber, MessageID notifyMessageID) {
    this.coprocessor = coprocessor;
    this.env = e;
    // Builds a new Configuration from the environment's, with the HBase defaults added.
    Configuration conf = HBaseConfiguration.create(e.getConfiguration());
    int bufferNumCapacity = conf.getInt(HQueueConstants.SUBSCRIPTION_WORKER_BUFFER_NUMBER_CAPACITY,
        HQueueConstants.DEFAULT_SUBSCRIPTION_WORKER_BUFFER_NUMBER_CAPACITY);
    LOG.info("HQueue[" + queueName + "] subscriptionWorker buffer number capacity:" + bufferNumCapacity);
    // The capacity bounds the number of buffered messages, not their bytes.
    this.messageQueue = new LinkedBlockingQueue<TMessage>(bufferNumCapacity);
    this.sleepForRetries = conf.getInt(HQueueConstants.SUBSCRIPTION_SLEEP_FOR_RETRIES, HQueueConstants.DEFAULT_SLEEP_TIME_FOR_RETRIES);
    this.maxRetriesMultiplier = conf.getInt(HQueueConstants.SUBSCRIPTION_MAX_RETRIES_MULTIPLIER, HQueueConstants.DEFAULT_MAX_RETRIES_MULTIPLIER);
    this.subscriptionSizeCapacity = conf.getInt(HQueueConstants.SUBSCRIPTION_WORKER_SIZE_CAPACITY,
        HQueueConstants.DEFAULT_SUBSCRIPTION_WORKER_SIZE_CAPACITY);
    this.subscriptionNumberCapacity = conf.getInt(HQueueConstants.SUBSCRIPTION_WORKER_NUMBER_CAPACITY,
        HQueueConstants.DEFAULT_SUBSCRIPTION_WORKER_NUMBER_CAPACITY);
    this.subscriptionZK = subscriptionZK;
    this.queueName = queueName;
    this.partitionID = partitionID;
    this.notifyMessageID = notifyMessageID;
    try {
      this.messageProxy = MessageProxyManager.getQueueMessageProxy(conf, queueName);
    } catch (IOException e1) {
      throw new RuntimeException(e1);
    }
    this.subscriber = subscriber;
    this.subscriberName = subscriber.getSubscriberName();
    this.subscriberAddress = subscriber.getAddress();
    String[] fields = subscriberAddress.split(":");
    this.subscriberIP = fields[0];
    this.subscriberPort = Integer.valueOf(fields[1]);
    // A null topic or tag list from the subscriber leaves the matching set empty, which means no
    // filtering on that dimension.
    if (subscriber.getTopics() != null) {
      this.topics.addAll(subscriber.getTopics());
    }
    if (subscriber.getTags() != null) {
      for (String tag : subscriber.getTags()) {
        this.tags.add(tag);
      }
    }
    // Computed after name, address, partition and queue are set, since it concatenates all four.
    this.subscriberIdentifier = generateSubscriberIdentifier();
    this.connectToSubscriberMaxRetries = conf.getInt(HQueueConstants.SUBSCRIPTION_WORKER_CONNECT_TO_SUBSCRIBER_MAX_RETRIES,
        HQueueConstants.DEFAULT_CONNECT_TO_SUBSCRIBER_MAX_RETIRES);
    this.connectToSubscriberRetryInterval = conf.getInt(HQueueConstants.SUBSCRIPTION_WORKER_CONNECT_TO_SUBSCRIBER_RETRY_INTERVAL,
        HQueueConstants.DEFAULT_CONNECT_TO_SUBSCRIBER_RETRY_INTERVAL);
    this.connectToSubscriberRCF = new RetryCounterFactory(connectToSubscriberMaxRetries, connectToSubscriberRetryInterval);
    this.shipMessagesToSubscriberMaxRetries = conf.getInt(HQueueConstants.SUBSCRIPTION_WORKER_SHIP_MESSAGES_TO_SUBSCRIBER_MAX_RETRIES,
        HQueueConstants.DEFAULT_SHIP_MESSAGES_TO_SUBSCRIBER_MAX_RETRIES);
    this.shipMessagesToSubscriberRetryInterval = conf.getInt(HQueueConstants.SUBSCRIPTION_WORKER_SHIP_MESSAGES_TO_SUBSCRIBER_RETRY_INTERVAL,
        HQueueConstants.DEFAULT_SHIP_MESSAGES_TO_SUBSCRIBER_RETRY_INTERVAL);
    this.shipMessagesToSubscriberRCF = new RetryCounterFactory(
            shipMessagesToSubscriberMaxRetries, shipMessagesToSubscriberRetryInterval);
    this.updateSubscriberStatesMaxRetries = conf.getInt(HQueueConstants.SUBSCRIPTION_WORKER_UPDATE_SUBSCRIBER_STATES_MAX_RETRIES,
        HQueueConstants.DEFAULT_UPDATE_SUBSCRIBER_STATES_MAX_RETRIES);
    this.updateSubscriberStatesRetryInterval = conf.getInt(HQueueConstants.SUBSCRIPTION_WORKER_UPDATE_SUBSCRIBER_STATES_RETRY_INTERVAL,
        HQueueConstants.DEFAULT_UPDATE_SUBSCRIBER_STATES_RETRY_INTERVAL);
    this.updateSubscriberStatesRCF = new RetryCounterFactory(updateSubscriberStatesMaxRetries, updateSubscriberStatesRetryInterval);
    this.messageScannerStartedLatch = new CountDownLatch(1);
    this.messageScannerStoppedLatch = new CountDownLatch(1);
    this.messageSenderStartedLatch = new CountDownLatch(1);
    this.messageSenderStoppedLatch = new CountDownLatch(1);
    // One core thread; the chore is scheduled only once the sender has connected.
    this.choreService = new ChoreService("CheckpointUpdateChore:" + subscriberIdentifier, 1, false);

    // prepare checkpoint interval.
    this.prepareCheckpointInterval(e);
  }

  /**
   * Replaces the address, port and identifier, then closes the sender's transport and reconnects
   * with the new IP and port; it needs startup to have created the sender, and if reconnect
   * retries run out the worker stops itself.
   */
  public void updateSubscriberAddress(String subscriberAddress) {
    this.subscriberAddress = subscriberAddress;
    String[] fields = subscriberAddress.split(":");
    this.subscriberIP = fields[0];
    this.subscriberPort = Integer.valueOf(fields[1]);
    this.subscriberIdentifier = generateSubscriberIdentifier();
    // Try to reconnect to subscriber, closing the connection to the old address first.
    this.messageSender.tryToCloseTransport();
    this.messageSender.tryToConnectToSubscriber();
  }

  /**
   * The sender is started first so the scanner only fills the queue when a connected consumer
   * exists; if the sender could not connect, it has already called stop, and the scanner is never
   * started.
   */
  public void startup() {
    LOG.info("Try to start subscription worker for subscriber:" + this.subscriberIdentifier);
    boolean senderStarted = this.tryToStartMessageSender();
    if (senderStarted) {
      this.tryToStartMessageScanner();
      LOG.info("Subscription worker for subscriber:" + this.subscriberIdentifier + " started.");
    } else {
      LOG.info("Subscription worker for subscriber:" + this.subscriberIdentifier + " stopped.");
    }
  }

  /**
   * Returns false when the sender's run set its stopped flag because the connection could not be
   * made.
   */
  private boolean tryToStartMessageSender() {
    LOG.info("Try to start message sender for subscriber:" + this.subscriberIdentifier);
    this.messageSender = new MessageSender(this);
    Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread t, Throwable ex) {
        LOG.error("Received unexpected exception in MessageSender for subscriber:" + subscriberIdentifier, ex);
      }
    };
    // Starts the sender as a named daemon thread whose uncaught errors are only logged.
    Threads.setDaemonThreadRunning(this.messageSender.getThread(), "MessageSender:" + this.subscriberIdentifier, handler);
    // Returns once run counts down the started latch, either after connecting and scheduling the
    // chore or after giving up.
    this.waitForMessageSenderToStart();
    if (this.messageSender.isStopped()) {
      LOG.info("Message sender for subscriber:" + this.subscriberIdentifier + " stopped.");
      return false;
    }
    LOG.info("Message sender for subscriber:" + this.subscriberIdentifier + " started.");
    return true;
  }

  /**
   * An interrupt ends the wait with a log line only, so the caller may go on before the sender is
   * ready, and the interrupt status is not restored.
   */
  private void waitForMessageSenderToStart() {
    try {
      this.messageSenderStartedLatch.await();
    } catch (InterruptedException iex) {
      LOG.info("Received InterruptedExcpetion when waiting for message sender to start.");
    }
  }

  /**
   * Only reached after the sender is running, so messages scanned into the queue always have a
   * consumer.
   */
  private void tryToStartMessageScanner() {
    LOG.info("Try to start message scanner for subscriber:" + this.subscriberIdentifier);
    this.messageScanner = new MessageScanner();
    Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread t, Throwable ex) {
        LOG.error("Received unexpected exception in MessageScanner for subscriber:" + subscriberIdentifier, ex);
      }
    };
    Threads.setDaemonThreadRunning(this.messageScanner.getThread(), "MessageScanner:" + this.subscriberIdentifier, handler);
    // Returns after run has set the start scan position from the subscriber.
    this.waitForMessageScannerToStart();
    LOG.info("Message scanner for subscriber:" + this.subscriberIdentifier + " started.");
  }

  private void waitForMessageScannerToStart() {
    try {
      this.messageScannerStartedLatch.await();
    } catch (InterruptedException iex) {
      LOG.info("Received InterruptedExcpetion when waiting for message scanner to start.");
    }
  }

  /**
   * Runs on the caller's thread, or on the sender or chore thread when their retries run out; the
   * scanner is stopped before the sender so no new messages enter the queue after its consumer is
   * gone.
   */
  public void stop(String msg) {
    if (this.isStopped() || !this.stopping.compareAndSet(false, true)) {
      return;
    } 
    LOG.info("Try to stop subscription worker for subscriber:" + this.subscriberIdentifier);
    this.tryToStopMessageScanner(msg);
    this.tryToStopMessageSender(msg);
    // stopped is set before stopping is cleared, so a racing caller sees one of them and returns.
    this.stopped.set(true);
    this.stopping.set(false);
    LOG.info("Subscription worker for subscriber:" + this.subscriberIdentifier + " stopped(" + msg + ").");

    // if self stopped, notify the coprocessor
    if (isSelfStop.get()) {
      // Tells the coprocessor this worker ended itself, keyed by its identifier.
      coprocessor.subscriptionWorkerStoppedSelf(this.subscriberIdentifier);
      isSelfStop.set(false);
    }
    // shutdown chorService
    if (choreService != null) {
      // Done last, after the sender has normally already cancelled its chore before counting down
      // its stopped latch.
      choreService.shutdown();
    }
  }

  public boolean isStopped() {
    return this.stopped.get();
  }

  /**
   * Does nothing if the scanner was never started or has already stopped.
   */
  private void tryToStopMessageScanner(String msg) {
    if (this.messageScanner == null || this.messageScanner.isStopped()) {
      return;
    }
    LOG.info("Try to stop message scanner for subscriber:" + this.subscriberIdentifier + "(" + msg + ").");
    this.messageScanner.stop(msg);
    // The interrupt wakes the scanner from a blocking messageQueue.put or newMessageCond.await;
    // the flag set just before makes its loops exit rather than continue.
    this.messageScanner.interrupt();
    this.waitForMessageScannerToStop();
    LOG.info("Message scanner for subscriber:" + this.subscriberIdentifier + " stopped.");
  }

  private void waitForMessageScannerToStop() {
    try {
      this.messageScannerStoppedLatch.await();
    } catch (InterruptedException iex) {
      LOG.info("Received InterruptedExcpetion when waiting for message scanner to stop.");
    }
  }

  /**
   * When stop runs on the sender's own thread, MessageSender.stop interrupts that thread, so the
   * latch await below throws InterruptedException at once instead of waiting for a countdown only
   * this thread could do.
   */
  private void tryToStopMessageSender(String msg) {
    if (this.messageSender == null || this.messageSender.isStopped()) {
      return;
    }
    LOG.info("Try to stop message sender for subscriber:" + this.subscriberIdentifier + "(" + msg + ").");
    // May block up to the ship timeout when a batch is being shipped; see MessageSender.stop.
    this.messageSender.stop(msg);
    this.messageSender.interrupt();
    this.waitForMessageSenderToStop();
    LOG.info("Message sender for subscriber:" + this.subscriberIdentifier + " stopped.");
  }

  private void waitForMessageSenderToStop() {
    try {
      this.messageSenderStoppedLatch.await();
    } catch (InterruptedException iex) {
      LOG.info("Received InterruptedExcpetion when waiting for message sender to stop.");
    }
  }

  /**
   * A table attribute such as "60000" sets a 60000 ms interval; a missing or empty value keeps the
   * default, and a non-numeric value logs a warning and keeps it; env must be a region environment
   * for the cast.
   */
  private void prepareCheckpointInterval(CoprocessorEnvironment env) {
    // Default checkpoint interval is 3min.
    this.checkpointInterval = HQueueConstants.DEFAULT_SUBSCRIPTION_WORKER_CHECKPOINT_INTERVAL;
    String intervalText = ((RegionCoprocessorEnvironment) env).getRegion().getTableDesc()
        .getValue(HQueueConstants.SUBSCRIPTION_WORKER_CHECKPOINT_INTERVAL_KEY);
    if (intervalText == null || intervalText.isEmpty()) {
      return;
    }
    try {
      this.checkpointInterval = Integer.valueOf(intervalText);
    } catch (NumberFormatException nfe) {
      LOG.warn("Received NumberFormatException when parsing subscription checkpoint interval(" + intervalText
              + "), use default value(" + this.checkpointInterval + ") here.");
    }
  }

  /**
   * A no-op before startup has created the scanner; otherwise it wakes the scanner so it checks
   * notifyMessageID again.
   */
  public void notifyForNewMessages() {
    if (this.messageScanner == null) {
      return;
    }
    this.messageScanner.notifyForNewMessages();
  }

  /**
   * Loops: scan from the current position while notifyMessageID is not behind it, queue every cell
   * read as a TMessage, then sleep until notified or stopped.
   */
  private class MessageScanner extends HasThread implements Stoppable {

    private final Log LOG = LogFactory.getLog(MessageScanner.class);

    // For message notification.
    private final AtomicBoolean flagForNewMessages = new AtomicBoolean(false);
    private final ReentrantLock newMessageLock = new ReentrantLock();
    private final Condition newMessageCond = newMessageLock.newCondition();

    // Start messageID is used for message scan(like checkpoint).
    private MessageID lastMessageIDForScan = new MessageID(0L, (short) 0);
    private AtomicBoolean isStopped = new AtomicBoolean(false);

    @Override
    public void run() {
      // Sets the scan position before releasing startup, so notifications cannot trigger a scan
      // from the default position.
      processStartMessageID(subscriber);
      messageScannerStartedLatch.countDown();
      // One list reused for every next call; it is cleared before each batch.
      List<Cell> kvs = new LinkedList<Cell>();
      while (!this.isInterrupted() && !this.isStopped()) {
        InternalScanner partitionScanner = null;
        // With position (100,6) and notifyMessageID (100,5) no scan runs and the scanner goes
        // straight back to waiting.
        if (notifyMessageID.compareTo(lastMessageIDForScan) >= 0) {
          try {

            // Opens a scan from the current position up to the largest possible message ID.
            partitionScanner = this.getPartitionScanner(env);
            boolean hasMoreMessages = false;
            long singleScanResultNum = 0;
            do {
              kvs.clear();
              // Fills kvs with the cells of the next row and returns whether more rows remain.
              hasMoreMessages = partitionScanner.next(kvs);
              if (LOG.isTraceEnabled() && kvs.size() > 0) {
                LOG.trace("[" + subscriberIdentifier + "] PartitionScanner got " + kvs.size() + " message.");
              }
              // The total is kept across the whole do-while, so the confirm step below runs only
              // while no cell at all has been read in this scan.
              singleScanResultNum += kvs.size();

              // if single scan result number is 0, we need to confirm scan is really finished!!!
              if (singleScanResultNum == 0) {
                // A copy, so the rescan bound and the later position update use the same value
                // even if notifyMessageID changes meanwhile; the bound is one past it, e.g.
                // (200,7) gives (200,8) and (200,32767) gives (201,0).
                MessageID currentNotifyMessageID = new MessageID(notifyMessageID);
                MessageID rescanStopMessageID = new MessageID();
                if (currentNotifyMessageID.getSequeceID() < Short.MAX_VALUE) {
                  rescanStopMessageID.setTimestamp(currentNotifyMessageID.getTimestamp());
                  rescanStopMessageID.setSequenceID((short) (currentNotifyMessageID.getSequeceID() + 1));
                } else {
                  rescanStopMessageID.setTimestamp(currentNotifyMessageID.getTimestamp() + 1);
                  rescanStopMessageID.setSequenceID((short) 0);
                }
 
                // The unbounded scanner is closed before it is replaced; the finally block closes
                // whichever scanner is current when the scan ends.
                if (partitionScanner != null) {
                  try {
                    partitionScanner.close();
                  } catch (IOException ex) {
                    LOG.error("Message scanner received IOException when closing partition scanner for subscriber:" + subscriberIdentifier, ex);
                  }
                }

                partitionScanner = this.getPartitionScanner(env, rescanStopMessageID);
                // Cells from this bounded rescan go through the normal queuing loop below, and its
                // hasMoreMessages decides whether the do-while goes on.
                hasMoreMessages = partitionScanner.next(kvs);
                if (LOG.isDebugEnabled()) {
                  LOG.debug("Result of scan is null: " + " stop message id of confirm scan: startMessageID(" + lastMessageIDForScan
                      + ") stopMessageID(" + rescanStopMessageID  + ") kvs.size(" + kvs.size() + ")");
                }
                if (kvs.size() == 0) {//no data res to shift , so update lastMessageIDForScan to currentNotifyMessageID
                  // The position becomes the notify ID itself, not one past it, so a later
                  // notification still passes the check at the top of the loop and scans from
                  // there.
                  lastMessageIDForScan.setTimestamp(currentNotifyMessageID.getTimestamp());
                  lastMessageIDForScan.setSequenceID(currentNotifyMessageID.getSequeceID());
                  if (LOG.isDebugEnabled()) {
                    LOG.debug("Result of scan is null: update lastMessageIDForScan(" + lastMessageIDForScan + ")");
                  }
                }
              }
              scanMsgCount += kvs.size();
              for (Cell kv : kvs) {
                TMessage message = parseMessage(kv);
                try {
                  // Blocks while the queue is full; the scan position advances only for a message
                  // that entered the queue.
                  messageQueue.put(message);
                  inQueueCount++;
                  updateStartMessageIDForScan(message);
                } catch (InterruptedException iex) {
                  scanFailedCount++;
                  LOG.info("Message scanner received InterruptedException when waiting to put message into buffer for subscriber:" + subscriberIdentifier + ". Message:" + formatMessagePartitionAndID(message));
                }
                // Leaves the rest of the row's cells unqueued once stop is requested.
                if (this.isStopped()) {
                  break;
                }
              }
            } while (!this.isStopped() && hasMoreMessages);
          } catch (IOException ex) {
            // An IOException from opening or reading the scanner ends this scan only; the scanner
            // then waits for the next notification.
            scanFailedCount++;
            LOG.error("Received unexpected exception when processing messages for subscriber:" + subscriberIdentifier, ex);
          } finally {
            if (partitionScanner != null) {
              try {
                partitionScanner.close();
              } catch (IOException ex) {
                LOG.error("Message scanner received IOException when closing partition scanner for subscriber:" + subscriberIdentifier, ex);
              }
            }
          }
        }
        // Runs after every pass, including skipped ones, so the scanner idles until the next
        // notifyForNewMessages call or stop.
        this.waitForNewMessagesIfNecessary();
      }
      // Counted down only after the loop exits, which lets stop's wait for the scanner return.
      messageScannerStoppedLatch.countDown();
    }

    /**
     * With no start ID from the subscriber, scanning starts at (0,0).
     */
    private void processStartMessageID(PartitionSubscriber subscriber) {
      MessageID startMessageID = subscriber.getStartMessageID();
      if (startMessageID != null) {
        lastMessageIDForScan.setTimestamp(startMessageID.getTimestamp());
        lastMessageIDForScan.setSequenceID(startMessageID.getSequeceID());
      } else {
        lastMessageIDForScan.setTimestamp(0L);
        lastMessageIDForScan.setSequenceID((short) 0);
      }
      LOG.info("Processed start message id for subscriber:" + subscriberIdentifier 
              + ". Start message id:" + lastMessageIDForScan.getTimestamp() + ":" + lastMessageIDForScan.getSequeceID());
    }

    private InternalScanner getPartitionScanner(CoprocessorEnvironment e) throws IOException {
        // The stop row is built from the largest timestamp and sequence values.
        return getPartitionScanner(e, new MessageID(Long.MAX_VALUE, Short.MAX_VALUE));
    }
    /**
     * HBase scans include the start row and exclude the stop row, so the scan covers IDs from the
     * position up to just before stopMessageID; each topic becomes one column of the proxy's
     * family.
     */
    private InternalScanner getPartitionScanner(CoprocessorEnvironment e, MessageID stopMessageID) throws IOException {
      try {
        Scan scan = new Scan();
        scan.setStartRow(messageProxy.makeKeyValueRow(partitionID, lastMessageIDForScan));
        scan.setStopRow(messageProxy.makeKeyValueRow(partitionID, stopMessageID));
        scan.setCaching(HQueueConstants.DEFAULT_SCAN_CACHING);
        scan.setMaxVersions(HQueueConstants.DEFAULT_SCAN_MAX_VERSION);
        if (topics != null) {
          for (String topic : topics) {
            scan.addColumn(messageProxy.getFamily(), Bytes.toBytes(topic));
          }
        }
        if (tags != null && tags.size() > 0) {
          scan.setFilter(new TagFilter(tags));
        }
        if (LOG.isTraceEnabled()) {
          LOG.trace("[" + subscriberIdentifier + "] InternalScanner:" + scan.toString());
        }
        // The caller owns the returned scanner and must close it.
        return ((RegionCoprocessorEnvironment) e).getRegion().getScanner(scan);
      } catch (IOException ex) {
        LOG.error("Message scanner received IOException when getting partition scanner for subscriber:" + subscriberIdentifier);
        // Rethrown after logging so run's catch counts the scan failure.
        throw ex;
      }
    }

    /**
     * Builds the message from the cell: partition from the worker, ID parsed by the message proxy,
     * topic from the qualifier, value from the cell value; a cell without tags leaves the
     * message's tags unset.
     */
    private TMessage parseMessage(Cell kv) {
      TMessage message = new TMessage();
      message.setPartitionID(partitionID);
      long timestamp = messageProxy.parseTimestamp(kv);
      short sequenceID = messageProxy.parseSequenceID(kv);
      TMessageID messageID = new TMessageID(timestamp, sequenceID);
      message.setId(messageID);
      message.setTopic(CellUtil.cloneQualifier(kv));
      message.setValue(CellUtil.cloneValue(kv));
      // Tags are read only when the cell has tags bytes. A cell read from a store file keeps them in
      // an array of their own, which may start at offset 0 and is not a KeyValue's.
      if (kv.getTagsLength() > 0) {
        Set<String> tags = new HashSet<String>();
        List<Tag> tagLst = Tag.asList(kv.getTagsArray(), kv.getTagsOffset(), kv.getTagsLength());
        for (Tag tag : tagLst) {
          // Each tag's value is decoded as a string; duplicate tag values collapse in the set.
          tags.add(Bytes.toString(tag.getValue()));
        }
        message.setTags(tags);
      }
      return message;
    }

    /**
     * Moves the position one past the message, rolling the sequence over: (100,5) gives (100,6),
     * and (100,32767) gives (101,0).
     */
    private void updateStartMessageIDForScan(TMessage message) {
      if (message.getId().getSequenceID() < Short.MAX_VALUE) {
        lastMessageIDForScan.setTimestamp(message.getId().getTimestamp());
        lastMessageIDForScan.setSequenceID((short) (message.getId().getSequenceID() + 1));
      } else {
        lastMessageIDForScan.setTimestamp(message.getId().getTimestamp() + 1);
        lastMessageIDForScan.setSequenceID((short) 0);
      }
    }

    private String formatMessagePartitionAndID(TMessage message) {
      // Returns an empty string for null; otherwise a form like "3_100_5" (partition, timestamp,
      // sequence).
      if (message == null) {
        return "";
      }
      StringBuffer buf = new StringBuffer();
      buf.append(message.getPartitionID()).append("_").append(message.getId().getTimestamp()).append("_")
              .append(message.getId().getSequenceID());
      return buf.toString();
    }

    private boolean hasBeenNotifiedForNewMessages() {
      // getAndSet clears the flag, so one notification satisfies exactly one wait.
      return flagForNewMessages.getAndSet(false);
    }

    private void waitForNewMessagesIfNecessary() {
      this.newMessageLock.lock();
      try {
        // The loop re-checks after each wakeup and waits only while no notification is pending and
        // the scanner is running.
        while (!this.isStopped() && !this.hasBeenNotifiedForNewMessages()) {
          this.newMessageCond.await();
        }
      } catch (InterruptedException iex) {
        // An interrupt, such as the one from stop, ends the wait; run then re-checks its stop
        // flag.
        LOG.error("Message scanner received InterruptedException when waiting for new messages for subscriber:" + subscriberIdentifier);
      } finally {
        this.newMessageLock.unlock();
      }
    }

    public void notifyForNewMessages() {
      this.newMessageLock.lock();
      try {
        // Set and signalled under the lock the waiter holds while checking the flag, so a
        // notification cannot slip in between the check and the await.
        flagForNewMessages.set(true);
        this.newMessageCond.signal();
      } finally {
        this.newMessageLock.unlock();
      }
    }

    @Override
    public boolean isStopped() {
      return isStopped.get();
    }

    /**
     * Only sets the flag; the worker interrupts the thread afterwards to wake it from a blocking
     * call.
     */
    public void stop(String msg) {
      if (isStopped()) {
        return;
      }
      LOG.info("Message scanner for subscriber:" + subscriberIdentifier + " is requested to stop(" + msg + ").");
      isStopped.set(true);
    }

  }

  /**
   * Connects to the subscriber, then repeatedly takes one message from the queue into a batch and
   * ships the batch when needShipMessages says so; it owns the Thrift transport and the checkpoint
   * chore.
   */
  private class MessageSender extends HasThread implements Stoppable {

    private final Log LOG = LogFactory.getLog(MessageSender.class);

    private SubscriptionWorker subscriptionWorker;
    private TTransport transport;
    private HQueueSubscriberService.Client subscriberClient;
    /**
     * Running totals for the current batch, reset only after a successful ship.
     */
    private int subscriptionCurrentSize = 0;
    private int subscriptionCurrentNumber = 0;
    /**
     * Only touched by the sender thread; a batch whose ship failed stays here.
     */
    private final List<TMessage> messagesToBeShipped = new LinkedList<TMessage>();
    private ReadWriteLock LATEST_START_MESSAGE_ID_RW_LOCK = new ReentrantReadWriteLock();
    /**
     * ID of the last message in the last successfully shipped batch; written under the write lock
     * by the sender, copied under the read lock by the chore, and returned directly by
     * getProcessedMessageID.
     */
    private MessageID latestStartMessageID = new MessageID(0L, (short) 0);
    
    private CheckpointUpdateChore checkpointUpdateChore;
    private AtomicBoolean isStopped = new AtomicBoolean(false);
    /**
     * True while shipMessages runs; stop uses it to choose between waiting on stopWaitObj and
     * interrupting.
     */
    private AtomicBoolean isShippingMessages = new AtomicBoolean(false);
    /**
     * Monitor that run notifies on exit, waking a stop call that waits for an in-flight ship.
     */
    private Object stopWaitObj = new Object();

    public MessageSender(SubscriptionWorker subscriptionWorker) {
      this.subscriptionWorker = subscriptionWorker;
    }

    @Override
    public void run() {
      try {
        // On failure the worker has usually already been stopped by the retry path; the stopped
        // flag and the latch countdown let startup return false.
        boolean isConnected = tryToConnectToSubscriber();
        if (!isConnected) {
          LOG.error("Message sender cann't connect to subscriber [" + subscriberIdentifier + "], thread interrupted! ");
          isStopped.set(true);
          messageSenderStartedLatch.countDown();
          return;
        }
        // Scheduled only after a successful connection, with this sender as the chore's stopper.
        tryToStartCheckpointUpdater(checkpointInterval, this);
        messageSenderStartedLatch.countDown();
        while (!this.isInterrupted() && !this.isStopped()) {
          try {
            TMessage message = null;
            try {
              // Blocks until a message arrives; an interrupt leaves message null and counts a send
              // failure.
              message = messageQueue.take();
              outQueueCount++;
            } catch (InterruptedException iex) {
              sendFailedCount++;
              LOG.info("Received InterruptedException when take message from buffer for subscriber:" + subscriberIdentifier);
            }
            if (this.isStopped()) {
              // One can only be in 2 states:
              // 1. it is already in stopping state before the message becomes null.
              // 2. the thread is interrupted because stopping or requested to stop by an user
              //    and the message is null 
              // so it is ok to stop the thread.
              break;
            }
            // Null when take was interrupted, so nothing is added to the batch.
            if (message != null) {
              messagesToBeShipped.add(message);
              this.subscriptionCurrentSize += this.estimateMessageSize(message);
              this.subscriptionCurrentNumber++;
            }
            // Checked after every message, so a batch ships as soon as a limit is reached or the
            // queue runs empty.
            if (this.needShipMessages()) {

              isShippingMessages.set(true);
              this.shipMessages();
              isShippingMessages.set(false);
            }
          } catch (Throwable ex) {
            sendFailedCount++;
            LOG.error("Message sender received unexpected exception when shipping messages for subscriber:" + subscriberIdentifier, ex);
          }
        }
      } catch (Throwable ex) {
        sendFailedCount++;
        LOG.error("Received unexpected exception when shipping messages for subscriber:" + subscriberIdentifier, ex);
      }

      // Wakes a stop call waiting for the current ship to finish; notify wakes a single waiter.
      synchronized (stopWaitObj) {
        stopWaitObj.notify();
        LOG.info("notify stopWaitObj");
      }
      // Transport close and chore cancel happen before the stopped latch is counted down, so the
      // worker's stop returns only after both.
      this.tryToCloseTransport();
      this.tryToStopCheckpointUpdater();

      messageSenderStoppedLatch.countDown();
    }

    /**
     * Each attempt opens a new framed transport with the compact protocol to the current IP and
     * port; a failed open uses a retry, and exhaustion stops the whole worker and returns false;
     * it also returns false if the sender is stopped during retries.
     */
    private boolean tryToConnectToSubscriber() {
      RetryCounter retryCounter = connectToSubscriberRCF.create();
      while (!this.isStopped()) {
        try {
          LOG.debug("Message sender try to connect to subscriber:" + subscriberIdentifier);
          transport = new TFramedTransport(new TSocket(subscriberIP, subscriberPort));
          transport.open();
          TProtocol protocol = new TCompactProtocol(transport);
          subscriberClient = new HQueueSubscriberService.Client(protocol);
          LOG.info("Connected to subscriber:" + subscriberIdentifier);
          return true;
        } catch (TTransportException ex) {
          LOG.error("Unable to open thrift transport for subscriber:" + subscriberIdentifier, ex);
          if (transport != null && transport.isOpen()) {
            transport.close();
            transport = null;
          }
          if (!retryCounter.shouldRetry()) {
            LOG.info("Retry counter exhausted for subscriber:" + subscriberIdentifier + ", request to stop.");
            // Set before stop so the worker reports the self-stop to the coprocessor.
            this.subscriptionWorker.isSelfStop.set(true);
            this.subscriptionWorker.stop("Message Sender Connect To Subscriber Retry Counter Exhausted");
            return false;
          }
          try {
            retryCounter.sleepUntilNextRetry();
          } catch (InterruptedException ie) {
            LOG.debug("Interrupted while sleeping between retries.");
          }
          retryCounter.useRetry();
        }
      }
      return false;
    }

    /**
     * ScheduledChore stops running once its stopper reports stopped, so the chore ends with the
     * sender even without the explicit cancel.
     */
    private void tryToStartCheckpointUpdater(int checkpointInterval, Stoppable stopper) {
      LOG.info("Try to start checkpoint updater for subscriber:" + subscriberIdentifier);
      checkpointUpdateChore = new CheckpointUpdateChore(checkpointInterval, stopper);
      choreService.scheduleChore(checkpointUpdateChore);
      LOG.info("Checkpoint updater for subscriber:" + subscriberIdentifier + " started.");
    }

    private void tryToStopCheckpointUpdater() {
      if (checkpointUpdateChore != null) {
        checkpointUpdateChore.cancel();
      }
    }

    /**
     * Periodically saves the position after the last shipped message to ZooKeeper, skipping runs
     * where nothing new was shipped.
     */
    private class CheckpointUpdateChore extends ScheduledChore {

      private final Log LOG = LogFactory.getLog(CheckpointUpdateChore.class);

      /**
       * The last ID written to ZooKeeper; it starts at (0,0), the same as latestStartMessageID, so
       * no write happens until a batch has shipped.
       */
      private MessageID lastMessageID = new MessageID(0L, (short) 0);
      private Stoppable stopper;
      public CheckpointUpdateChore(int sleepTime, Stoppable stopper) {
        // The interval is in milliseconds, from the worker's checkpoint setting.
        super("CheckpointUpdater", stopper, sleepTime);
        this.stopper = stopper;
        LOG.info("Checkpoint Update Chore runs every " + sleepTime + " ms");
      }

      /**
       * The read lock keeps the sender from changing the timestamp and sequence of the latest id
       * halfway through copying it. The checkpoint is written from the copy after the lock is
       * released, since a write that keeps failing stops the worker, which waits for the sender.
       */
      @Override
      protected void chore() {
        MessageID latestMessageID = null;
        MessageSender.this.LATEST_START_MESSAGE_ID_RW_LOCK.readLock().lock();
        try {
          if (this.needUpdate()) {
            latestMessageID = new MessageID(MessageSender.this.latestStartMessageID);
          }
        } finally {
          MessageSender.this.LATEST_START_MESSAGE_ID_RW_LOCK.readLock().unlock();
        }
        if (latestMessageID != null) {
          this.tryToUpdateSubscriberStates(latestMessageID);
        }
      }

      private boolean needUpdate() {
        // Equal IDs mean nothing shipped since the last write, so the ZooKeeper write is skipped.
        if (lastMessageID == null || MessageSender.this.latestStartMessageID == null) {
          return false;
        }
        return lastMessageID.compareTo(MessageSender.this.latestStartMessageID) != 0;
      }

      /**
       * Writes the ID after the last shipped message, retrying on KeeperException; lastMessageID
       * changes only after a successful write, so a failed run is retried next period, and
       * exhaustion stops the worker; e.g. last shipped (300,4) is stored as start (300,5).
       */
      private void tryToUpdateSubscriberStates(MessageID latestMessageID) {
        MessageID nextStartMessageID = this.prepareNextStartMessageID(latestMessageID);
        RetryCounter retryCounter = updateSubscriberStatesRCF.create();
        // Stops retrying without writing once the sender has stopped.
        while (!stopper.isStopped()) {
          try {
            subscriptionZK.updateSubscriberStartMessageID(queueName, partitionID, subscriberName, nextStartMessageID.getTimestamp(),
                    nextStartMessageID.getSequeceID(),
                    notifyMessageID.getTimestamp());
            LOG.info("Message sender checkpoint updater updates start message id for subscriber:" + subscriberIdentifier 
                    + ". Latest start message id:" + nextStartMessageID.getTimestamp() + ":" + nextStartMessageID.getSequeceID());
            if (LOG.isDebugEnabled()) {
              LOG.debug(String.format("[" + subscriberIdentifier + "] counter info: "
                      + "scanMsgCount(%d) inQueueCount(%d) "
                      + "scanFailedCount(%d) outQueueCount(%d) sendSuccessCount(%d) sendFailedCount(%d) tryToShipFailedCount(%d)",
                      scanMsgCount, inQueueCount, scanFailedCount, outQueueCount, sendSuccessCount, sendFailedCount, tryToShipFailedCount));
            }
            lastMessageID.setTimestamp(latestMessageID.getTimestamp());
            lastMessageID.setSequenceID(latestMessageID.getSequeceID());
            return;
          } catch (KeeperException ex) {
            LOG.error("Received unexpected exception when updating start message id for subscriber:" + subscriberIdentifier, ex);
            if (!retryCounter.shouldRetry()) {
              LOG.debug("Retry counter exhausted for subscriber:" + subscriberIdentifier + ", request to stop.");
              MessageSender.this.subscriptionWorker.isSelfStop.set(true);
              MessageSender.this.subscriptionWorker.stop("Retry Counter Exhausted");
              return;
            }
            try {
              retryCounter.sleepUntilNextRetry();
            } catch (InterruptedException ie) {
              LOG.debug("Interrupted while sleeping between retries.");
            }
            retryCounter.useRetry();
          }
        }
      }

      /**
       * Same rollover as the scanner: (300,4) gives (300,5) and (300,32767) gives (301,0).
       */
      private MessageID prepareNextStartMessageID(MessageID latestMessageID) {
        MessageID messageID = new MessageID();
        if (latestMessageID.getSequeceID() < Short.MAX_VALUE) {
          messageID.setTimestamp(latestMessageID.getTimestamp());
          messageID.setSequenceID((short) (latestMessageID.getSequeceID() + 1));
        } else {
          messageID.setTimestamp(latestMessageID.getTimestamp() + 1);
          messageID.setSequenceID((short) 0);
        }
        return messageID;
      }

    }

    /**
     * With a number capacity of 100, the 100th buffered message triggers a ship; with fewer, a
     * ship also happens when the queue has been drained and the batch is not empty, so quiet
     * periods do not hold messages back.
     */
    private boolean needShipMessages() {
      if (this.subscriptionCurrentSize >= subscriptionSizeCapacity
              || this.subscriptionCurrentNumber >= subscriptionNumberCapacity) {
        return true;
      } else {
        if (messageQueue.isEmpty() && !messagesToBeShipped.isEmpty()) {
          return true;
        } else {
          return false;
        }
      }
    }

    /**
     * ClassSize.align rounds up to a multiple of 8: topic 5 bytes and value 20 bytes give align(8
     * + 24 + 4 + 8) = align(44) = 48; null counts as 0.
     */
    private int estimateMessageSize(TMessage message) {
      if (message == null) {
        return 0;
      }
      return ClassSize.align(ClassSize.align(message.getTopic().length) + ClassSize.align(message.getValue().length) + 4 + 8);
    }

    /**
     * On success, counts the batch, records the last message's ID for the checkpoint and clears
     * the batch; on failure the batch and its totals are kept for the next ship.
     */
    private void shipMessages() {
      if (messagesToBeShipped == null || messagesToBeShipped.isEmpty()) {
        LOG.info("Message sender was given 0 messages to ship to subscriber:" + subscriberIdentifier);
        return;
      }
      boolean success = this.tryToShipMessagesToSubscriber();
      if (success) {
        sendSuccessCount += messagesToBeShipped.size();
        // The last message added to the batch is the last one taken from the queue.
        updateLatestStartMessageID(messagesToBeShipped.get(messagesToBeShipped.size() - 1));
        this.cleanupOldMessages();
      }
    }

    private void updateLatestStartMessageID(TMessage message) {
      LATEST_START_MESSAGE_ID_RW_LOCK.writeLock().lock();
      try {
        this.latestStartMessageID.setTimestamp(message.getId().getTimestamp());
        this.latestStartMessageID.setSequenceID(message.getId().getSequenceID());
      } finally {
        LATEST_START_MESSAGE_ID_RW_LOCK.writeLock().unlock();
      }
    }

    /**
     * Sends the whole batch in one call; a return of 0 means success, and any other return or a
     * TException uses a retry, so with up to N retries the call is made at most N+1 times before
     * the worker stops itself.
     */
    private boolean tryToShipMessagesToSubscriber() {
      RetryCounter retryCounter = shipMessagesToSubscriberRCF.create();
      while (!this.isStopped()) {
        try {
          int ret = subscriberClient.consumeMessages(messagesToBeShipped);
          if (ret == 0) {
            return true;
          }
        } catch (TException ex) {
          tryToShipFailedCount++;
          LOG.error("Message sender received unexpected exception when shipping messages to subscriber:" + subscriberIdentifier, ex);
          if (this.isStopped()) {
            return false;
          }
        }
        if (!retryCounter.shouldRetry()) {
          LOG.info("Message sender retry counter exhausted for subscriber:" + subscriberIdentifier + ", request to stop.");
          // Cleared before calling stop from the sender's own thread, so MessageSender.stop takes
          // the interrupt branch instead of waiting on stopWaitObj, which only this same thread
          // would notify.
          isShippingMessages.set(false);
          this.subscriptionWorker.isSelfStop.set(true);
          this.subscriptionWorker.stop("Message Sender Ship Messages Retry Counter Exhausted");
          return false;
        }
        try {
          retryCounter.sleepUntilNextRetry();
        } catch (InterruptedException ie) {
          LOG.debug("Message sender received Interrupted while sleeping between retries.");
        }
        retryCounter.useRetry();
      }
      return false;
    }

    /**
     * Resets the batch and both totals together so the size and number limits always describe the
     * current batch.
     */
    private void cleanupOldMessages() {
      if (messagesToBeShipped != null) {
        messagesToBeShipped.clear();
      }
      this.subscriptionCurrentNumber = 0;
      this.subscriptionCurrentSize = 0;
    }

    /**
     * Called from run's exit, updateSubscriberAddress and stop; the field is set to null after
     * closing, so later calls only log.
     */
    private void tryToCloseTransport() {
      LOG.info("Try to close message sender transport for subscriber:" + subscriberIdentifier);
      if (transport != null && transport.isOpen()) {
        transport.close();
        transport = null;
      }
      LOG.info("Message sender transport for subscriber:" + subscriberIdentifier + " closed.");
    }

    @Override
    public boolean isStopped() {
      return isStopped.get();
    }

    /**
     * If a ship is in progress, waits up to the ship timeout for run to notify stopWaitObj, then
     * closes the transport if the ship is still running so the blocking Thrift call fails;
     * otherwise it interrupts the thread to wake it from take.
     */
    public void stop(String msg) {
      if (this.isStopped()) {
        return;
      }
      LOG.info("Message sender for subscriber:" + subscriberIdentifier + " is requested to stop(" + msg + ").");
      this.isStopped.set(true);
      if (isShippingMessages.get()) {
          synchronized (stopWaitObj) {
            try {
              LOG.info("stopWaitObj is waiting");
              stopWaitObj.wait(HQueueConstants.DEFAULT_WORKER_SHIP_MESSAGES_TIMEOUT);
              LOG.info("stopWaitObj is awake (notifyed or timeout) ");
            } catch (InterruptedException e) {
              e.printStackTrace();
            } finally {
              if (isShippingMessages.get()) {
                LOG.info("Message sender is still shipping message , try to close transport");
                tryToCloseTransport();
              }
            }
          }

      } else {
        this.interrupt();
      }

        
    }

  }

  private String generateSubscriberIdentifier() {
    StringBuffer buf = new StringBuffer();
    buf.append(subscriberName).append("_").append(subscriberAddress).append("_")
            .append(partitionID).append("_").append(queueName);
    return buf.toString();
  }

  public String getQueueName() {
    return queueName;
  }

  /**
   * Does not rebuild subscriberIdentifier or affect a running scanner's partition and queue
   * logging.
   */
  public void setQueueName(String queueName) {
    this.queueName = queueName;
  }

  public short getPartitionID() {
    return partitionID;
  }

  /**
   * Does not rebuild subscriberIdentifier; the scanner reads partitionID for each new scan and
   * message.
   */
  public void setPartitionID(short partitionID) {
    this.partitionID = partitionID;
  }

  public String getSubscriberName() {
    return subscriberName;
  }

  public String getSubscriberAddress() {
    return subscriberAddress;
  }

  public int getMaxRetriesMultiplier() {
    return maxRetriesMultiplier;
  }

  public int getSleepForRetries() {
    return sleepForRetries;
  }

  public int getSubscriptionSizeCapacity() {
    return subscriptionSizeCapacity;
  }

  public int getSubscriptionNumberCapacity() {
    return subscriptionNumberCapacity;
  }

  @Override
  public String toString() {
    return this.subscriberIdentifier;
  }

  /**
   * Returns the notify ID object itself, not a copy.
   */
  public MessageID getLatestMessageID() {
    return notifyMessageID;
  }
  /**
   * Requires startup to have created the sender, and returns the sender's live ID object, which
   * later ships keep updating.
   */
  public MessageID getProcessedMessageID() {
    return messageSender.latestStartMessageID;
  }
}
