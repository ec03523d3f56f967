/*
 * Administers queues that are HBase tables carrying a queue coprocessor, with a ZooKeeper node per
 * queue that holds the message version and namespace, one child per partition, and one grandchild
 * per subscriber. Table operations open a fresh HBaseAdmin per call and close it in finally.
 * Subscriber work opens a ZooKeeperWatcher built from the queue-specific configuration, with this
 * object as its Abortable, plus an HQueue used only to list partition IDs. Queue creation builds a
 * default descriptor, optionally merges user attributes into it, checks the partition split,
 * writes the ZooKeeper nodes and then creates the pre-split table. Only scan keeps state: it
 * caches one HQueue per queue name, and close() releases them.
 */
package com.cyrarex.hadoop.hbase.queue.tools;

import com.cyrarex.hadoop.hbase.queue.client.HQueue;
import com.cyrarex.hadoop.hbase.queue.client.Message;
import com.cyrarex.hadoop.hbase.queue.client.MessageID;
import com.cyrarex.hadoop.hbase.queue.client.PartitionScanner;
import com.cyrarex.hadoop.hbase.queue.client.QueueScanner;
import com.cyrarex.hadoop.hbase.queue.client.Scan;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.common.message.MessageProxy;
import com.cyrarex.hadoop.hbase.queue.common.message.MessageProxyManager;
import com.cyrarex.hadoop.hbase.queue.common.util.ConfigurationUtil;
import com.cyrarex.hadoop.hbase.queue.common.util.HQueueUtil;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.Coprocessor;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.zookeeper.KeeperException;
import org.codehaus.jettison.json.JSONObject;

/**
 * HQueueAdmin use to manage the HQueues.
 * <p/>
 * HQueueAdmin provide several function to mainpulate HQueues.
 *  <li>listQueues() show all HQueues in the cluster.
 *  <li>describeQueue() show some necessary information of a specific HQueue.
 *  <li>truncateQueue() can truncate a specific HQueue.
 *  <li>deleteQueue() can delete a specific HQueue.
 *  <li>queueExists() can check whether a specific HQueue has been created.
 *  <li>enableQueue() can enable a specific HQueue.
 *  <li>disableQueue() can disable a specific HQueue.
 *  <li>isQueueEnabled() can check whether a specific HQueue has been enabled.
 *  <li>isQueueDisabled() can check whether a specific HQueue has been disabled.
 *  <li>createQueue() can create a specific HQueue.
 *  <li>modifyQueue() can modify some configuration on a specific HQueue.
 *  <li>modifyColumn() can modify some configuration on the column family of a HQueue.
 *  <li>getAlterStatus() return the alter status of the HQueue.
 *  <li>addSubscriber() can add a new subscriber to the HQueue.
 *  <li>removeSubscriber() can remove some subscriber from the HQueue.
 *  <li>listSubscribers() can list all the subscribers of the given HQueue simply.
 *  <li>describeSubscriber() can list all the subscribers of the given HQueue in details.
 */
public class HQueueAdmin implements Abortable, Closeable {
    /**
     * HBase cluster configuration
     */
    private final Configuration conf;

    /**
     * Set by abort() and read back by isAborted(); watchers created in generateZooKeeperWatcher
     * report fatal errors through this object.
     */
    private AtomicBoolean aborted = new AtomicBoolean(false);

    /**
     * Adds hqueue-site.xml from the classpath to the caller's own Configuration object, so the
     * caller sees the added resource too. Values in that file override earlier resources unless
     * those are marked final. Every admin, watcher and HQueue later built by this class reads from
     * this one configuration.
     */
    public HQueueAdmin(Configuration conf) throws IOException {
        // add the hqueue-site.xml configuration on top of the given one
        conf.addResource("hqueue-site.xml");
        this.conf = conf;
    }

    /**
     * Create new HQueue.
     *
     * @param queueName the name of the HQueue.
     * @param partitionCount the partition number of the HQueue.
     * @param ttl the time-to-live of the messages in the HQueue.
     * @throws Exception
     */
    public void createQueue(String queueName, int partitionCount, int ttl) throws Exception {
        // use the newest message proxy as default
        MessageProxy messageProxy = MessageProxyManager.getLatestProxy();
        // generate default schema of the queue
        HTableDescriptor tableDesc = getDefaultDescriptor(queueName, ttl, messageProxy);
        // default 1 partition count per region
        int partitionsPerRegion = HQueueConstants.DEFAULT_HQUEUE_PARTITIONS_PER_REGION;
        // validate split parameters
        validateSplitParameters(partitionCount, partitionsPerRegion);
        // generate split keys
        byte[][] splitKeys = messageProxy.generateSplitKeys(partitionCount, partitionsPerRegion);
        // do create hqueue operation
        createQueueInternal(tableDesc, splitKeys, partitionCount, messageProxy);
    }

    /**
     * Replaces the whole table descriptor of the queue's table with the given one, through a
     * short-lived HBaseAdmin that is closed even when the call throws. The descriptor is passed as
     * is and does not go through getDefaultDescriptor or mergeTableDesc, so any coprocessor or
     * family settings it omits are not added back here.
     */
    public void modifyQueue(String queueName, HTableDescriptor descriptor) throws Exception {
        HBaseAdmin hbaseAdmin = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            hbaseAdmin.modifyTable(Bytes.toBytes(queueName), descriptor);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }

