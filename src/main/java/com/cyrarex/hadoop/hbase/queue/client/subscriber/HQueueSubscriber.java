/*
 * Runs one subscriber process for a queue: it hosts a Thrift service that receives message batches
 * and hands them to the registered listeners, and it advertises itself by writing its subscription
 * to ZooKeeper. start() opens a ZooKeeper watcher, launches the Thrift server on a daemon thread,
 * polls until that server is serving, then writes the subscription with bounded retries. The
 * server thread and the caller share the stopped flag, the chosen port and the address, and a
 * failure to build or run the server calls abort(), which stops the subscriber and so ends the
 * wait in start(). stop() removes the subscription, stops the server and then the ZooKeeper
 * wrapper; once it has finished, later calls only log.
 */
package com.cyrarex.hadoop.hbase.queue.client.subscriber;

import com.cyrarex.hadoop.hbase.queue.client.HQueue;
import com.cyrarex.hadoop.hbase.queue.client.Message;
import com.cyrarex.hadoop.hbase.queue.client.MessageID;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.listener.MessageListener;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.thrift.DefaultHQueueSubscriberServiceHandler;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.common.util.ConfigurationUtil;
import com.cyrarex.hadoop.hbase.queue.thrift.generated.HQueueSubscriberService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.Stoppable;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.util.RetryCounter;
import org.apache.hadoop.hbase.util.RetryCounterFactory;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;
import org.apache.zookeeper.KeeperException;

/**
 * HQueueSubscriber represents one hqueue subscriber
 * process for one hqueue
 */
public class HQueueSubscriber implements Stoppable, Abortable {
    private static final Log LOG = LogFactory.getLog(HQueueSubscriber.class);

    private HQueue queue;
    private Subscription subscription;
    private String queueName;
    private String subscriberName;
    private Set<Pair<Short, MessageID>> partitions;
    private Set<String> topics;
    private String subscriberHost;
    private int subscriberPort;
    /**
     * True only when the configured port is above zero; then the port stays fixed, otherwise each
     * attempt to open the server socket draws a new random port.
     */
    private boolean userHasSpecifiedSubscriberPort = false;
    /**
     * Stays empty until a port is known: it is set in the constructor for a configured port, or
     * when a random port is drawn for the server socket, so getSubscriberAddress and log lines
     * show an empty address before that.
     */
    private String subscriberAddress = "";
    private String subscriberIdentifier = "";

    private Configuration conf;
    private SubscriberZooKeeper subscriberZK;

    /**
     * Filled by copying the constructor's list, so later changes to the caller's list are not seen
     * here; consumeMessages walks it in order.
     */
    private List<MessageListener> listeners = new LinkedList<MessageListener>();
    /**
     * Set by stop() only after its cleanup finishes; it ends the wait and retry loops in start().
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Set by abort() before it calls stop(), so isAborted reports true even if the subscriber had
     * already been stopped.
     */
    private AtomicBoolean abortRequested = new AtomicBoolean(false);

    /**
     * Built with a zero interval, so failed socket attempts are retried at once, up to the default
     * maximum.
     */
    private RetryCounterFactory createServerTransportRCF;     //RCF: RetryCounterFactory
    private int subscriberWriteZKMaxRetries;
    private int subscriberWriteZKRetryInterval;
    /**
     * Limits and spaces the retries of the ZooKeeper write, using the two configured values above.
     */
    private RetryCounterFactory subscriberWriteZKRCF;

    /**
     * Created in start() and null before that, which stop() checks for.
     */
    private SubscriberThriftServer subscriberThriftServer;

    @Deprecated
    public HQueueSubscriber(HQueue queue, Subscription subscription, List<MessageListener> listeners) throws Exception {
        // Uses the subscription's own subscriber name.
        this(subscription.getSubscriberName(), queue, subscription, listeners);
    }

