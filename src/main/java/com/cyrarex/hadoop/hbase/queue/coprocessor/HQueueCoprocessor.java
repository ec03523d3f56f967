/*
 * Turns each region of a queue table into a message store with an ordered message ID, and pushes
 * new messages to subscribers. In preBatchMutate, each Put of message length is rewritten in place
 * with a (millisecond timestamp, sequence) ID. postPut then wakes the region's subscription
 * workers once per batch per handler thread. Subscriptions come from ZooKeeper: start loads them,
 * postOpen starts the workers, and ZooKeeper events, a periodic health check and worker self-stops
 * rebuild them through refreshSubscriptionsAndWorkers. Compaction selection is narrowed to
 * reference files, and one monitor Thrift server per JVM is reference-counted across all
 * instances.
 */
package com.cyrarex.hadoop.hbase.queue.coprocessor;

import com.cyrarex.hadoop.hbase.queue.client.MessageID;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.common.message.MessageProxy;
import com.cyrarex.hadoop.hbase.queue.common.message.MessageProxyManager;
import com.cyrarex.hadoop.hbase.queue.common.util.ConfigurationUtil;
import com.cyrarex.hadoop.hbase.queue.common.util.HQueueUtil;
import com.cyrarex.hadoop.hbase.queue.coprocessor.monitor.MonitorThriftServer;
import com.cyrarex.hadoop.hbase.queue.coprocessor.subscription.PartitionRange;
import com.cyrarex.hadoop.hbase.queue.coprocessor.subscription.PartitionSubscriber;
import com.cyrarex.hadoop.hbase.queue.coprocessor.subscription.PartitionSubscription;
import com.cyrarex.hadoop.hbase.queue.coprocessor.subscription.SubscriptionWorker;
import com.cyrarex.hadoop.hbase.queue.coprocessor.subscription.SubscriptionZKListener;
import com.cyrarex.hadoop.hbase.queue.coprocessor.subscription.SubscriptionZooKeeper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hadoop.hbase.regionserver.Store;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.zookeeper.KeeperException;

/**
 * Implements Abortable because the instance is handed to its own ZooKeeperWatcher, so ZooKeeper
 * failures arrive through abort().
 */
public class HQueueCoprocessor extends BaseRegionObserver implements Abortable {
    private static final Log LOG = LogFactory.getLog(HQueueCoprocessor.class);
    /**
     * Prefix of the ZooKeeper watcher identifier built in getCoprocessorIdentifier, followed by
     * "@" and the region name.
     */
    public static final String HQUEUE_COPROCESSOR = "hqueue_coprocessor";

    /**
     * Per-millisecond message counter, only read and written inside synchronized(this) in
     * preBatchMutate; it is reset to 0 whenever the clock differs from lastTimestamp.
     */
    private short sequenceIDCounter = 0;
    /**
     * Millisecond of the last ID handed out; together with sequenceIDCounter it keeps IDs unique
     * and increasing within this region.
     */
    private long lastTimestamp = 0;
    private String queueName;
    private MessageProxy messageProxy;
    private PartitionRange partitionRange;
    private SubscriptionZooKeeper subscriptionZK;
    private CoprocessorEnvironment env;
    private Configuration conf;
    
    /**
     * Set by abort() and reported by isAborted(); nothing else clears it.
     */
    private AtomicBoolean abortRequested = new AtomicBoolean(false);

    /**
     * Guards partitionSubscriptions. Code that takes both locks takes this one first and the
     * worker lock second, in initSubscriptionWorkers and refreshSubscriptionsAndWorkers alike.
     */
    private ReadWriteLock PARTITION_SUBSCRIPTIONS_RW_LOCK = new ReentrantReadWriteLock();
    private List<PartitionSubscription> partitionSubscriptions = new LinkedList<PartitionSubscription>();
    private ReadWriteLock SUBSCRIPTION_WORKERS_RW_LOCK = new ReentrantReadWriteLock();
    /**
     * Copy-on-write so postPut can iterate it without the worker lock, and refresh and cleanup can
     * remove entries while looping over a snapshot.
     */
    private List<SubscriptionWorker> subscriptionWorkers = new CopyOnWriteArrayList<SubscriptionWorker>();

    private ScheduledExecutorService zkHealthCheckScheduler;
    private ScheduledFuture<?> zkHealthCheckHandler;
    /**
     * Stays null unless postOpen runs with subscriptions enabled; subscriptionWorkerStoppedSelf
     * checks for that.
     */
    private ScheduledThreadPoolExecutor selfStopOprScheduler = null;
    
    private String regionName;
    private String regionServerName;
    
    /**
     * Static per-thread flag, shared by all instances on the same handler thread. preBatchMutate
     * clears it, and postPut sets it after waking the workers, so the remaining Puts of that batch
     * on that thread skip notification.
     */
    private static final ThreadLocal<AtomicBoolean> notifyFlag = new ThreadLocal<AtomicBoolean>();
    private boolean isSubscriptionEnabled;
    private boolean isCompactionEnabled;
    /**
     * Highest message ID already announced. Every worker receives this same object, and postPut
     * updates it in place under synchronized(this).
     */
    private MessageID notifyMessageID = new MessageID(0L, (short) 0);
    
    /**
     * One server per JVM, shared by every instance. shareMonitorCount counts the instances that
     * started; both are only touched while holding the HQueueCoprocessor.class lock.
     */
    private static MonitorThriftServer monitorThriftServer;
    private static Integer shareMonitorCount = 0;
    
