package com.cyrarex.hadoop.hbase.queue.client;

import com.cyrarex.hadoop.hbase.queue.client.subscriber.HQueueSubscriber;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.Subscription;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.listener.MessageListener;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.common.message.MessageProxy;
import com.cyrarex.hadoop.hbase.queue.common.message.MessageProxyManager;
import com.cyrarex.hadoop.hbase.queue.common.util.ConfigurationUtil;
import com.cyrarex.hadoop.hbase.queue.common.util.HQueueUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.Tag;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.codec.KeyValueCodecWithTags;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;

/**
 * <p>the client object which provides the API connects to HBase and interact with DB</p>
 * <p>HQueue provides <b>Put</b>, <b>Scan</b>, <b>Get</b>(helper method, same function with Scan) operation </p>
 */
public class HQueue {
    static final Log LOG = LogFactory.getLog(HQueue.class);

    //the queue name
    private byte[] queueName;
    //the MessageProxy object used to build and parse the row keys
    private MessageProxy messageProxy;
    //the hbase's connection
    private HConnection conn;
    // represent the connection is the shared one created internally by hqueue,
    // the alternative is an outside connection passed in by the caller
    private boolean isInternalConn;
    //the HTable connect to the HBase table, which will do the operation
    private HTableInterface table;
    //the partitions informarion: the map of <partitionID,regionLocation>
    private volatile Map<Short, String> partitions = new ConcurrentHashMap<Short, String>();
    //used to check wether the partitions is timeout
    private long lastUpdateTime;
    //specify the timeout of the partitions
    private long expiredTime;

    private Configuration conf;

    // use to share connection for queue when create by name (without uplevel conn)
    private static volatile HConnection reuseConn;

    /**
     * Double-checked locking on a volatile field, so all queues built without a caller connection
     * share one HConnection, created from the first caller's configuration.
     */
    public static  HConnection getReuseHConnection(Configuration conf) throws IOException {
        if (reuseConn == null) {
            synchronized (HQueue.class) {
                if (reuseConn == null) {
                    reuseConn = HConnectionManager.createConnection(conf);
                }
            }
        }
        return reuseConn;
    }

    public HQueue(HConnection conn, TableName queueName) throws IOException {
        this(conn, queueName.toBytes());
    }

    public HQueue(HConnection conn, String queueName) throws IOException {
        this(conn, Bytes.toBytes(queueName));
    }

    public HQueue(HConnection conn, byte[] queueName) throws IOException {
        this(conn, HBaseConfiguration.create(),queueName);
    }

    /**
     * <p>HQueue constructor</p>
     * @param conn the HBase's connection
     * @param conf the configuration
     * @param queueName the queueName, queue's id, which will be the table name in hbase too
     */
    public HQueue(HConnection conn, Configuration conf, String queueName) throws IOException {
        this(conn, conf, Bytes.toBytes(queueName));
    }

    public HQueue(HConnection conn, Configuration conf, byte[] queueName) throws IOException {
        // Starts from the HBase defaults and overlays the caller's settings, so any key the caller
        // leaves unset falls back to the default.
        Configuration realConf = HBaseConfiguration.create();
        HBaseConfiguration.merge(realConf, conf);
        // message tags travel as cell tags, which only a codec that keeps tags carries
        realConf.set("hbase.client.rpc.codec", KeyValueCodecWithTags.class.getName());
        this.conf = realConf;
        this.messageProxy = MessageProxyManager.getQueueMessageProxy(this.conf, Bytes.toString(queueName));
        String namespace = HQueueUtil.getNamespace(this.conf, Bytes.toString(queueName));
        // A name already holding ":" or resolving to the default namespace is used as it stands;
        // otherwise it becomes "namespace:queueName".
        if(Bytes.toString(queueName).contains(HQueueConstants.NAMESPACE_DELIM) || HQueueConstants.HQUEUE_DEFAULT_NAMESPACE.equals(namespace)) {
            this.queueName = queueName;
        } else {
            this.queueName = Bytes.toBytes(namespace + HQueueConstants.NAMESPACE_DELIM + Bytes.toString(queueName));
        }

        // the queue's autoflush has priority
        String autoFlushQueue = this.conf.get("hbase.queue.client.write.autoflush");

        // When the queue-level autoflush key is set to a non-blank value, it overrides the generic
        // HBase autoflush setting.
        if(null != autoFlushQueue && !autoFlushQueue.trim().isEmpty()) {
            this.conf.setBoolean("hbase.client.write.autoflush", this.conf.getBoolean("hbase.queue.client.write.autoflush", true));
        }

        this.conn = conn;
        // A null connection means the shared internal one is used; isInternalConn records that
        // this HQueue does not own the connection.
        if (this.conn == null) {
            this.isInternalConn = true;
            this.conn = getReuseHConnection(this.conf);
        } else {
            this.isInternalConn = false;
        }
        this.table = this.conn.getTable(this.queueName);
        setAutoFlush(this.conf.getBoolean("hbase.client.write.autoflush", true));
        this.lastUpdateTime = System.currentTimeMillis();
        // The partition cache lifetime defaults to 3600*1000 ms, one hour.
        this.expiredTime = this.conf.getLong("hbase.queue.client.expiredtime",3600*1000);
    }