    /**
     * Asks HBase for every table and keeps only the ones that carry the queue coprocessor, so
     * plain tables in the same cluster are not listed.
     */
    public HTableDescriptor[] listQueues() throws Exception {
        HBaseAdmin hbaseAdmin = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            return filterQueueDescriptors(hbaseAdmin.listTables());
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }

    /**
     * Walks each descriptor's coprocessor class names and keeps the descriptor whenever one equals
     * the queue coprocessor class. A null input gives an empty array rather than null. For
     * example, tables A (queue coprocessor) and B (none) yield just [A].
     */
    public HTableDescriptor[] filterQueueDescriptors(HTableDescriptor[] descriptors) {
        List<HTableDescriptor> filteredDescriptors = new LinkedList<HTableDescriptor>();
        if (descriptors != null) {
            for (HTableDescriptor descriptor : descriptors) {
                List<String> coprocessors = descriptor.getCoprocessors();
                for (String coprocessor : coprocessors) {
                    if (HQueueConstants.HQUEUE_COPROCESSOR_CLASS_NAME.equals(coprocessor)) {
                        filteredDescriptors.add(descriptor);
                    }
                }
            }
        }
        return filteredDescriptors.toArray(new HTableDescriptor[filteredDescriptors.size()]);
    }

    /**
     * Changes one column family of the queue's table, such as its TTL or block size, through a
     * short-lived HBaseAdmin closed in finally.
     */
    public void modifyColumn(String queueName, HColumnDescriptor descriptor) throws Exception {
        HBaseAdmin hbaseAdmin = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            hbaseAdmin.modifyColumn(queueName, descriptor);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }

    /**
     * Returns HBase's alter progress for the table after a modify call: the first value is the
     * number of regions still to update and the second is the total number of regions.
     */
    public Pair<Integer, Integer> getAlterStatus(String queueName) throws Exception {
        HBaseAdmin hbaseAdmin = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            return hbaseAdmin.getAlterStatus(Bytes.toBytes(queueName));
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }

    /**
     * Create HQueue instance with specific schema info.
     *
     * @param queueName    the name of the HQueue.
     * @param partitionCount the partition number of the HQueue.
     * @param ttl          the time-to-live of the messages in the HQueue.
     * @param desc         the schema of the new HQueue. There are some extension HQueue attributes can uses. These
     *                     kinds of attributes are all start with "hqueue".
     * @throws Exception
     */
    public void createQueue(String queueName, int partitionCount, int ttl,
                            HTableDescriptor desc) throws Exception {
        // Defaults to the newest message format. A message-version attribute on the given
        // descriptor selects an older proxy instead, and that value must parse as an int or
        // Integer.valueOf throws NumberFormatException.
        MessageProxy messageProxy = MessageProxyManager.getLatestProxy();
        String messageVersion = desc.getValue(HQueueConstants.HQUEUE_MESSAGE_VERSION);
        if (!StringUtils.isBlank(messageVersion)) {
            messageProxy = MessageProxyManager.getProxy(Integer.valueOf(messageVersion));
        }
        // build new descriptor and merge attributes
        HTableDescriptor destDesc = getDefaultDescriptor(queueName, ttl, messageProxy);
        // The fresh default descriptor is the base, and only the recognised queue attributes of
        // desc are copied onto it. Other settings carried by desc are not taken over.
        mergeTableDesc(destDesc, desc);
        // default 1 partition count per region
        int partitionsPerRegion = HQueueConstants.DEFAULT_HQUEUE_PARTITIONS_PER_REGION;
        // validate split parameters
        validateSplitParameters(partitionCount, partitionsPerRegion);
        // generate split keys
        byte[][] splitKeys = messageProxy.generateSplitKeys(partitionCount, partitionsPerRegion);
        createQueueInternal(destDesc, splitKeys, partitionCount, messageProxy);
    }

    /**
     * Truncate the HQueue, and remains the old schema info.
     *
     * @param queueName the name of the HQueue.
     * @throws Exception
     */
    public void truncateQueue(String queueName) throws Exception {
        // Recreates the queue's table empty while keeping its region boundaries and schema. The
        // split keys and descriptor are read before the delete, because both are gone once the
        // table is dropped.
        HTable relatedTable = null;
        HBaseAdmin hbaseAdmin = null;
        try {
            relatedTable = new HTable(conf, queueName);
            // The region start keys become the split keys for the new table, so it gets the same
            // number of regions at the same boundaries.
            byte[][] splitKeys = parseSplitKeys(relatedTable.getStartKeys());
            hbaseAdmin = new HBaseAdmin(conf);
            HTableDescriptor descriptor = hbaseAdmin.getTableDescriptor(Bytes.toBytes(queueName));
            // HBase only deletes a disabled table, so the table is disabled first. The table is
            // recreated right after the delete. The queue's ZooKeeper nodes are left alone, so
            // partitions and subscribers survive the truncate.
            hbaseAdmin.disableTable(queueName);
            hbaseAdmin.deleteTable(queueName);
            hbaseAdmin.createTable(descriptor, splitKeys);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
            if (relatedTable != null) {
                relatedTable.close();
            }
        }
    }

    /**
     * The first region of a table starts with an empty key, and it is not a valid split key.
     * Dropping it turns start keys ["", a, b, c] into split keys [a, b, c], which recreate the
     * same four regions.
     */
    private byte[][] parseSplitKeys(byte[][] startKeys) {
        List<byte[]> splitKeyList = new LinkedList<byte[]>();
        for (byte[] startKey : startKeys) {
            if (startKey == null || startKey.length < 1) {
                continue;
            }
            splitKeyList.add(startKey);
        }
        return splitKeyList.toArray(new byte[splitKeyList.size()][]);
    }