    /**
     * When compaction is disabled and fewer than this many files are candidates,
     * preCompactSelection keeps only reference files.
     */
    private int compactionHfileNumThreshold;
    
    /**
     * Reads the region's identity, its queue name with the namespace removed, and the queue
     * configuration. It then builds the message proxy and the partition range, and with
     * subscriptions enabled it opens ZooKeeper and loads subscriptions. Workers are not created
     * here but in postOpen. Every exception is wrapped in an IOException.
     */
    @Override
    public void start(CoprocessorEnvironment e) throws IOException {
        try {
            if(LOG.isDebugEnabled()) {
                LOG.debug(String.format("RegionCoprocessorEnvironment configuration(%s), region(%s), regionInfo(%s), sharedData(%s)",
                                        e.getConfiguration(), ((RegionCoprocessorEnvironment)e).getRegion(), 
                                        ((RegionCoprocessorEnvironment)e).getRegion().getRegionInfo(),
                                        ((RegionCoprocessorEnvironment)e).getSharedData()));
            }
            
            // Used only as the "[region]" prefix in log lines.
            this.regionName = ((RegionCoprocessorEnvironment)e).getRegion().toString();
            this.regionServerName = ((RegionCoprocessorEnvironment) e).getRegionServerServices()
            		.getServerName().getHostname();
            this.env = e;
            this.queueName = ((RegionCoprocessorEnvironment)e).getRegion().getTableDesc().getNameAsString();
            this.queueName = HQueueUtil.getNoNSQueueName(queueName);
            this.conf = ConfigurationUtil.applyHQueueRelatedKeysToConf(e.getConfiguration());

            MessageProxyManager.clearCache(queueName);
            this.messageProxy = MessageProxyManager.getQueueMessageProxy(conf, queueName);
            // Must come after messageProxy is set, because parsing region keys goes through
            // messageProxy. A null result leaves the region with no partitions, and the
            // subscription load and refresh then do nothing.
            this.partitionRange = parsePartitionRange(e);
            
            this.isSubscriptionEnabled = conf.getBoolean(HQueueConstants.HQUEUE_SUBSCRIPTION_ENABLE,
                    HQueueConstants.DEFAULT_HQUEUE_SUBSCRIPTION_ENABLE);
            LOG.info(String.format("[%s] Subscription enabled flag of queue(%s) : %s", 
                                   this.regionName, queueName, this.isSubscriptionEnabled));
            if(this.isSubscriptionEnabled) {
                // Identifier is HQUEUE_COPROCESSOR + "@" + region name; passing this as the
                // Abortable routes watcher failures to abort().
                ZooKeeperWatcher zkw = new ZooKeeperWatcher(conf, getCoprocessorIdentifier(e), this);
                SubscriptionZKListener listener = new SubscriptionZKListener(this, zkw);
                zkw.registerListener(listener);
                this.subscriptionZK = new SubscriptionZooKeeper(zkw);
                // Only fills partitionSubscriptions; any load failure is logged there, so start
                // still succeeds with zero subscriptions.
                initPartitionSubscriptions();
            }
            
            // Unlike the subscription flag, the fallback here is a literal false.
            isCompactionEnabled = conf.getBoolean(HQueueConstants.HQUEUE_COMPACTION_ENABLE, false);
            LOG.info(String.format("[%s] Compaction enabled flag of queue(%s) : %s", 
                    this.regionName, queueName, this.isCompactionEnabled));
            
            this.compactionHfileNumThreshold = conf.getInt(
            		HQueueConstants.COMPACTION_HFILE_NUM_THRESHOLD, 
            		HQueueConstants.DEFAULT_COMPACTION_HFILE_NUM_THRESHOLD);
            
            // Runs only after everything above succeeded, so the shared count is raised only for
            // instances whose start completed; stop() lowers it again.
            startMonitorThriftServerIfNotExist();
            
        } catch (Exception ex) {
            // A failed start gets no stop(), so the ZooKeeper session opened above is closed here.
            if (subscriptionZK != null) {
                subscriptionZK.stop();
            }
            throw new IOException(ex);
        }
    }
    
    /**
     * Worker threads, the ZooKeeper health check and the self-stop scheduler start only once the
     * region is open, and only with subscriptions enabled. The field itself is passed, so workers
     * match what start loaded.
     */
    @Override
    public void postOpen(ObserverContext<RegionCoprocessorEnvironment> ctx) {
        if(isSubscriptionEnabled) {
            initSubscriptionWorkers(ctx.getEnvironment(), partitionSubscriptions);
            startZKHealthChecker();
            startSelfStopOprScheduler();
        }
    }
    