    public HQueueSubscriber(String subscriberName, HQueue queue, Subscription subscription, List<MessageListener> listeners) throws Exception {
        // Resolved first; an exception from the local host lookup propagates and no subscriber is
        // built.
        subscriberHost = getSubscriberHost();

        this.queue = queue;
        queueName = queue.getQueueName();
        this.subscription = subscription;
        this.subscriberName = subscriberName;
        this.partitions = subscription.getPartitions();
        this.topics = subscription.getTopics();
        // Must follow the assignments of queueName and subscriberName, which it joins with an
        // underscore, e.g. s1 and orders give s1_orders.
        subscriberIdentifier = generateSubscriberIdentifier();
        this.conf = ConfigurationUtil.applyHQueueRelatedKeysToConf(queue.getConfiguration());
        // Zero, the default, means no fixed port; a random one is then chosen when the server
        // socket opens.
        subscriberPort = conf.getInt(HQueueConstants.HQUEUE_SUBSCRIBER_PORT, 0);
        userHasSpecifiedSubscriberPort = (subscriberPort > 0);

        if (userHasSpecifiedSubscriberPort) {
            subscriberAddress = prepareSubscriberAddress(subscriberHost, subscriberPort);
        }

        this.listeners.addAll(listeners);
        createServerTransportRCF = new RetryCounterFactory(HQueueConstants.DEFAULT_THRIFT_SERVER_TRANSPORT_MAX_RETRIES, 0);
        subscriberWriteZKMaxRetries = conf.getInt(HQueueConstants.HQUEUE_SUBSCRIBER_WRITE_ZK_MAX_RETRIES,
                HQueueConstants.DEFAULT_HQUEUE_SUBSCRIBER_WRITE_ZK_MAX_RETRIES);
        subscriberWriteZKRetryInterval = conf.getInt(HQueueConstants.HQUEUE_SUBSCRIBER_WRITE_ZK_RETRY_INTERVAL,
                HQueueConstants.DEFAULT_HQUEUE_SUBSCRIBER_WRITE_ZK_RETRY_INTERVAL);
        subscriberWriteZKRCF = new RetryCounterFactory(subscriberWriteZKMaxRetries, subscriberWriteZKRetryInterval);
    }

    /**
     * Order matters: the ZooKeeper wrapper must exist before the subscription write, and the
     * server must be serving before it; exceptions are logged and rethrown, but a write that
     * exhausts its retries is only logged and start() still returns normally.
     */
    public void start() throws Exception {
        try {
            LOG.info("Trying to start subscriber:" + subscriberIdentifier);

            // Passing this as the Abortable lets the watcher abort the whole subscriber; the
            // identifier names the watcher.
            ZooKeeperWatcher zkw = new ZooKeeperWatcher(conf, subscriberIdentifier, this);
            subscriberZK = new SubscriberZooKeeper(zkw);

            startSubscriberThriftServer();
            // Blocks until the server is serving or the subscriber has been stopped.
            tryToSubmitSubscription();

            LOG.info("Subscriber:" + subscriberIdentifier + " started.");
        } catch (Exception ex) {
            LOG.error("Received unexpected exception when starting subscriber. Subscriber:" + subscriberIdentifier, ex);
            throw ex;
        }
    }