    public HQueue(TableName queueName) throws IOException {
        this(queueName.toBytes());
    }

    public HQueue(String queueName) throws IOException {
        this(Bytes.toBytes(queueName));
    }

    public HQueue(byte[] queueName) throws IOException {
        this(HBaseConfiguration.create(), queueName);
    }

    public HQueue(Configuration conf, String queueName) throws IOException {
        this(conf, Bytes.toBytes(queueName));
    }

    public HQueue(Configuration conf, byte[] queueName) throws IOException {
        // uplevel conn is null
        this(null, conf, queueName);
    }

    /**
     * get the configuration of current HQueue Object
     * @return the configuration of the hqueue object
     */
    public Configuration getConfiguration() {
        return table.getConfiguration();
    }

    /**
     *
     * @return the queue's name
     */
    public String getQueueName() {
        return Bytes.toString(table.getTableName());
    }

    /**
     * <p>Fetch the partitions, there is a cache, which is refreshed when it is empty or older than the expired time</p>
     * @return the map with partitionID, hostname of Regionserver
     */
    public Map<Short, String> getPartitions() throws IOException {
        long now = System.currentTimeMillis();
        // Refreshes when the cache is empty or stale; concurrent callers may both refresh, and each
        // swaps in a complete map.
        if (partitions.size() == 0 || now - lastUpdateTime > expiredTime) {
            Map<Short, String> tmpPartitions = new ConcurrentHashMap<Short, String>();
            NavigableMap<HRegionInfo, ServerName> regionMap = null;
            while (true) {
                try {
                    //fetch the partition info from HBase
                    regionMap = ((HTable) table).getRegionLocations();
                    Set<Map.Entry<HRegionInfo, ServerName>> regionSet = regionMap.entrySet();
                    // Carries the width of the previous region so the last region, which has no
                    // end key, can reuse it; this depends on regions being iterated in start-key
                    // order.
                    short interval = 0;
                    for (Map.Entry<HRegionInfo, ServerName> region : regionSet) {
                        HRegionInfo regionInfo = region.getKey();
                        byte[] startKey = regionInfo.getStartKey();
                        byte[] endKey = regionInfo.getEndKey();
                        short startPartitionID = 0,
                                endPartitionID = 0;
                        // The first region has an empty start key and is taken to begin at
                        // partition 0.
                        if (startKey.length == 0) {
                            startPartitionID = 0;
                        } else {
                            startPartitionID = messageProxy.parsePartitionID(startKey);
                        }
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Start partitionID is:" + startPartitionID);
                        }
                        //if the region ID is the last one
                        if (endKey.length == 0) {
                            // A single region has no previous width, so the count comes from
                            // ZooKeeper; a count of zero or less is treated as an error.
                            if (interval == 0) {
                                LOG.info("Get partition num from zk!");
                                interval = getPartitionNumFromZK();
                                if (interval <= 0) {
                                    throw new IOException("hqueue regions has errors");
                                }
                            }
                            // For example, a start of 12 with width 4 gives an end of 16, so
                            // partitions 12 to 15 are mapped.
                            endPartitionID = (short) (startPartitionID + interval);
                            if (LOG.isTraceEnabled()) {
                                LOG.trace("End partitionID[endKey's length is 0] is:" + endPartitionID + ", interval:" + interval);
                            }
                        } else {
                            endPartitionID = messageProxy.parsePartitionID(endKey);
                            interval = (short) (endPartitionID - startPartitionID);
                            if (LOG.isTraceEnabled()) {
                                LOG.trace("End partitionID is:" + endPartitionID + ", interval:" + interval);
                            }
                        }

                        String hostName = region.getValue().getHostname();
                        // Every partition ID in the half-open range [start, end) maps to the host
                        // serving that region.
                        for (short partitionID = startPartitionID; partitionID < endPartitionID; partitionID++) {
                            tmpPartitions.put(partitionID, hostName);
                        }
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    // maybe partition failed or schema changed in online, because of cache of MessageProxy
                    // clear cache and init again
                    MessageProxyManager.clearCache(Bytes.toString(queueName));
                    this.messageProxy = MessageProxyManager.getQueueMessageProxy(conf, Bytes.toString(queueName));
                    LOG.error("Get partitions error! cache partition number:" + partitions.size(), e);
                    // A stale but non-empty cache is returned rather than blocking; with no cache
                    // the loop retries every second until the thread is interrupted.
                    if (partitions.size() > 0) {
                        return partitions;
                    }
                    // else retry while
                    LOG.info("Retry to get partitions after one seconds!");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Interrupted while retrying to get partitions");
                    }
                    continue;
                } catch (Exception e) {
                    LOG.error("Get partitions error! cache partition number:" + partitions.size(), e);
                    if (partitions.size() > 0) {
                        return partitions;
                    }
                    // else retry while
                    LOG.info("Retry to get partitions after one seconds!");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Interrupted while retrying to get partitions");
                    }
                    continue;
                }
                // The new map is swapped in only after the whole scan succeeds, so neither a
                // failure partway through nor a concurrent reader sees a partial map.
                partitions = tmpPartitions;

                if (LOG.isTraceEnabled()) {
                    LOG.trace("Retrun partitions:" + partitions);
                }
                lastUpdateTime = now;
                break;
            }
        }
        return partitions;
    }

    /**
     * get the regions number(equals to partitions number) from zookeeper
     * if there region not online, which will cause region number != partition number here
     * it will cause data error!!!!
     */
    public short getPartitionNumFromZK() throws IOException {
        ZooKeeperWatcher zkw = null;
        short partitionNum = 0;
        String queueZKPATH = null;
        try {
            queueZKPATH = ConfigurationUtil.getQueueZKPath(conf, Bytes.toString(queueName));
            zkw = HQueueUtil.generateZooKeeperWatcher(conf);
            // The partition count is the number of child znodes under the queue's node; this call
            // also sets watches on it.
            List<String> partitionLst = ZKUtil.listChildrenAndWatchThem(zkw, queueZKPATH);
            partitionNum = (short) partitionLst.size();
        } catch (Exception ex) {
            throw new IOException("Get partition number error from zk:" + queueZKPATH, ex);
        } finally {
            if (zkw != null) {
                zkw.close();
            }
        }

        return partitionNum;
    }

    /**
     * get the count of the partitions
     * @return
     */
    public short getPartitionCount() throws IOException {
        // The count is cast to short, so more than 32767 partitions would wrap around.
        return (short)getPartitions().size();
    }

    /**
     * Put a single message to hbase.
     * If the message has no partition, a random one is chosen.
     *
     * @param message
     * @throws IOException
     */
    public void put(Message message) throws IOException {
        // -1 means no partition was set; the random pick falls in [0, count), which assumes
        // partition IDs run contiguously from 0.
        if (message.getPartitionID() == -1) {
            short partitionID = (short) (Math.random() * getPartitionCount());
            message.setPartitionID(partitionID);
        }

        byte[] row = messageProxy.makeKeyValueRow(message.getPartitionID(), message.getID());
        Put put = new Put(row);
        Tag[] tagArray = message.getTags();
        if (tagArray == null) {
            put.add(messageProxy.getFamily(), message.getTopic(), message.getValue());
        } else {
            put.addImmutable(messageProxy.getFamily(), message.getTopic(), message.getValue(), tagArray);
        }

        if (message.getDurability() != null)
            put.setDurability(message.getDurability());

        table.put(put);
    }

    /**
     *put a mulit message to hbase
     * @param messages
     * @throws IOException
     */
    public void put(List<Message> messages) throws IOException {
        List<Put> puts = new ArrayList<Put>(messages.size());

        //all messages without a partition in this batch go to the same random partition
        short partitionID = (short) (Math.random() * getPartitionCount());
        //The Map for keep the relation between the put row and message
        Map<Row, Message> put2Messages = new HashMap<Row, Message>();
        for (Message message : messages) {
            if (message.getPartitionID() == -1) {   // if partition not specified, use same partition for batch message put
                message.setPartitionID(partitionID);
            }

            byte[] row = messageProxy.makeKeyValueRow(message.getPartitionID(), message.getID());
            Put put = new Put(row);
            Tag[] tagArray = message.getTags();
            if (tagArray == null) {
                put.add(messageProxy.getFamily(), message.getTopic(), message.getValue());
            } else {
                put.addImmutable(messageProxy.getFamily(), message.getTopic(), message.getValue(), tagArray);
            }

            if (message.getDurability() != null)
                put.setDurability(message.getDurability());

            puts.add(put);
            // Put keeps Row's identity equality, so each failed row found in the exception maps
            // back to exactly the Put object stored here.
            put2Messages.put(put, message);

        }
        try {
            table.put(puts);
        } catch (RetriesExhaustedWithDetailsException e) {
            throw new HQueueRetriesExhaustedWithDetailsException(e, put2Messages);
        }
    }

    /**
     * put a signle message to the special partition. if the consumer require ordered. the same partition is enough
     * @param partitionID
     * @param message
     * @throws IOException
     */
    public void put(short partitionID, Message message)
            throws IOException {
        // Checked against the cached partition map, so a partition added after the last refresh
        // may be rejected until the cache expires.
        if (!getPartitions().containsKey(partitionID)) {
            throw new IOException("The partition id is not valid");
        }

        message.setPartitionID(partitionID);

        // put(Message) skips the random choice because the ID is no longer -1.
        this.put(message);
    }
    /**
     * put multi messages to special one partition
     * @param partitionID
     * @param messages
     * @throws IOException
     */
    public void put(short partitionID, List<Message> messages)
            throws IOException {
        if (!getPartitions().containsKey(partitionID)) {
            throw new IOException("The partition id is not valid");
        }

        for (Message message : messages) {
            message.setPartitionID(partitionID);
        }

        this.put(messages);
    }

    /**
     * Get the latest message, first get the all newest message and find the big number
     * Only several partition may have messages, so a lot of read I/O
     * When init offset, use {#getAllPartitionLastMessages()}
     * @return
     * @throws IOException
     */
    public Message getLastMessage() throws IOException {
        return getLastMessage(null, null);
    }

    /**
     * Get the latest message before special stop messageID(timestamp, sequenceID)
     * @param stopTimestamp
     * @param stopSequence
     * @return
     * @throws IOException
     */
    public Message getLastMessage(Long stopTimestamp, Short stopSequence) throws IOException {
        Map<Short, Message> latestMsgMap = getAllPartitionLastMessages(stopTimestamp, stopSequence);
        Message latestMsg = null;
        for (Message msg : latestMsgMap.values()) {
            // Only timestamps are compared; on a tie the message met first in the partition map's
            // order wins.
            if (msg != null
                    && (latestMsg == null
                    || (latestMsg != null && latestMsg.getID().getTimestamp() < msg.getID().getTimestamp()))) {
                latestMsg = msg;
            }
        }
        return latestMsg;
    }

    /**
     * Get the latest messages for all partitions
     * @return
     * @throws IOException
     */
    public Map<Short, Message> getAllPartitionLastMessages() throws IOException {
        return getAllPartitionLastMessages(null, null);
    }

    /**
     * Get the latest messages for all partitions, before special stop messageID(timestamp, sequenceID)
     * @param stopTimestamp
     * @param stopSequence
     * @return
     * @throws IOException
     */
    public Map<Short, Message> getAllPartitionLastMessages(Long stopTimestamp, Short stopSequence) throws IOException {
        Map<Short, Message> rstMap = new TreeMap<Short, Message>();
        Map<Short, String> partitionMap = getPartitions();
        for (Iterator<Short> iterator = partitionMap.keySet().iterator(); iterator.hasNext(); ) {
            Short partno =  iterator.next();
            Message partLatestMsg = getPartitionLastMessage(partno, stopTimestamp, stopSequence);
            rstMap.put(partno, partLatestMsg);
        }
        return rstMap;
    }

    /**
     * Get the latest message of the partition whose id specified
     * @param partitionID  the partition id of the partition whose message you want to fetch
     * @param stopTimestamp  the newest message time you want to fetch
     * @param stopSequence  if the newest message time contains multi message, set the max sequence you want to fetch
     * @return  null if the queue is new or the queue is empty
     * @throws IOException
     */
    public Message getPartitionLastMessage(short partitionID, Long stopTimestamp, Short stopSequence) throws IOException {

        if (!getPartitions().containsKey(partitionID)) {
            throw new IOException("The partition id is not valid");
        }

        // A null bound means no upper limit, so the scan starts from the newest possible key in
        // the partition.
        if (stopTimestamp == null) {
            stopTimestamp = Long.MAX_VALUE;
        }
        if (stopSequence == null) {
            stopSequence = Short.MAX_VALUE;
        }
        org.apache.hadoop.hbase.client.Scan scan = new org.apache.hadoop.hbase.client.Scan();
        scan.setBatch(1);
        scan.setCaching(1);
        scan.setMaxVersions(1);
        // A reversed scan runs from the high start row down to the low stop row, so the first
        // result is the newest message at or before the bound and after timestamp 0.
        scan.setReversed(true);
        scan.setStartRow(messageProxy.makeKeyValueRow(partitionID, new MessageID(stopTimestamp, stopSequence)));
        scan.setStopRow(messageProxy.makeKeyValueRow(partitionID, new MessageID(0l)));

        return getPartitionLastMessage(scan);
    }

    /**
     * Low level function for getting the message
     * @param scan  the scan must have the following params: max versions = 1, bathc = 1, caching = 1, reversed = true
     * @return
     * @throws IOException
     */
    public Message getPartitionLastMessage(org.apache.hadoop.hbase.client.Scan scan) throws IOException {
        ResultScanner rs = table.getScanner(scan);
        Result result;
        try {
            result = rs.next();
        } finally {
            rs.close();
        }
        if (result != null) {
            // With batch and caching set to 1, only the first cell of the first row is used.
            Cell kv = result.listCells().get(0);
            short partitionID = messageProxy.parsePartitionID(kv);
            long timestamp = messageProxy.parseTimestamp(kv);
            short sequenceID = messageProxy.parseSequenceID(kv);
            MessageID id = new MessageID(timestamp, sequenceID);
            byte[] topic = CellUtil.cloneQualifier(kv);
            byte[] value = CellUtil.cloneValue(kv);
            Message message = null;
            // Tags are read only when the cell has tags bytes.
            if ((kv.getTagsLength() > 0)) {
                Set<String> tagSet = new HashSet<String>();
                List<Tag> tagLst = Tag.asList(kv.getTagsArray(), kv.getTagsOffset(), kv.getTagsLength());
                for (Tag tag : tagLst) {
                    tagSet.add(Bytes.toString(tag.getValue()));
                }
                message = new Message(partitionID, id, topic, value, tagSet);
            } else {
                message = new Message(partitionID, id, topic, value);
            }
            return message;
        }
        return null;
    }

    /**
     * create the {@link com.cyrarex.hadoop.hbase.queue.client.MessageScanner MessageScanner}
     *
     * @param partitionID   the Scan's partitionID
     * @param scan          the Scan with the id of startRow ,endRow and some columns
     * @return
     */
    @Deprecated
    public MessageScanner getScanner(short partitionID, Scan scan) throws IOException {
        // Scanners reuse this queue's connection, so the connection has to stay open for as long
        // as they do.
        return new MessageScanner(table.getConfiguration(), queueName,partitionID, scan, conn);
    }

    /**
     * create the {@link com.cyrarex.hadoop.hbase.queue.client.PartitionScanner PartitionScanner}
     *
     * @param partitionID   the Scan's partitionID
     * @param scan          the Scan with the id of startRow ,endRow and some columns
     * @return
     */
    public PartitionScanner getPartitionScanner(short partitionID, Scan scan) throws IOException {
        return new PartitionScanner(table.getConfiguration(), queueName,partitionID, scan, conn);
    }

    /**
     * create the {@link com.cyrarex.hadoop.hbase.queue.client.CombinedPartitionScanner CombinedPartitionScanner}
     *
     * @param partitions    the scans of every partition
     * @return
     */
    public CombinedPartitionScanner getCombinedPartitionScanner(Map<Short, Scan> partitions) throws IOException {
        return new CombinedPartitionScanner(table.getConfiguration(), queueName, partitions, conn);
    }

    public HQueueSubscriber createSubscriber(String subscriberName, Subscription subscription, List<MessageListener> listeners) throws Exception {
       return  new HQueueSubscriber(subscriberName, this, subscription, listeners);
    }

    @Deprecated
    public HQueueSubscriber createSubscriber(Subscription subscription, List<MessageListener> listeners) throws Exception {
        return  new HQueueSubscriber(subscription.getSubscriberName(), this, subscription, listeners);
    }
    /**
     * create the {@link com.cyrarex.hadoop.hbase.queue.client.QueueScanner QueueScanner}
     *
     * @param scan      the Scan with the id of startRow ,endRow and some columns
     * @return
     */
    public QueueScanner getQueueScanner(Scan scan) throws IOException {
        return new QueueScanner(table.getConfiguration(), queueName, scan, conn);
    }
    /**
     * close the object, not the connection. not so expensive
     * just release some of the memeory
     */
    public void close() throws IOException {
        // Only the table handle is released; the connection, whether shared or supplied by the
        // caller, stays open.
        table.close();
    }

    /**
     * Sets whether puts are sent to the server immediately instead of being buffered
     * @param autoFlush
     */
    public  void setAutoFlush(boolean autoFlush) {
        table.setAutoFlush(autoFlush);
    }

}