    /**
     * add an empty subscriber into HQueue.
     *
     * @param queueName      the name of the HQueue.
     * @param subscriberName the name of the subscriber
     * @throws Exception
     */
    public void addSubscriber(String queueName, String subscriberName) throws Exception {
        // Creates a znode named after the subscriber under every partition node of the queue, at
        // queueZKPath/partitionID/subscriberName. Any missing parents are also created.
        HQueue relatedQueue = null;
        ZooKeeperWatcher zkw = null;
        try {
            relatedQueue = new HQueue(conf, queueName);
            zkw = generateZooKeeperWatcher(conf);
            String queueZKNode = ConfigurationUtil.getQueueZKPath(conf, queueName);
            Set<Short> allPartitions = relatedQueue.getPartitions().keySet();
            for (Short partitionID : allPartitions) {
                String subscriberZKNode = ZKUtil.joinZNode(
                        ZKUtil.joinZNode(queueZKNode, String.valueOf(partitionID)), subscriberName);
                // Existing subscriber nodes are left untouched, so calling this again for the same
                // name changes nothing and keeps any data already stored under those nodes.
                if (!checkExist(zkw, subscriberZKNode)) {
                    ZKUtil.createWithParents(zkw, subscriberZKNode);
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (zkw != null) {
                zkw.close();
            }
            if (relatedQueue != null) {
                relatedQueue.close();
            }
        }
    }

    /**
     * Remove subscriber from HQueue
     *
     * @param queueName      the name of the HQueue.
     * @param subscriberName the name of the subscriber
     * @throws Exception
     */
    public void removeSubscriber(String queueName, String subscriberName) throws Exception {
        // Deletes the subscriber's znode from every partition node of the queue where it is
        // present. Partitions without it are skipped rather than raising a missing-node error.
        HQueue relatedQueue = null;
        ZooKeeperWatcher zkw = null;
        try {
            relatedQueue = new HQueue(conf, queueName);
            zkw = generateZooKeeperWatcher(conf);
            String queueZKNode = ConfigurationUtil.getQueueZKPath(conf, queueName);
            Set<Short> allPartitions = relatedQueue.getPartitions().keySet();
            for (Short partitionID : allPartitions) {
                String subscriberZKNode = ZKUtil.joinZNode(
                        ZKUtil.joinZNode(queueZKNode, String.valueOf(partitionID)), subscriberName);
                if (checkExist(zkw, subscriberZKNode)) {
                    ZKUtil.deleteNode(zkw, subscriberZKNode);
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (zkw != null) {
                zkw.close();
            }
            if (relatedQueue != null) {
                relatedQueue.close();
            }
        }
    }

    /**
     * Reports whether HBase considers the queue's table enabled, using a short-lived HBaseAdmin.
     */
    public boolean isQueueEnabled(String queueName) throws Exception {
        HBaseAdmin hbaseAdmin = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            return hbaseAdmin.isTableEnabled(queueName);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }

    /**
     * Checks only that an HBase table with this name exists. Neither the queue coprocessor nor the
     * ZooKeeper nodes are checked.
     */
    public boolean queueExists(String queueName) throws Exception {
        HBaseAdmin hbaseAdmin = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            return hbaseAdmin.tableExists(queueName);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }

    /**
     * Enables the queue's table in HBase. ZooKeeper state is not touched.
     */
    public void enableQueue(String queueName) throws Exception {
        HBaseAdmin hbaseAdmin = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            hbaseAdmin.enableTable(queueName);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }

    /**
     * Disables the queue's table in HBase. truncateQueue performs this same step before dropping
     * the table.
     */
    public void disableQueue(String queueName) throws Exception {
        HBaseAdmin hbaseAdmin = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            hbaseAdmin.disableTable(queueName);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }

    /**
     * Reports whether HBase considers the queue's table disabled. A table that is in the middle of
     * a state change can report false here and also false from isQueueEnabled.
     */
    public boolean isQueueDisabled(String queueName) throws Exception {
        HBaseAdmin hbaseAdmin = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            return hbaseAdmin.isTableDisabled(queueName);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }

    /**
     * get the schema infomation of the HQueue.
     *
     * @param queueName the name of the HQueue.
     * @return the schema of the HQueue.
     * @throws Exception
     */
    public HTableDescriptor describeQueue(String queueName) throws Exception {
        HBaseAdmin hbaseAdmin = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            // Returns the live HBase descriptor, including the queue coprocessor and the message
            // family settings applied at creation.
            return hbaseAdmin.getTableDescriptor(Bytes.toBytes(queueName));
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }

    /**
     * delete the HQueue. It will remove all information and data of the HQueue.
     *
     * @param queueName the name of the HQueue.
     * @throws Exception
     */
    public void deleteQueue(String queueName) throws Exception {
        // The table is dropped before any ZooKeeper work starts, so if the HBase delete throws,
        // the queue's znodes remain.
        HBaseAdmin hbaseAdmin = null;
        ZooKeeperWatcher zkw = null;
        try {
            hbaseAdmin = new HBaseAdmin(conf);
            hbaseAdmin.deleteTable(queueName);
            //delete hqueue znodes
            zkw = generateZooKeeperWatcher(conf);
            String queueZKNode = ConfigurationUtil.getQueueZKPath(conf, queueName);
            // Removes the queue node together with its partition and subscriber nodes, which
            // clears every subscriber's stored state for this queue.
            ZKUtil.deleteNodeRecursively(zkw, queueZKNode);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (zkw != null) {
                zkw.close();
            }
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }

    /**
     * list subscriber list information of the HQueue.
     *
     * @param queueName the name of the HQueue.
     * @return Map between subscriber name and its partition status list. Each result list is sorted.
     * @throws Exception
     */
    public Map<String, List<SubscriberDescriptor>> listSubscribers(String queueName) throws Exception {
        // Builds a map from subscriber name to one descriptor per partition where that
        // subscriber's znode exists, with only name, partition and active flag filled in. A
        // missing queue znode yields an empty map rather than an error. Partitions without a
        // znode, or without children, add nothing.
        HQueue relatedQueue = null;
        ZooKeeperWatcher zkw = null;
        try {
            relatedQueue = new HQueue(conf, queueName);
            zkw = generateZooKeeperWatcher(conf);
            String queueZKNode = ConfigurationUtil.getQueueZKPath(conf, queueName);
            boolean queueZKNodeExist = checkExist(zkw, queueZKNode);
            if (!queueZKNodeExist) {
                return Collections.emptyMap();
            }
            Map<String, List<SubscriberDescriptor>> subscribers = new HashMap<String, List<SubscriberDescriptor>>();
            Set<Short> allPartitions = relatedQueue.getPartitions().keySet();
            for (Short partitionID : allPartitions) {
                String partitionIDZKNode = ZKUtil.joinZNode(queueZKNode, String.valueOf(partitionID));
                boolean exist = checkExist(zkw, partitionIDZKNode);
                if (!exist) {
                    continue;
                }
                // Every child of a partition node is taken as a subscriber name. A subscriber
                // registered only on partitions 0 and 2 therefore gets a list of two descriptors.
                List<String> children = ZKUtil.listChildrenNoWatch(zkw, partitionIDZKNode);
                if (children == null || children.isEmpty()) {
                    continue;
                }
                for (String child : children) {
                    List<SubscriberDescriptor> partitionStatusList = subscribers.get(child);
                    if (partitionStatusList == null) {
                        partitionStatusList = new LinkedList<SubscriberDescriptor>();
                        subscribers.put(child, partitionStatusList);
                    }
                    String subscriberAddressZKNode = ZKUtil.joinZNode(ZKUtil.joinZNode(partitionIDZKNode, child),
                            HQueueConstants.HQUEUE_ZOOKEEPER_SUBSCRIBER_ADDRESS_ZNODE);
                    // A subscriber counts as active on a partition when its address child znode
                    // exists. Its contents are not read here.
                    boolean subscriberIsActive = checkExist(zkw, subscriberAddressZKNode);
                    SubscriberDescriptor descriptor = new SubscriberDescriptor();
                    descriptor.setSubscriberName(child);
                    descriptor.setPartitionID(partitionID);
                    descriptor.setActive(subscriberIsActive);
                    partitionStatusList.add(descriptor);
                }
            }
            // Each per-subscriber list is sorted in SubscriberDescriptor's natural order, as the
            // method's contract promises.
            for (Map.Entry<String, List<SubscriberDescriptor>> entry : subscribers.entrySet()) {
                List<SubscriberDescriptor> descriptors = entry.getValue();
                Collections.sort(descriptors);
            }
            return subscribers;
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (zkw != null) {
                zkw.close();
            }
            if (relatedQueue != null) {
                relatedQueue.close();
            }
        }
    }

    /**
     * get the detailed information of the given subscriber instance.
     *
     * @param queueName      the name of the HQueue.
     * @param subscriberName the name of the subscriber
     * @return the detailed information of the given subscriber instance.
     * @throws Exception
     */
    public List<SubscriberDescriptor> describeSubscriber(String queueName, String subscriberName) throws Exception {
        // Passing null as the filter means that every partition of the queue is examined.
        return describeSubscriber(queueName, subscriberName, null);
    }

    /**
     * get the detailed information of the given subscriber instance whose partition list is limited to specified value. 
     *
     * @param queueName      the name of the HQueue.
     * @param subscriberName the name of the subscriber
     * @param partitionIDText    the filter partition ID text.
     * @return the detailed information of the given subscriber instance.
     * @throws Exception
     */    
    public List<SubscriberDescriptor> describeSubscriber(String queueName, String subscriberName, String partitionIDText) throws Exception {
        // Returns one fully filled descriptor (checkpoint, address, active flag and topics) per
        // partition where the subscriber's znode exists. The result can be narrowed to the
        // partitions listed in partitionIDText. It is empty when the queue node or all the
        // subscriber nodes are missing.
        HQueue relatedQueue = null;
        ZooKeeperWatcher zkw = null;
        try {
            relatedQueue = new HQueue(conf, queueName);
            zkw = generateZooKeeperWatcher(conf);
            String queueZKNode = ConfigurationUtil.getQueueZKPath(conf, queueName);
            boolean queueZKNodeExist = checkExist(zkw, queueZKNode);
            if (!queueZKNodeExist) {
                return Collections.emptyList();
            }
            List<SubscriberDescriptor> subscribers = new LinkedList<SubscriberDescriptor>();
            // An empty set here comes from a null or empty filter text and means no filtering. A
            // text such as "1,3" limits the loop to partitions 1 and 3. IDs that the queue does
            // not have simply match nothing.
            Set<Short> partitions = parseSubscriberPartitions(partitionIDText);
            boolean userSpecifyPartitions = true;
            if (partitions == null || partitions.isEmpty()) {
                userSpecifyPartitions = false;
            }
            Set<Short> allPartitions = relatedQueue.getPartitions().keySet();
            for (Short partitionID : allPartitions) {
                // only show filter partition list
                if (userSpecifyPartitions) {
                    if (!partitions.contains(partitionID)) {
                        continue;
                    }
                }
                String subscriberZKNode = ZKUtil.joinZNode(
                        ZKUtil.joinZNode(queueZKNode, String.valueOf(partitionID)), subscriberName);
                boolean exist = checkExist(zkw, subscriberZKNode);
                if (!exist) {
                    continue;
                }
                SubscriberDescriptor subscriberDescriptor = new SubscriberDescriptor();
                subscriberDescriptor.setSubscriberName(subscriberName);
                subscriberDescriptor.setPartitionID(partitionID);
                // The three readers fill the descriptor from the subscriber node itself, its
                // address child and its topics child, in that order. They are independent of one
                // another.
                parseSubscriberCheckpoint(zkw, subscriberZKNode, subscriberDescriptor);
                parseSubscriberAddress(zkw, subscriberZKNode, subscriberDescriptor);
                parseSubscriberTopics(zkw, subscriberZKNode, subscriberDescriptor);
                subscribers.add(subscriberDescriptor);
            }
            // sort the subscribers
            Collections.sort(subscribers);
            return subscribers;
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (zkw != null) {
                zkw.close();
            }
            if (relatedQueue != null) {
                relatedQueue.close();
            }
        }
    }

    private void parseSubscriberCheckpoint(ZooKeeperWatcher zkw, String subscriberZKNode,
                                           SubscriberDescriptor subscriberDescriptor) throws Exception {
        // The subscriber node's own data, read as a string, is its checkpoint. Null data gives an
        // empty checkpoint instead of null.
        byte[] data = ZKUtil.getData(zkw, subscriberZKNode);
        if (data != null) {
            subscriberDescriptor.setCheckpoint(Bytes.toString(data));
        } else {
            subscriberDescriptor.setCheckpoint("");
        }
    }

    private void parseSubscriberAddress(ZooKeeperWatcher zkw, String subscriberZKNode,
                                        SubscriberDescriptor subscriberDescriptor) throws Exception {
        String subscriberAddressZKNode = ZKUtil
                .joinZNode(subscriberZKNode, HQueueConstants.HQUEUE_ZOOKEEPER_SUBSCRIBER_ADDRESS_ZNODE);
        // Null address data leaves the address unset and marks the subscriber inactive. Any
        // non-null data marks it active and stores the string as the address.
        byte[] address = ZKUtil.getData(zkw, subscriberAddressZKNode);
        if (address != null) {
            subscriberDescriptor.setAddress(Bytes.toString(address));
            subscriberDescriptor.setActive(true);
        } else {
            subscriberDescriptor.setActive(false);
        }
    }

    private void parseSubscriberTopics(ZooKeeperWatcher zkw, String subscriberZKNode,
                                       SubscriberDescriptor subscriberDescriptor) throws Exception {
        String subscriberTopicsZKNode = ZKUtil
                .joinZNode(subscriberZKNode, HQueueConstants.HQUEUE_ZOOKEEPER_SUBSCRIBER_TOPICS_ZNODE);
        // Topics are stored as one comma-separated string, so "a,b,a" becomes the set {a, b}. Null
        // data leaves the descriptor's topics as they were.
        byte[] topics = ZKUtil.getData(zkw, subscriberTopicsZKNode);
        if (topics != null) {
            Set<String> topicSet = new HashSet<String>();
            String[] topicArray = Bytes.toString(topics).split(",");
            for (String topic : topicArray) {
                topicSet.add(topic);
            }
            subscriberDescriptor.setTopics(topicSet);
        }
    }

    /**
     * Splits the filter text on commas and parses each piece as a short. Entries must be bare
     * numbers: "1,3" works, but "1, 3" or "x" makes Short.valueOf throw NumberFormatException,
     * which propagates to the caller.
     */
    private Set<Short> parseSubscriberPartitions(String partitionIDText) throws Exception {
        if (partitionIDText == null || partitionIDText.isEmpty()) {
            return Collections.emptySet();
        } else {
            String[] partitionArray = partitionIDText.split(",");
            Set<Short> partitions = new HashSet<Short>();
            for (String partition : partitionArray) {
                partitions.add(Short.valueOf(partition));
            }
            return partitions;
        }
    }

    private ZooKeeperWatcher generateZooKeeperWatcher(Configuration conf) throws IOException {
        // The watcher gets a configuration with the queue-specific keys applied, so its ZooKeeper
        // connection settings can differ from the plain HBase ones. Passing this object as the
        // Abortable routes the watcher's fatal errors to abort().
        Configuration destConf = ConfigurationUtil.applyHQueueRelatedKeysToConf(conf);
        return new ZooKeeperWatcher(destConf, "HQueue Admin ZooKeeper Watcher", this);
    }

    private boolean checkExist(ZooKeeperWatcher zkw, String znode) throws KeeperException {
        // ZKUtil.checkExists returns the node's version, or -1 when the node is missing, so any
        // other value means the node exists.
        int nodeVersion = ZKUtil.checkExists(zkw, znode);
        return nodeVersion != -1;
    }

    private void setHQueueCoprocessor(HTableDescriptor tableDesc, boolean subscriptionEnabled)
            throws IllegalArgumentException, IOException {
        // The queue coprocessor is removed before it is added. This lets mergeTableDesc call the
        // method a second time with subscription enabled without hitting a duplicate registration.
        if (tableDesc.hasCoprocessor(HQueueConstants.HQUEUE_COPROCESSOR_CLASS_NAME)) {
            tableDesc.removeCoprocessor(HQueueConstants.HQUEUE_COPROCESSOR_CLASS_NAME);
        }
        String cpJarFilePathStr = conf.get(HQueueConstants.HQUEUE_COPROCESSOR_JAR_FILE_PATH);
        Path cpJarFilePath = null;
        // When no jar path is configured, the path stays null, and HBase then loads the
        // coprocessor class from the region servers' own classpath.
        if (!StringUtils.isBlank(cpJarFilePathStr)) {
            cpJarFilePath = new Path(cpJarFilePathStr);
        }
        Map<String, String> cpConf = null;
        // The coprocessor gets arguments only when subscription is on. Otherwise it is registered
        // with none at all.
        if (subscriptionEnabled) {
            cpConf = new HashMap<String, String>();
            cpConf.put(HQueueConstants.HQUEUE_SUBSCRIPTION_ENABLE, "true");
        }
        tableDesc.addCoprocessor(HQueueConstants.HQUEUE_COPROCESSOR_CLASS_NAME, cpJarFilePath, Coprocessor.PRIORITY_USER,
                cpConf);
    }

    /**
     * HQueue default table descriptor
     * uses HTable as the storer
     */
    private HTableDescriptor getDefaultDescriptor(String queueName, int ttl, MessageProxy messageProxy) throws Exception {
        // Builds the schema every new queue starts from. The table has one column family named by
        // the message proxy, and the coprocessor is registered without subscription support.
        HTableDescriptor tableDesc = new HTableDescriptor(TableName.valueOf(queueName));
        // Writes go to the write-ahead log asynchronously, so the most recent edits can be lost if
        // a region server fails before the log is synced.
        tableDesc.setDurability(Durability.ASYNC_WAL);
        // With the maximum region size set to Long.MAX_VALUE, regions are not split by size.
        // Region count stays at the number fixed by the split keys at creation.
        tableDesc.setMaxFileSize(Long.MAX_VALUE);
        // set HQueueCoprocessor
        setHQueueCoprocessor(tableDesc, false);
        // set memstore flush size
        tableDesc.setMemStoreFlushSize(HQueueConstants.DEFAULT_HQUEUE_MEMSTORE_FLUSH_SIZE);
        HColumnDescriptor messageFamily = new HColumnDescriptor(messageProxy.getFamily());
        // HBase reads the TTL in seconds, and cells older than that are dropped during compactions
        // and hidden from reads.
        messageFamily.setTimeToLive(ttl);
        messageFamily.setBlockCacheEnabled(false);
        messageFamily.setCompressionType(Compression.Algorithm.NONE);
        messageFamily.setCompactionCompressionType(Compression.Algorithm.NONE);
        // Block caching and compression are off by default. DIFF encoding still shrinks repeated
        // row-key prefixes inside blocks. processCompression can later replace the compression
        // setting from user attributes.
        messageFamily.setDataBlockEncoding(DataBlockEncoding.DIFF);
        // set 1MB block size
        messageFamily.setBlocksize(HQueueConstants.DEFAULT_HQUEUE_BLOCK_SIZE);
        messageFamily.setMaxVersions(HQueueConstants.DEFAULT_HQUEUE_MAX_VERSIONS);
        // never block updates on store file count
        messageFamily.setValue("hbase.hstore.blockingStoreFiles", String.valueOf(HQueueConstants.DEFAULT_HQUEUE_COMPACTION_BLOCKING_STORE_FILES));
        tableDesc.addFamily(messageFamily);
        return tableDesc;
    }

    private void createQueueInternal(HTableDescriptor desc, byte[][] splitKeys,
                                     int partitionCount, MessageProxy messageProxy) throws Exception {
        HBaseAdmin hbaseAdmin = null;
        ZooKeeperWatcher zkw = null;
        try {
            // The ZooKeeper path is built from the queue name with the namespace removed, while
            // the namespace itself is stored in the node's JSON. Tables with the same name in
            // different namespaces therefore map to the same znode.
            String queueName = desc.getTableName().getNameAsString();
            queueName = HQueueUtil.getNoNSQueueName(queueName);
    	    String namespace = desc.getTableName().getNamespaceAsString();
            //create zk json string
            zkw = generateZooKeeperWatcher(conf);
            String queueZKNode = ConfigurationUtil.getQueueZKPath(conf, queueName);
            JSONObject jobj = new JSONObject();
            jobj.put(HQueueConstants.HQUEUE_ZOOKEEPER_QUEUE_MESSAGE_VERSION, messageProxy.getMessageVersion());
            jobj.put(HQueueConstants.HQUEUE_ZOOKEEPER_QUEUE_NAMESPACE, namespace);
            // createSetData creates the queue node or overwrites the data of an existing one. The
            // JSON holds the message version and the namespace, for example {"version": 2,
            // "namespace": "default"} with the keys taken from the constants.
            ZKUtil.createSetData(zkw, queueZKNode, Bytes.toBytes(jobj.toString()));
            // creating partition znodes
            for (Short partitionID = 0; partitionID < partitionCount; partitionID++) {
                String partitionZKNode = ZKUtil.joinZNode(queueZKNode, String.valueOf(partitionID));
                if (!checkExist(zkw, partitionZKNode)) {
                    ZKUtil.createWithParents(zkw, partitionZKNode);
                }
            }
            // The HBase table is created only after its ZooKeeper nodes are in place, so a table
            // that exists always has its partition nodes.
            hbaseAdmin = new HBaseAdmin(conf);
            // do create hqueue operation
            hbaseAdmin.createTable(desc, splitKeys);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (zkw != null) {
                zkw.close();
            }
            if (hbaseAdmin != null) {
                hbaseAdmin.close();
            }
        }
    }

    /**
     * Copies a fixed set of queue attributes from srcDesc onto destDesc: memstore flush size, the
     * subscription switch, a test coprocessor, compression and the blocking store file count. If
     * either descriptor is null, nothing is changed.
     */
    private void mergeTableDesc(HTableDescriptor destDesc, HTableDescriptor srcDesc)
            throws IllegalArgumentException, IOException {
        if (srcDesc == null || destDesc == null) {
            return;
        }
        String memstoreFlushSizeStr = srcDesc.getValue(HQueueConstants.HQUEUE_MEMSTORE_FLUSH_SIZE_CONF_KEY);
        if (!StringUtils.isBlank(memstoreFlushSizeStr)) {
            // The flush size must parse as an int, so a value such as "128MB" throws
            // NumberFormatException and the queue is not created.
            destDesc.setMemStoreFlushSize(Integer.valueOf(memstoreFlushSizeStr));
        }
        // set subscription coprocessor if need
        String subscriptionEnabled = srcDesc.getValue(HQueueConstants.HQUEUE_SUBSCRIPTION_ENABLE);
        // Only the exact lowercase string "true" turns subscription on. In that case the queue
        // coprocessor is registered again, this time with its subscription argument.
        if (!StringUtils.isBlank(subscriptionEnabled) && subscriptionEnabled.equals(String.valueOf(true))) {
            setHQueueCoprocessor(destDesc, true);
        }
        // add test coprocessor if need
        String changeCoprocessorStr = srcDesc.getValue(HQueueConstants.HQUEUE_TEST_COPROCESSOR_CONF_KEY);
        if (!StringUtils.isBlank(changeCoprocessorStr)) {
            // The attribute's value is used as a class name and registered as an extra
            // coprocessor.
            addTestCoprocessor(destDesc, changeCoprocessorStr);
        }
        // Compression and compaction settings go to every family of the merged descriptor, which
        // holds just the message family that getDefaultDescriptor added.
        Collection<HColumnDescriptor> messageFamilies = destDesc.getFamilies();
        for (HColumnDescriptor messageFamily : messageFamilies) {
            processCompression(messageFamily, srcDesc);
            processCompaction(messageFamily, srcDesc);
        }
    }
    
    private void addTestCoprocessor(HTableDescriptor tableDesc, String coprocessorClass) throws IOException {
        // The priority is one below PRIORITY_USER, and HBase runs lower numbers first, so this
        // coprocessor runs ahead of the queue coprocessor. With a null path, the class must
        // already be on the region servers' classpath.
        tableDesc.addCoprocessor(coprocessorClass, null, Coprocessor.PRIORITY_USER - 1, null);
    }

    /**
     * Maps the attribute, ignoring case, to a codec that is used both for normal writes and for
     * compaction output. "lzo", "snappy" and "gz" are recognised, and any other non-blank value,
     * such as "lz4", means no compression. A blank or missing value leaves the family's current
     * setting unchanged.
     */
    private void processCompression(HColumnDescriptor messageFamily, HTableDescriptor desc) {
        String compression = desc.getValue(HQueueConstants.HQUEUE_COMPRESSION_CONF_KEY);
        if (StringUtils.isBlank(compression)) {
            return;
        }
        Compression.Algorithm codec = null;
        if (compression.equalsIgnoreCase("lzo")) {
            codec = Compression.Algorithm.LZO;
        } else if (compression.equalsIgnoreCase("snappy")) {
            codec = Compression.Algorithm.SNAPPY;
        } else if (compression.equalsIgnoreCase("gz")) {
            codec = Compression.Algorithm.GZ;
        } else {
            codec = Compression.Algorithm.NONE;
        }
        messageFamily.setCompressionType(codec);
        messageFamily.setCompactionCompressionType(codec);
    }
    
    private void processCompaction(HColumnDescriptor messageFamily, HTableDescriptor srcDesc) {
        // The value is copied as a string without parsing. A non-numeric value is therefore not
        // rejected here.
        String blockingStoreFiles = srcDesc.getValue(HQueueConstants.HQUEUE_COMPACTION_BLOCKING_STORE_FILES_CONF_KEY);
        if (!StringUtils.isBlank(blockingStoreFiles)) {
            messageFamily.setValue("hbase.hstore.blockingStoreFiles", blockingStoreFiles);
        }
    }

    /**
     * Checks that the partitions divide evenly into regions. For example, 8 partitions at 2 per
     * region give 4 regions, while 7 partitions at 2 per region throw IllegalArgumentException.
     * Both counts must be at least 1.
     */
    private void validateSplitParameters(int partitionCount, int partitionsPerRegion) {
        if (partitionCount < 1) {
            throw new IllegalArgumentException("Queue partition count must larger than 0!");
        }
        if (partitionsPerRegion < 1) {
            throw new IllegalArgumentException("Queue partition count per region must larger than 0!");
        }
        if (partitionCount % partitionsPerRegion != 0) {
            throw new IllegalArgumentException("Queue partition count must be multipile of region count!");
        }
        if (partitionCount / partitionsPerRegion < 1) {
            throw new IllegalArgumentException("Queue region count must larger than 0!");
        }
    }

    @Override
    public void abort(String why, Throwable e) {
        aborted.set(true);
        throw new RuntimeException(why, e);
    }

    @Override
    public boolean isAborted() {
        return aborted.get();
    }

    @Override
    public void close() throws IOException {
        for (HQueue queue : queueMap.values()) {
            queue.close();
        }
        queueMap.clear();
    }

    /**
     * Queue handles cached by scan, keyed by the exact queue name passed in.
     */
    private Map<String, HQueue> queueMap = new HashMap<String, HQueue>();
    
    /**
     * scan for queue
     *
     * @param queueName      the name of the HQueue.
     * @param confMap   a map of the scan params - partitionID, startTime, stopTime, limit, startSequenceID,
     *                  stopSequenceID, startPartitionID
     * @return a list of messages.
     * @throws Exception
     */
    public List<Message> scan(String queueName, Map<String, Long> confMap) throws Exception {
        // Scan settings start at their defaults: every partition, sequence IDs 0, a limit of 1000
        // messages and a resume partition of 0. Keys in confMap that are not recognised are
        // ignored.
        Short partitionID = null;
        Long startTime = null;
        Short startSequenceID = (short)0;
        Long stopTime = null;
        Short stopSequenceID = (short)0;
        Long limit = 1000L;
        Short startPartitionID = (short)0; //used in a resume operation
        if (confMap != null) {
            for (Map.Entry<String,Long> entry : confMap.entrySet()) {
                if (entry.getKey().equals("partitionID")) {
                    // IDs are narrowed through their decimal text, so a value outside the short
                    // range, such as 40000, throws NumberFormatException.
                    partitionID = Short.valueOf("" + entry.getValue());
                } else if (entry.getKey().equals("startTime")) {
                    startTime = entry.getValue();
                } else if (entry.getKey().equals("stopTime")) {
                    stopTime = entry.getValue();
                } else if (entry.getKey().equals("limit")) {
                    limit = entry.getValue();
                } else if (entry.getKey().equals("startSequenceID")) {
                    startSequenceID = Short.valueOf("" + entry.getValue());
                } else if (entry.getKey().equals("stopSequenceID")) {
                    stopSequenceID = Short.valueOf("" + entry.getValue());
                } else if (entry.getKey().equals("startPartitionID")) {
                    startPartitionID = Short.valueOf("" + entry.getValue());
                }
            }
        }
        try {
            List<Message> msgLst = new ArrayList<Message>();
            // A limit of zero or less returns an empty list before any queue is opened.
            if (limit <= 0) {
                return msgLst;
            }
            MessageID startMessageID = null;
            MessageID stopMessageID = null;
            // With no start time the scan begins at timestamp 0. With no stop time it ends at
            // Long.MAX_VALUE, so it covers the whole queue. The sequence IDs refine both bounds.
            if (startTime == null) {
                startMessageID = new MessageID(0, startSequenceID);
            } else {
                startMessageID = new MessageID(startTime, startSequenceID);
            }
            if (stopTime == null) {
                stopMessageID = new MessageID(Long.MAX_VALUE, stopSequenceID);
            } else {
                stopMessageID = new MessageID(stopTime, stopSequenceID);
            }
            Scan scan = new Scan(startMessageID, stopMessageID);
            // HQueue instances are cached per queue name and reused across scan calls until close()
            // closes them. The map is not synchronized.
            HQueue queue = queueMap.get(queueName);
            if (queue == null) {
                queue = new HQueue(conf, queueName);
                queueMap.put(queueName,queue);
            }
            Message message = null;
            int count = 0;
            // With no partition ID the scan reads across all partitions. With one, only that
            // partition is read, and the resume skip below does not apply.
            if (partitionID == null) {
                QueueScanner queueScanner = queue.getQueueScanner(scan);
                while ((message = queueScanner.next()) != null) {
                    // Supports resuming after the last message seen. With startTime 1000,
                    // startSequenceID 3 and startPartitionID 2, messages whose ID is (1000, 3) in
                    // partitions 0 to 2 are skipped, while the same ID in partition 3 is returned.
                    // The two short defaults keep these values non-null, so the check depends only
                    // on startTime being set.
                    if (startTime != null && startSequenceID != null && startPartitionID != null &&
                        message.getID().getTimestamp() == startTime && message.getID().getSequeceID() == startSequenceID
                        && message.getPartitionID() <= startPartitionID) {
                        continue;
                    }
                    msgLst.add(message);
                    count++;
                    // Skipped messages do not count toward the limit. The loop stops once limit
                    // messages have been collected or the scanner runs out.
                    if (count >= limit) {
                        break;
                    }
                }
                queueScanner.close();
            } else {
                PartitionScanner partitionScanner = queue.getPartitionScanner(partitionID, scan);
                while ((message = partitionScanner.next()) != null) {
                    msgLst.add(message);
                    count++;
                    if (count >= limit) {
                        break;
                    }
                }
                partitionScanner.close();
            }
            return msgLst;
        } catch (Exception ex) {
            throw ex;
        }
    }    
}