    @Override
    public void preBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c,
                               MiniBatchOperationInProgress<Mutation> miniBatchOp) throws IOException {
        // One lock per instance, so concurrent batches on the same region cannot hand out the same
        // (timestamp, sequence) pair.
        synchronized (this) {
            long timestamp = EnvironmentEdgeManager.currentTime();
            // Example: a batch at ms 1000 with three Puts gets 0, 1 and 2; another batch in that
            // same ms continues at 3; a batch at ms 1001 starts again at 0.
            if (timestamp != lastTimestamp) {
                lastTimestamp = timestamp;
                sequenceIDCounter = 0;
            }
            for (int i = 0; i < miniBatchOp.size(); i++) {
                // Only operations still NOT_RUN get an ID; entries already given a status earlier
                // in the batch are skipped.
                if (miniBatchOp.getOperationStatus(i).getOperationStatusCode() == HConstants.OperationStatusCode.NOT_RUN) {
                    Mutation mutation = miniBatchOp.getOperation(i);
                    if (mutation instanceof Put) {
                        // A short's largest value is 32767. When it is reached, the code sleeps
                        // until the clock has moved on, so the next ID starts over at zero with a
                        // new timestamp. Incrementing past 32767 would wrap to
                        // a negative value and break the ordering within that millisecond.
                        if (sequenceIDCounter == Short.MAX_VALUE) {
                            // An interrupt is only logged, and the loop keeps polling until the
                            // clock moves past the exhausted millisecond.
                            while (timestamp == lastTimestamp) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException ie) {
                                    LOG.debug("Received InterruptedException when sleeping.");
                                }
                                timestamp = EnvironmentEdgeManager.currentTime();
                            }
                            // The local timestamp now holds the new millisecond, so this Put and
                            // the rest of the batch are stamped with it.
                            lastTimestamp = timestamp;
                            sequenceIDCounter = 0;
                        }
                        // Post-increment: this Put takes the current value and the counter moves
                        // on for the next one.
                        short sequenceID = sequenceIDCounter++;
                        Put put = (Put)mutation;
                        // A Put whose row length is not a message row length is left as it is,
                        // though it still consumed a sequence number above.
                        if(put.getRow().length == messageProxy.getRowLength()){
                            transformPutToMessage(put, timestamp, sequenceID);
                        }
                    }
                }
            }
            
            if(isSubscriptionEnabled) {
                // Clears this thread's flag so the first postPut of this batch sends a
                // notification again.
                resetNotifyFlag(); //reset notify flag
            }
        }
    }

    /**
     * Runs after each Put is applied. It wakes the workers at most once per batch on this thread,
     * and only for a message newer than the last one announced.
     */
    @Override
    public void postPut(ObserverContext<RegionCoprocessorEnvironment> e, Put put, 
    		WALEdit edit, Durability durability) throws IOException {
        if (isSubscriptionEnabled) {
            if (isNotified()) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Coprocessor has notified all subscription workers for new messages for Region:"
                            + ((RegionCoprocessorEnvironment)this.env).getRegionInfo().getRegionNameAsString() + "@"
                            + queueName);
                }
                return;
            }

            
            // Reads back the ID that transformPutToMessage wrote into the row during
            // preBatchMutate.
            MessageID msgID = messageProxy.parseMessageID(put.getRow());
            synchronized (this) {
                // Moves the shared ID only forward. Example: if (1000,5) was already announced and
                // a Put with (1000,3) completes later, nothing is sent.
                if (msgID.compareTo(this.notifyMessageID) > 0) {
                    this.notifyMessageID.setTimestamp(msgID.getTimestamp());
                    this.notifyMessageID.setSequenceID(msgID.getSequeceID());
                    notifyAllSubscriptionWorkers();
                    // Set only when a notification went out; a Put with an older ID leaves the
                    // flag as it was, so the next Put in the batch checks again.
                    updateNotifyFlag(true);
                }
            }
        }
    }

    /**
     * Leaves normal selection alone when compaction is enabled or candidates reach the threshold.
     * Otherwise it rewrites the candidate list in place and bypasses, so HBase takes this list as
     * the selection.
     */
    @Override
    public void preCompactSelection(final ObserverContext<RegionCoprocessorEnvironment> c, 
                                    final Store store, final List<StoreFile> candidates) throws IOException {
        // with compaction disabled and few files, only reference files are kept as candidates
        if(!isCompactionEnabled && candidates.size() < compactionHfileNumThreshold) {
            // Example: threshold 10 and 4 candidates, one of them a reference file: the list
            // shrinks to that single file.
            List<StoreFile> referenceCandidates = new ArrayList<StoreFile>();
            for(StoreFile candidate : candidates) {
                if(candidate.isReference()) {
                    referenceCandidates.add(candidate);
                    LOG.info("Add reference candidate:" + candidate.toString());
                }
            }
            
            // With no reference files, the list is left empty.
            candidates.clear();
            if (!referenceCandidates.isEmpty()) {
                candidates.addAll(referenceCandidates);
                LOG.info("Compact candidates' number:" + candidates.size());
            }
            
            // Bypass makes HBase use the list as rewritten here instead of running its own
            // selection policy.
            c.bypass();
        }
    }
    
    /**
     * Closes the ZooKeeper session first, so no further events trigger refreshes, then stops the
     * health check, the workers and the self-stop scheduler. The shared monitor count is lowered
     * whether or not subscriptions were enabled.
     */
    @Override
    public void stop(CoprocessorEnvironment e) throws IOException {
        LOG.info("[" + this.regionName + "] Stop HQueue Coprocessor ...");
        if (isSubscriptionEnabled) {
            LOG.info("[" + this.regionName + "] Stop subscription zookeeper ...");
            subscriptionZK.stop();
            LOG.info("[" + this.regionName + "] Subscription zookeeper stopped!");
            stopZKHealthChecker();
            stopAllSubscriptionWorkers();
            stopSelfStopOprScheduler();
        }
        LOG.info("[" + this.regionName + "] HQueue Coprocessor stopped!");
        
        stopMonitorThriftServerIfAllQuit();
    }
    
    /**
     * The returned previous value is not used by preBatchMutate.
     */
    private boolean resetNotifyFlag() {
        return updateNotifyFlag(false);
    }
    
    /**
     * Creates the thread's AtomicBoolean on first use, stores the new value and returns the
     * previous one.
     */
    private boolean updateNotifyFlag(boolean notified) {
        AtomicBoolean flag = notifyFlag.get();
        if(flag == null) {
            flag = new AtomicBoolean(false);
            notifyFlag.set(flag);
        }
        boolean oldFlag = flag.get();
        flag.set(notified);
        
        return oldFlag;
    }
    
    /**
     * A thread that never set the flag counts as not yet notified.
     */
    private boolean isNotified() {
        AtomicBoolean flag = notifyFlag.get();
        if(flag == null) {
            return false;
        }
        else {
            return flag.get();
        }
    }
    
    /**
     * Stops workers but leaves them in the list; cleanupAllStoppedSubscriptionWorkers removes
     * stopped ones on the next refresh. The logged count covers only workers that were still
     * running.
     */
    private void stopAllSubscriptionWorkers() {
        SUBSCRIPTION_WORKERS_RW_LOCK.writeLock().lock();
        try {
            LOG.info("[" + this.regionName + "] Stopping all subscription workers...");
            if(subscriptionWorkers == null) {
                return;
            }
            int workerCount = 0;
            for(SubscriptionWorker worker : subscriptionWorkers) {
                if(!worker.isStopped()) {
                    workerCount ++;
                    worker.stop("[" + this.regionName + "] Request to stop the subscription worker.");
                }
            }
            LOG.info("[" + this.regionName + "] All subscription workers were stopped. Total subscription worker count:" + workerCount);
        }
        finally {
            SUBSCRIPTION_WORKERS_RW_LOCK.writeLock().unlock();
        }
    }
    
    /**
     * Appends the loaded subscriptions under the write lock. A null range, a ZooKeeper error or
     * any other exception only logs, so partitionSubscriptions may stay empty.
     */
    private void initPartitionSubscriptions() {
        if (this.partitionRange == null) {
            LOG.warn("[" + this.regionName + "] Unable to load partition subscriptions, because no partition to process.");
            return;
        }
        
        PARTITION_SUBSCRIPTIONS_RW_LOCK.writeLock().lock();
        try {
            List<PartitionSubscription> subscriptions = loadPartitionSubscriptions();
            if(subscriptions != null) { 
                partitionSubscriptions.addAll(subscriptions);
                LOG.info("[" + this.regionName + "] Load " + partitionSubscriptions.size() + 
                		" partition subscriptions for region:" + ((RegionCoprocessorEnvironment)this.env).getRegionInfo().getRegionNameAsString() + 
                        "@" + queueName + ". Subscription details:" + subscriptions.toString());
            }
        } catch (Exception ex) {
            LOG.error("[" + this.regionName + "] Initialize partition subscriptions error.", ex);
        } finally {
            PARTITION_SUBSCRIPTIONS_RW_LOCK.writeLock().unlock();
        }
    }
    
    /**
     * Returns null on a ZooKeeper error so callers can tell a failed load from an empty one; an
     * InterruptedException still propagates.
     */
    private List<PartitionSubscription> loadPartitionSubscriptions() throws InterruptedException {
    	try {
    		return subscriptionZK.loadPartitionSubscriptions(queueName, this.partitionRange);
    	} catch(KeeperException ex) {
    		LOG.error("[" + this.regionName + "] Received unexpected exception when loading partition subscriptions from zookeeper.", ex);
    		return null;
    	}
    }
    
    private boolean zkIsDown() {
    	return subscriptionZK.zkIsDown();
    }
    
    /**
     * Holds the subscription read lock and the worker write lock in the same order as refresh. It
     * starts one worker per subscriber of each partition and registers it with the monitor server
     * under queue, subscriber and partition.
     */
    private void initSubscriptionWorkers(CoprocessorEnvironment e, List<PartitionSubscription> subscriptions) {
        PARTITION_SUBSCRIPTIONS_RW_LOCK.readLock().lock();
        SUBSCRIPTION_WORKERS_RW_LOCK.writeLock().lock();
        try {
            if (subscriptions == null || subscriptions.isEmpty()) {
                LOG.info("[" + this.regionName + "] No subscription workers to initialize because of no partition subscriptions. Region:" 
                		+ ((RegionCoprocessorEnvironment)e).getRegionInfo().getRegionNameAsString() + "@" + queueName);
                return;
            }

            for (PartitionSubscription partitionSubscription : subscriptions) {
                short partitionID = partitionSubscription.getPartitionID();
                List<PartitionSubscriber> subscribers = partitionSubscription.getSubscribers();
                if (subscribers == null || subscribers.isEmpty()) {
                    LOG.info("[" + this.regionName + "] No partition subscribers, partition:" + partitionID + 
                    		"@" + queueName);
                    continue;
                }

                List<SubscriptionWorker> partitionWorkers = new LinkedList<SubscriptionWorker>();
                for (PartitionSubscriber partitionSubscriber : subscribers) {
                    SubscriptionWorker worker = new SubscriptionWorker(this, e, subscriptionZK,
                            queueName, partitionID, partitionSubscriber, notifyMessageID);
                    worker.startup();
                    partitionWorkers.add(worker);
                    
                    monitorThriftServer
                    	.addSubscriptionWorker(worker.getQueueName(), worker.getSubscriberName(), 
                    			worker.getPartitionID(), worker);
                }
                // A partition's workers join the shared list only after all of them started.
                subscriptionWorkers.addAll(partitionWorkers);
            }
            LOG.info("[" + this.regionName + "] All subscription workers were initialized, workers count:" + subscriptionWorkers.size());
        } finally {
            SUBSCRIPTION_WORKERS_RW_LOCK.writeLock().unlock();
            PARTITION_SUBSCRIPTIONS_RW_LOCK.readLock().unlock();
        }
    }
    
    /**
     * Maps the region's key range to partition IDs through the message proxy. An empty start key
     * means partition 0, and an empty end key (the table's last region) means 32768, one more than
     * the largest short. Any exception gives null, which disables subscription loading for the
     * region.
     */
    private PartitionRange parsePartitionRange(final CoprocessorEnvironment e) {
        try {
            PartitionRange range = new PartitionRange();
            
            byte[] regionStartKey = ((RegionCoprocessorEnvironment)e).getRegionInfo().getStartKey();
            if (regionStartKey == null || regionStartKey.length < 1) {
                range.setStartPartitionID(0);
            }
            else {
                range.setStartPartitionID(messageProxy.parsePartitionID(regionStartKey));
            }

            byte[] regionEndKey = ((RegionCoprocessorEnvironment)e).getRegionInfo().getEndKey();
            if (regionEndKey == null || regionEndKey.length < 1) {
                range.setEndPartitionID(32768);
            }
            else {
                range.setEndPartitionID(messageProxy.parsePartitionID(regionEndKey));
            }

            return range;
        } catch (Exception ex) {
            LOG.error("[" + this.regionName + "] Unable to parse region partion range. Region:" 
            		+ ((RegionCoprocessorEnvironment)e).getRegionInfo().getRegionNameAsString(), ex);
            return null;
        }
    }
    
    /**
     * Called under the worker write lock from refresh. Removing while iterating works because the
     * copy-on-write list loops over a snapshot. Each removed worker is also dropped from the
     * monitor server.
     */
    private void cleanupAllStoppedSubscriptionWorkers() {
        if(this.subscriptionWorkers == null) {
            return;
        }
        for(SubscriptionWorker worker : subscriptionWorkers) {
            if(worker.isStopped()) {
                subscriptionWorkers.remove(worker);
                monitorThriftServer.removeSubscriptionWorker(worker.getQueueName(), worker.getSubscriberName(), 
                		worker.getPartitionID());
            }
        }
    }
    
    /**
     * Resyncs workers with ZooKeeper. It drops stopped workers, reloads subscriptions, starts
     * workers for new subscriber keys, updates changed addresses, and stops workers whose key no
     * longer appears. The key is partitionID + "_" + subscriber name, e.g. partition 3 and
     * subscriber "s1" give "3_s1".
     */
    private void refreshSubscriptionsAndWorkers() {
        if (this.partitionRange == null) {
            LOG.warn("[" + this.regionName + "] Nothing to refresh, because no partitions to process for region:"
            		+ ((RegionCoprocessorEnvironment)this.env).getRegionInfo().getRegionNameAsString() + "@" + queueName);
            return;
        }

        PARTITION_SUBSCRIPTIONS_RW_LOCK.writeLock().lock();
        SUBSCRIPTION_WORKERS_RW_LOCK.writeLock().lock();
        try {
            //clean all stopped subscription workers
            cleanupAllStoppedSubscriptionWorkers();
            
            //load partition subscriptions
            List<PartitionSubscription> loadedSubscriptions = loadPartitionSubscriptions();
            // On a failed load the old subscriptions and running workers stay as they are; only
            // the stopped workers removed above are gone.
            if(loadedSubscriptions == null) {
                LOG.warn("[" + this.regionName + "] Can not load partition subscriptions, nothing to refresh for region:"
                		+ ((RegionCoprocessorEnvironment)this.env).getRegionInfo().getRegionNameAsString() + "@" + queueName);
                return;
            }
            partitionSubscriptions.clear();
            partitionSubscriptions.addAll(loadedSubscriptions);
            LOG.info("[" + this.regionName + "] Refresh subscriptions and workers, load " + partitionSubscriptions.size() +
                     " partition subscriptions for region:" + ((RegionCoprocessorEnvironment)this.env).getRegionInfo().getRegionNameAsString() + "@" + 
                     queueName + " when refreshing. Subscription details:" + loadedSubscriptions.toString());
            
            //create workers for newly subscription
            Map<String, SubscriptionWorker> currentSubscriptionWorkersMap = generateSubscriptionWorkersMap(subscriptionWorkers);
            // Records every key present in the fresh subscriptions; the removal pass below stops
            // any worker missing from it.
            Map<String, Boolean> processedSubscribersMap = new HashMap<String, Boolean>();
            
            for(PartitionSubscription subscription : partitionSubscriptions) {
                short partitionID = subscription.getPartitionID();
                List<PartitionSubscriber> subscribers = subscription.getSubscribers();
                if(subscribers == null || subscribers.isEmpty()) {
                    continue;
                }
                for(PartitionSubscriber subscriber : subscribers) {
                    try {
                        // Same key format as generateSubscriptionWorkersMap and the removal pass;
                        // all three must stay in step.
                        String subscriberKey = (partitionID + "_" + subscriber.getSubscriberName());

                        processedSubscribersMap.put(subscriberKey, Boolean.TRUE);

                        SubscriptionWorker worker = currentSubscriptionWorkersMap.get(subscriberKey);
                        if(worker == null) { //new created subscription
                            worker = new SubscriptionWorker(this, env, subscriptionZK, 
                                                            queueName, partitionID, subscriber, notifyMessageID);
                            worker.startup();
                            subscriptionWorkers.add(worker); //add to workers list
                            monitorThriftServer
                            	.addSubscriptionWorker(worker.getQueueName(), worker.getSubscriberName(), 
                            			worker.getPartitionID(), worker);
                        }
                        else { //update subscriber address if needed
                            // A null new address never overwrites the worker's current one.
                            if(subscriber.getAddress() != null && 
                               !subscriber.getAddress().equals(worker.getSubscriberAddress())) {
                            	LOG.info("Update subscriber address from " + worker.getSubscriberAddress() + " to " + subscriber.getAddress());
                                worker.updateSubscriberAddress(subscriber.getAddress());
                            }
                        }
                    } catch (Exception ex) {
                        // Caught per subscriber, so one failed worker does not keep the others
                        // from being created or updated.
                        LOG.error("[" + this.regionName + "] Create subscription worker error when refreshing subscriptions and workers. Subscriber:" 
                        		+ subscriber.getSubscriberName() + "@" + subscriber.getAddress() 
                        		+ " for " + subscription.getPartitionID() + "@" + subscription.getQueueName(), ex);
                    }
                }
            }
            
            //stop deleted subscription workers
            for(SubscriptionWorker worker : this.subscriptionWorkers) {
                // Includes workers just added above; their keys are in the processed map, so they
                // survive.
                final String key = (worker.getPartitionID() + "_" + worker.getSubscriberName());
                final Boolean exist = processedSubscribersMap.get(key);
                if(exist == null) {
                    worker.stop("User Unsubscribe");
                    subscriptionWorkers.remove(worker);
                    monitorThriftServer.removeSubscriptionWorker(worker.getQueueName(), worker.getSubscriberName(), 
                    		worker.getPartitionID());
                }
            }
            
            LOG.info("[" + this.regionName + "] Refresh subscriptions and workers completed. Current subscription workers:" + 
                     this.subscriptionWorkers);
        } catch (Exception ex) {
            LOG.error("[" + this.regionName + "] Received unexpected exception when refreshing subscriptions and workers for region:" + 
            		((RegionCoprocessorEnvironment)this.env).getRegionInfo().getRegionNameAsString() + "@" + queueName, ex);
        } finally {
            SUBSCRIPTION_WORKERS_RW_LOCK.writeLock().unlock();
            PARTITION_SUBSCRIPTIONS_RW_LOCK.writeLock().unlock();
        }
    }
    
    /**
     * Indexes workers by their partition/subscriber key; if two workers share a key, the later one
     * wins. The empty-map shortcut is only read by its caller.
     */
    private Map<String, SubscriptionWorker> generateSubscriptionWorkersMap(List<SubscriptionWorker> workers) {
        if(workers == null || workers.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, SubscriptionWorker> workersMap = new HashMap<String, SubscriptionWorker>();
        for(SubscriptionWorker worker : workers) {
            String workerKey = (worker.getPartitionID() + "_" + worker.getSubscriberName());
            workersMap.put(workerKey, worker);
        }
        return workersMap;
    }
    
    /**
     * Writes the timestamp and sequence bytes at the proxy's offsets, both into each cell's row
     * and into the Put's own row, so the two agree. Each cell's HBase timestamp is also set to the
     * same millisecond, as 8 big-endian bytes from Bytes.toBytes(long).
     */
    @SuppressWarnings("deprecation")
	private void transformPutToMessage(Put put, long timestamp, short sequenceID) {
        final byte[] timestampBytes = messageProxy.makeTimestampBytes(timestamp);
        final byte[] sequenceIDBytes = messageProxy.makeSequenceIDBytes(sequenceID);
        
        // Row offsets inside a cell's array are relative to getRowOffset(), which is why that base
        // is added for cells but not for put.getRow().
        for (List<Cell> kvs : put.getFamilyCellMap().values()) {
            for (Cell kv : kvs) {
                //set timestamp
                System.arraycopy(timestampBytes, 0, kv.getRowArray(), 
                		kv.getRowOffset() + messageProxy.getTimestampOffset(), messageProxy.getTimestampLength());
                
                //set sequence ID
                System.arraycopy(sequenceIDBytes, 0, kv.getRowArray(), 
                		kv.getRowOffset() + messageProxy.getSequenceIDOffset(), messageProxy.getSequenceIDLength());
                
                //set kv timestamp
                System.arraycopy(Bytes.toBytes(timestamp), 0, kv.getRowArray(), 
                		KeyValueUtil.ensureKeyValue(kv).getTimestampOffset(), Bytes.SIZEOF_LONG);
            }
        }
        
        //set timestamp
        System.arraycopy(timestampBytes, 0, put.getRow(), messageProxy.getTimestampOffset(), messageProxy.getTimestampLength());
        
        // set sequence ID
        System.arraycopy(sequenceIDBytes, 0, put.getRow(), messageProxy.getSequenceIDOffset(), messageProxy.getSequenceIDLength());
    }
    
    /**
     * Called under synchronized(this) from postPut, without the worker lock; stopped workers are
     * skipped.
     */
    private void notifyAllSubscriptionWorkers() {
        if (this.subscriptionWorkers == null || this.subscriptionWorkers.isEmpty()) {
            return;
        }

        for (SubscriptionWorker worker : subscriptionWorkers) {
            if (!worker.isStopped()) {
                worker.notifyForNewMessages();
            }
        }
    }

    /**
     * Marks the instance aborted and stops its background work. The ZooKeeper session and the
     * shared monitor count are left for stop().
     */
    @Override
    public void abort(String reason, Throwable cause) {
        final String msg = "[" + this.regionName + "] ABORTING HQueue Coprocessor: " + reason;
        if (cause != null) {
            LOG.fatal(msg, cause);
        } 
        else {
            LOG.fatal(msg);
        }

        this.abortRequested.set(true);

        if (this.isSubscriptionEnabled) {
            stopZKHealthChecker();
            stopAllSubscriptionWorkers();
            stopSelfStopOprScheduler();
        }
    }

    /**
     * Same as abort(reason, null), logged without a cause.
     */
    public void abort(String reason) {
        this.abort(reason, null);
    }

    @Override
    public boolean isAborted() {
        return this.abortRequested.get();
    }
    
    /**
     * Example: region name R gives "hqueue_coprocessor@R".
     */
    private String getCoprocessorIdentifier(CoprocessorEnvironment e) {
        return (HQUEUE_COPROCESSOR + "@" + 
                ((RegionCoprocessorEnvironment)e).getRegionInfo().getRegionNameAsString());
    }
    
    /**
     * Events on paths that isSubscriptionRelatedZKEvent rejects are only logged; matching ones
     * trigger a full refresh.
     */
    public void subscriptionZKNodeCreated(String path) {
        if(!subscriptionZK.isSubscriptionRelatedZKEvent(path)) {
            LOG.info("[" + this.regionName + "] Not subscription related event, ignore it. Event: NodeCreated, zookeeper node path:" + path);
            return;
        }
        
        LOG.info("[" + this.regionName + "] Subscription related node created, refresh partition subscriptions and workers. Zookeeper node path:" + path);
        refreshSubscriptionsAndWorkers();
    }
    
    /**
     * Same filter and full refresh as for node creation.
     */
    public void subscriptionZKNodeDeleted(String path) {
        if(!subscriptionZK.isSubscriptionRelatedZKEvent(path)) {
            LOG.info("[" + this.regionName + "] Not subscription related event, ignore it. Event: NodeDeleted, zookeeper node path:" + path);
            return;
        }
        
        LOG.info("Subscription related node deleted, refresh partition subscriptions and workers. Zookeeper node path:" + path);
        refreshSubscriptionsAndWorkers();
    }
    
    /**
     * Same filter and full refresh as for node creation.
     */
    public void subscriptionZKNodeChildrenChanged(String path) {
        if(!subscriptionZK.isSubscriptionRelatedZKEvent(path)) {
            LOG.info("[" + this.regionName + "] Not subscription related event, ignore it. Event: NodeChildrenChanged, zookeeper node path:" + path);
            return;
        }
        
        LOG.info("[" + this.regionName + "] Subscription related node children changed, refresh partition subscriptions and workers. Zookeeper node path:" + path);
        refreshSubscriptionsAndWorkers();
    }
    
    /**
     * Data changes trigger no refresh; only creation, deletion and child changes do.
     */
    public void subscriptionZKNodeDataChanged(String path) {
        
    }
    
    /**
     * Schedules a refresh 3 seconds later on the single-thread scheduler. The refresh removes the
     * stopped worker and recreates it if the subscription is still in ZooKeeper. Requests made
     * before postOpen or after the scheduler is shut down are dropped.
     */
    public void subscriptionWorkerStoppedSelf(final String subscriberIdentifier) {
        LOG.info("[" + this.regionName + "] Subscription worker[" + subscriberIdentifier + "] stopped itself !");
        if(this.selfStopOprScheduler != null && !this.selfStopOprScheduler.isShutdown()) {
            this.selfStopOprScheduler.schedule(new Runnable() {
                
                @Override
                public void run() {
                    LOG.info("Refresh subscriptions and workers after subscription worker stopped itself!");
                    refreshSubscriptionsAndWorkers();
                }
            }, 3L, TimeUnit.SECONDS);
        }
    }
    
    /**
     * Refreshes only on a down-to-up transition, because watches and events may have been missed
     * while ZooKeeper was unreachable.
     */
    private class ZKHealthChecker implements Runnable {
    	//false means zookeeper status is active, true means zookeeper is dead
        private AtomicBoolean wasDown = new AtomicBoolean(false);
        
        @Override
        public void run() {
            try {
                final boolean isDown = zkIsDown();
                
                // Example: runs report down, down, up; only the third run refreshes, and later up
                // runs do nothing.
                if(wasDown.get() && !isDown) {
                    LOG.info("Zookeeper status changed(DOWN => ACTIVE), try to refresh subscriptions and workers.");
                    refreshSubscriptionsAndWorkers();
                }
                
                wasDown.set(isDown);
            }
            catch(Throwable ex) {
                // Catching Throwable keeps the periodic task alive, since a scheduleAtFixedRate
                // task that throws is never run again.
                LOG.error("Received unexpected exception when checking zookeeper health for region:" + 
                          ((RegionCoprocessorEnvironment)env).getRegionInfo().getRegionNameAsString() + "@" + queueName, ex);
            }
        }
    }
    
    /**
     * One thread runs the check at a fixed rate, with delay and period taken from constants in
     * seconds. A start failure is only logged.
     */
    private void startZKHealthChecker() {
        try {
            LOG.info("[" + this.regionName + "] Try to start zookeeper health checker for region:" + 
            		((RegionCoprocessorEnvironment)env).getRegionInfo().getRegionNameAsString() + "@" + queueName);
            
            Runnable zkHealthChecker = new ZKHealthChecker();
            zkHealthCheckScheduler = Executors.newScheduledThreadPool(1);
            zkHealthCheckHandler = zkHealthCheckScheduler.scheduleAtFixedRate(zkHealthChecker,
            		HQueueConstants.DEFAULT_ZK_HEALTH_CHECK_TASK_DELAY,
            		HQueueConstants.DEFAULT_ZK_HEALTH_CHECK_TASK_PERIOD,
            		TimeUnit.SECONDS);
            
            LOG.info("[" + this.regionName + "] Zookeeper health checker for region:" + 
            		((RegionCoprocessorEnvironment)env).getRegionInfo().getRegionNameAsString() + "@" + queueName + " started.");
        } catch (Exception ex) {
            LOG.error("[" + this.regionName + "] Received unexpected exception when starting zookeeper health checker for region:" + 
                      ((RegionCoprocessorEnvironment)env).getRegionInfo().getRegionNameAsString() + "@" + queueName, ex);
        }
    }
    
    private void stopZKHealthChecker() {
        try {
            LOG.info("[" + this.regionName + "] Try to stop zookeeper health checker for region:" + 
                      ((RegionCoprocessorEnvironment)env).getRegionInfo().getRegionNameAsString() + "@" + queueName);
            
            if(zkHealthCheckHandler != null && !zkHealthCheckHandler.isCancelled()) {
                // cancel(true) interrupts a check that is in progress.
                zkHealthCheckHandler.cancel(true);
            }
            if(zkHealthCheckScheduler != null && !zkHealthCheckScheduler.isShutdown()) {
                zkHealthCheckScheduler.shutdown();
            }

            LOG.info("[" + this.regionName + "] Zookeeper health checker for region:" + 
                    ((RegionCoprocessorEnvironment)env).getRegionInfo().getRegionNameAsString() + "@" + queueName + " stopped.");
        } catch (Exception ex) {
            LOG.error("[" + this.regionName + "] Received unexpected exception when stopping zookeeper health checker for region:" + 
                      ((RegionCoprocessorEnvironment)env).getRegionInfo().getRegionNameAsString() + "@" + queueName, ex);
        }
    }
    
    /**
     * Single thread, so delayed refreshes from worker self-stops run one after another.
     */
    private void startSelfStopOprScheduler() {
        try {
            LOG.info("[" + this.regionName + "] Try to start self stop operation scheduler for region:" + 
                      ((RegionCoprocessorEnvironment)env).getRegionInfo().getRegionNameAsString() + "@" + queueName);
            selfStopOprScheduler = new ScheduledThreadPoolExecutor(1);
        } catch (Exception ex) {
            LOG.error("[" + this.regionName + "] Received unexpected exception when starting self stop operation scheduler for region:" + 
                      ((RegionCoprocessorEnvironment)env).getRegionInfo().getRegionNameAsString() + "@" + queueName, ex);
        }
    }
    
    private void stopSelfStopOprScheduler() {
        try {
            LOG.info("[" + this.regionName + "] Try to stop self stop operation scheduler for region:" + 
                     ((RegionCoprocessorEnvironment)env).getRegionInfo().getRegionNameAsString() + "@" + queueName);
            
            if(selfStopOprScheduler != null && !selfStopOprScheduler.isShutdown()) {
                // Under the JDK's default policy, refreshes already delayed in the queue still run
                // after shutdown; no new ones are accepted.
                selfStopOprScheduler.shutdown();
            }
        } catch (Exception ex) {
            LOG.error("[" + this.regionName + "] Received unexpected exception when stopping self stop operation scheduler for region:" + 
                      ((RegionCoprocessorEnvironment)env).getRegionInfo().getRegionNameAsString() + "@" + queueName, ex);
        }
    }
    
    /**
     * Raises the shared count under the class lock. The first instance creates the server on a
     * daemon thread and waits until it has started, so other regions starting meanwhile block on
     * the lock. A crash of the server thread aborts the instance that created it.
     */
    private void startMonitorThriftServerIfNotExist() throws ZooKeeperConnectionException, IOException {
        synchronized(HQueueCoprocessor.class) {
            shareMonitorCount ++;
            
            LOG.info("Try to start monitor thrift server if not exist. current share count is " + shareMonitorCount);
            if(monitorThriftServer == null) {
                LOG.info("Start monitor thrift server thread ...");
                monitorThriftServer = new MonitorThriftServer(this.conf, this.regionServerName);

                Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable ex) {
                        LOG.error("Received unexpected exception in monitor thrift server!", ex);
                        abort("Unexpected exception received, request to abort monitor thrift server!");
                    }
                };
                Threads.setDaemonThreadRunning(
                		new Thread(monitorThriftServer), "MonitorThriftServer", handler);

                try {
					// An interrupt here is only logged, and start continues as if the server were
					// up.
					monitorThriftServer.waitStarted();
				} catch (InterruptedException e) {
					LOG.error(e);
				}
				LOG.info("Monitor thrift server started!");
            }
        }
    }
    
    /**
     * Lowers the shared count under the class lock. When it reaches zero, it stops the server,
     * waits for it and clears the field, so the next start creates a fresh server.
     */
    private void stopMonitorThriftServerIfAllQuit() {
        synchronized(HQueueCoprocessor.class) {
        	LOG.info("Stop monitor thrift server if all hqueue coprocessors were quit. current share count is " + shareMonitorCount);
        	
            shareMonitorCount --;
            if(shareMonitorCount == 0) {
                if( monitorThriftServer != null && !monitorThriftServer.isStopped()) {
                    monitorThriftServer.stop("No hqueue coprocessor left!");
                }
                try {
					monitorThriftServer.waitStopped();
				} catch (InterruptedException e) {
					LOG.error(e);
				}
                monitorThriftServer = null;
                LOG.info("Monitor thrift server stopped!");
            }
        }
    }
}