    /**
     * The server runs on a daemon thread named after the identifier; any uncaught throwable there
     * aborts the whole subscriber, not only the server.
     */
    private void startSubscriberThriftServer() {
        this.subscriberThriftServer = new SubscriberThriftServer(this);
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable ex) {
                LOG.error("Received unexpected exception in SubscriberThriftServer for subscriber:" +
                        subscriberIdentifier, ex);
                abort("Unexpected exception received, request to abort subscriber:" + subscriberIdentifier);
            }
        };

        Threads.setDaemonThreadRunning(new Thread(subscriberThriftServer),
            "SubscriberThriftServer:" + subscriberIdentifier, handler);
    }

    /**
     * Skips the write entirely when already stopped, e.g. when the server thread aborted before
     * this point.
     */
    private void tryToSubmitSubscription() {
        if (isStopped()) {
            LOG.info("Subscriber stopped, no longer need to write subscription for subscriber:" + subscriberIdentifier);
            return;
        }

        waitUntilSubscriberThriftServerOpened();
        tryToWriteSubscriptionToZK();
    }

    /**
     * Polls every three seconds and ends only when the server reports serving or the stopped flag
     * is set, so a server that fails must abort the subscriber to release this loop.
     */
    private void waitUntilSubscriberThriftServerOpened() {
        while (true) {
            if (isStopped()) {
                LOG.info("Subscriber stopped, no longer to wait for thrift server to open for subscriber:" + subscriberIdentifier);
                return;
            }

            if (subscriberThriftServer.isStarted()) {
                return;
            } else {
                LOG.info("Try to write subscription to zookeeper, waiting for subscriber thrift server to open. Subscriber:" +
                        subscriberIdentifier);
                sleepForRetries("waiting for subscriber thrift server to open. Subscriber:" + subscriberIdentifier, 3000);
            }
        }
    }

    /**
     * An interrupt is logged and swallowed, so the caller's loop simply polls again.
     */
    private void sleepForRetries(String msg, int sleep) {
        try {
            LOG.debug("Sleep now, " + msg);
            Thread.sleep(sleep);
        } catch (InterruptedException e) {
            LOG.debug("Interrupted while sleeping between retries.");
        }
    }

    /**
     * Retries only while not stopped and returns without throwing once the counter is exhausted;
     * with a maximum of 2, a write that keeps failing is tried three times, sleeping the
     * configured interval between tries.
     */
    private void tryToWriteSubscriptionToZK() {
        RetryCounter retryCounter = subscriberWriteZKRCF.create();
        while (!isStopped()) {
            try {
                writeSubscriptionToZK();
                return;
            } catch (Exception ex) {
                LOG.error("Received unexpected exception when writing subscription to zookeeper. Subscriber:" +
                        subscriberIdentifier, ex);
                if (!retryCounter.shouldRetry()) {
                    LOG.info("Retry counter exhausted for subscriber:" + subscriberIdentifier);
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
     * Runnable that hosts the Thrift service; tserver is assigned on the server's own thread and
     * read by isStarted and stop from other threads.
     */
    private class SubscriberThriftServer implements Runnable, Stoppable {
        private HQueueSubscriber subscriber;
        private TServer tserver;
        private AtomicBoolean stopped = new AtomicBoolean(false);

        public SubscriberThriftServer(HQueueSubscriber subscriber) {
            this.subscriber = subscriber;
        }

        public void run() {
            try {
                // Compact protocol and framed transport are always used here, so clients must use
                // the same pair.
                TProtocolFactory protocolFactory = getTProtocolFactory(true);
                HQueueSubscriberService.Iface hqueueSubscriberServiceHandler =
                        new DefaultHQueueSubscriberServiceHandler(subscriber);
                HQueueSubscriberService.Processor<HQueueSubscriberService.Iface> processor =
                        new HQueueSubscriberService.Processor(hqueueSubscriberServiceHandler);

                TTransportFactory transportFactory = getTTransportFactory(true);
                tserver = getTThreadPoolServer(protocolFactory, processor, transportFactory);

                // No server means start() would wait for it forever, so the subscriber is aborted.
                if (tserver == null) {
                    LOG.warn("Can not create thrift server for subscriber:" + subscriber.getSubscriberIdentifier());
                    subscriber.abort("Can not create thrift server, request to abort subscriber:" + subscriber.getSubscriberIdentifier());
                    return;
                }

                LOG.info("create thrift server for subscriber(" + subscriber.getSubscriberIdentifier() + "): " +
                        subscriberHost + ":" + subscriberPort);
                // serve() blocks this thread until the server is stopped.
                tserver.serve();
            } catch (TTransportException ex) {
                // A transport failure while building or serving the server aborts the subscriber.
                LOG.error("Received TTransportException when starting thrift server for subscriber:" + subscriber.getSubscriberIdentifier(), ex);
                subscriber.abort("TTransportException received, request to abort subscriber:" + subscriber.getSubscriberIdentifier());
            }
        }

        /**
         * True only after tserver exists and has begun serving; false while the socket is still
         * being retried.
         */
        public boolean isStarted() {
            if (tserver != null && tserver.isServing()) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isStopped() {
            return stopped.get();
        }

        /**
         * Stops the server only if it is serving, yet the flag is set even when there was nothing
         * to stop; once set, later calls only log.
         */
        public void stop(String msg) {
            LOG.info("Request to stop thrift server for subscriber:" + subscriber.getSubscriberIdentifier() +
                    "(" + msg + ").");

            if (!isStopped()) {
                tryToStopThriftServer();
                stopped.set(true);
            }

            LOG.info("Thrift server for subscriber:" + subscriber.getSubscriberIdentifier() + " stopped.");
        }

        private void tryToStopThriftServer() {
            if (tserver != null && tserver.isServing()) {
                tserver.stop();
            }
        }
    }

    /**
     * The subscription is removed from ZooKeeper first, while the ZooKeeper wrapper is still open,
     * then the server and finally the wrapper are stopped; an exception is logged, not thrown, and
     * then stopped stays false.
     */
    public void stop(String msg) {
        try {
            LOG.info("Request to stop subscriber:" + subscriberIdentifier + "(" + msg + ").");

            if (!isStopped()) {
                removeSubscriptionFromZK();
                if (subscriberThriftServer != null && !subscriberThriftServer.isStopped()) {
                    subscriberThriftServer.stop(msg);
                }
                if (subscriberZK != null) {
                    subscriberZK.stop();
                }

                stopped.set(true);
            }
            LOG.info("Subscriber " + subscriberIdentifier + " stopped.");
        } catch (Exception ex) {
            LOG.error("Received unexpected exception when stopping subscriber:" + subscriberIdentifier, ex);
        }
    }

    /**
     * Failures are logged so that the rest of stop() still runs.
     */
    private void removeSubscriptionFromZK() {
        try {
            subscriberZK.removeSubscriptionFromZK(this, subscription);
        } catch (Exception ex) {
            LOG.error("Received unexpected exception when removing subscription from zookeeper.", ex);
        }
    }

    /**
     * Returns null when no server socket could be opened, which run() treats as a reason to abort.
     */
    private TServer getTThreadPoolServer(TProtocolFactory protocolFactory,
                                         HQueueSubscriberService.Processor<HQueueSubscriberService.Iface> processor,
                                         TTransportFactory transportFactory) throws TTransportException {
        TServerSocket serverTransport = tryToGetThriftServerTransport();
        if (serverTransport == null) {
            return null;
        }

        TThreadPoolServer.Args serverArgs = new TThreadPoolServer.Args(serverTransport);
        serverArgs.processor(processor);
        serverArgs.protocolFactory(protocolFactory);
        serverArgs.transportFactory(transportFactory);

        return new TThreadPoolServer(serverArgs);
    }

    /**
     * With no configured port, a fresh random port is drawn and the address updated before every
     * attempt, while a configured port is retried as is; attempts follow each other without delay,
     * and null is returned once the counter is exhausted.
     */
    private TServerSocket tryToGetThriftServerTransport() {
        RetryCounter retryCounter = createServerTransportRCF.create();
        while (true) {
            if (!userHasSpecifiedSubscriberPort) {
                subscriberPort = getNextRandomPort();
                subscriberAddress = prepareSubscriberAddress(subscriberHost, subscriberPort);
            }

            try {
                // Binds on all local interfaces at the chosen port; the advertised host is the
                // local address found in the constructor.
                return new TServerSocket(new InetSocketAddress(subscriberPort));
            } catch (TException ex) {
                LOG.error("Received unexpected exception when creating thrift server transport for subscriber:" +
                        subscriberName + "@" + subscriberAddress, ex);
                if (!retryCounter.shouldRetry()) {
                    LOG.info("Retry counter exhausted fo creating thrift server transport for subscriber:" +
                            subscriberName + "@" + subscriberAddress);
                    return null;
                }
                retryCounter.useRetry();
            }
        }
    }

    /**
     * Repeating this pair on each retry means a retry starts by clearing whatever a failed earlier
     * attempt may have left.
     */
    private void writeSubscriptionToZK() throws IOException, KeeperException {
        subscriberZK.removeSubscriptionFromZK(this, subscription); // remove first before write
        subscriberZK.writeSubscriptionToZK(this, subscription);
    }

    /**
     * Returns SUCCESS for a null or empty batch and when no listeners exist; otherwise each
     * listener gets the same list in order, and GENERIC_ERROR is returned at the first failure, so
     * later listeners never see that batch while earlier ones have already processed it.
     */
    public int consumeMessages(List<Message> messages) {
        if (messages == null || messages.isEmpty()) {
            LOG.info("No messages to process for subscriber:" + subscriberName + "@" + subscriberAddress);
            return ResultCodes.SUCCESS;
        }

        if (listeners == null || listeners.isEmpty()) {
            LOG.info("No listeners to process received messages for subscriber:" + subscriberName + "@" + subscriberAddress);
            return ResultCodes.SUCCESS;
        }

        for (MessageListener listener : listeners) {
            boolean success = listener.process(messages);
            if (!success) {
                return ResultCodes.GENERIC_ERROR;
            }
        }

        return ResultCodes.SUCCESS;
    }

    /**
     * Returns the internal list itself, as getListeners does, so changes made through it affect
     * consumeMessages.
     */
    public List<MessageListener> getMessageListeners() {
        return listeners;
    }

    public String getSubscriberAddress() {
        return subscriberAddress;
    }

    private String prepareSubscriberAddress(String subscriberHost, int subscriberPort) {
        return subscriberHost + ":" + subscriberPort;
    }

    /**
     * Takes the address of the local host as resolved by InetAddress; a lookup failure is logged
     * and rethrown.
     */
    private String getSubscriberHost() throws Exception {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ex) {
            LOG.error("Unable to get subscriber address for subscriber:" + subscriberName, ex);
            throw ex;
        }
    }

    /**
     * Both factory helpers are called only with true in this class.
     */
    private TProtocolFactory getTProtocolFactory(boolean isCompact) {
        if (isCompact) {
            LOG.info("Using compact protocol for subscriber:" + subscriberName);
            return new TCompactProtocol.Factory();
        } else {
            LOG.info("Using binary protocol for subscriber:" + subscriberName);
            return new TBinaryProtocol.Factory();
        }
    }

    private TTransportFactory getTTransportFactory(boolean framed) {
        if (framed) {
            LOG.info("Using framed transport for subscriber:" + subscriberName);
            return new TFramedTransport.Factory();
        } else {
            return new TTransportFactory();
        }
    }

    /**
     * Needs the maximum constant above the minimum, since Random.nextInt rejects a span that is
     * not positive; nextInt(span) yields 0 to span-1, so the result is at least the minimum and
     * below the maximum.
     */
    private int getNextRandomPort() {
        //a random port in [9100, 21000)
        Random random = new Random();
        int span = HQueueConstants.DEFAULT_SUBSCRIBER_THRIFT_SERVER_MAX_PORT - HQueueConstants.DEFAULT_SUBSCRIBER_THRIFT_SERVER_MIN_PORT;
        return HQueueConstants.DEFAULT_SUBSCRIBER_THRIFT_SERVER_MIN_PORT + random.nextInt(span);
    }

    public HQueue getQueue() {
        return queue;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getSubscriberName() {
        return subscriberName;
    }

    public Set<Pair<Short, MessageID>> getPartitions() {
        return partitions;
    }

    public Set<String> getTopics() {
        return topics;
    }

    /**
     * Zero before start() when no port is configured; afterwards it is the last port tried.
     */
    public int getSubscriberPort() {
        return subscriberPort;
    }

    public String getSubscriberIdentifier() {
        return subscriberIdentifier;
    }

    public List<MessageListener> getListeners() {
        return listeners;
    }

    public void abort(String reason) {
        abort(reason, null);
    }

    /**
     * Logs at fatal level, records the abort, then runs stop(); it is reached from the server
     * thread, its uncaught handler, or the ZooKeeper watcher given this as its Abortable.
     */
    public void abort(String reason, Throwable cause) {
        String msg = "ABORTING subscriber: " + subscriberName +
                "@" + subscriberAddress + " because " + reason;

        if (cause != null) {
            LOG.fatal(msg, cause);
        } else {
            LOG.fatal(msg);
        }

        abortRequested.set(true);
        stop(reason);
    }

    public boolean isAborted() {
        return abortRequested.get();
    }

    public boolean isStopped() {
        return stopped.get();
    }

    private String generateSubscriberIdentifier() {
        return subscriberName + "_" + queueName;
    }

    @Override
    public String toString() {
        return subscriberName + " for " + queueName;
    }
}
