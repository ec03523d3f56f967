/*
 * A mutable bean for one subscriber's listing entry, filled field by field through its setters;
 * every field starts null, false or 0 until set, and toString prints them all on one
 * brace-delimited line.
 */
package com.cyrarex.hadoop.hbase.queue.tools;

import java.util.Set;

/**
 * One subscriber on one partition, as HQueueAdmin lists and describes it. Entries order by
 * partition ID.
 */
public class SubscriberDescriptor implements Comparable<SubscriberDescriptor> {
    private String subscriberName;
    private short partitionID;
    private boolean active;
    private String checkpoint;
    private String address;
    /**
     * The setter keeps the caller's set itself, so later changes to it show through here.
     */
    private Set<String> topics;

    public String getSubscriberName() {
        return subscriberName;
    }

    public void setSubscriberName(String subscriberName) {
        this.subscriberName = subscriberName;
    }

    public short getPartitionID() {
        return partitionID;
    }

    public void setPartitionID(short partitionID) {
        this.partitionID = partitionID;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The next start message ID as "timestamp:sequence", "" when none is recorded.
     */
    public String getCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(String checkpoint) {
        this.checkpoint = checkpoint;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Set<String> getTopics() {
        return topics;
    }

    public void setTopics(Set<String> topics) {
        this.topics = topics;
    }

    @Override
    public int compareTo(SubscriberDescriptor other) {
        // Both shorts widen to int, so the difference, between -65535 and 65535, cannot overflow;
        // e.g. 2 against 5 gives -3. Two subscribers on the same partition compare as equal.
        return partitionID - other.partitionID;
    }

    @Override
    public String toString() {
        return "{subscriber=" + subscriberName + ", partitionID=" + partitionID + ", active=" + active
                + ", checkpoint=" + checkpoint + ", address=" + address + ", topics=" + topics + "}";
    }
}
