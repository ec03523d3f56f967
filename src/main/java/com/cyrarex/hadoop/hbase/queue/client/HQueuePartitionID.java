/*
 * A Hadoop Writable key that pairs a queue name with a partition number and sorts by name, then by
 * partition. write and readFields must keep the same field order: the name as Text, then the
 * partition as a two-byte short.
 */
package com.cyrarex.hadoop.hbase.queue.client;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.ShortWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public class HQueuePartitionID implements Writable,Comparable<HQueuePartitionID>{
    private String queueName;
    private ShortWritable partId;

    public HQueuePartitionID(String queueName,ShortWritable partId){
        this.queueName=queueName;
        this.partId=partId;
    }
    
    public void setQueueName(String queueName){
        this.queueName=queueName;
    }

    public void setPartitionId(ShortWritable partId){
        this.partId=partId;
    }
    
    public String getQueueName(){
        return queueName;
    }
    
    public ShortWritable getPartitionId(){
        return partId;
    }

    @Override
    public int compareTo(HQueuePartitionID o) {
        // The queue name decides the order first, and the partition number only breaks ties, so
        // all partitions of one queue sort together.
        int comp=this.queueName.compareTo(o.queueName);
        if(comp!=0){
            return comp;
        }
        return partId.compareTo(o.partId);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        Text.writeString(out, queueName);
        out.writeShort(partId.get());     
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        this.queueName=Text.readString(in);
        // Each read makes a new ShortWritable, so a partition object returned earlier is not
        // changed by this read.
        this.partId=new ShortWritable(in.readShort());
        
    }

}
