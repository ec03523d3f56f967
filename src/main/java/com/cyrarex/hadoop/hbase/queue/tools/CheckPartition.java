/*
 * Command-line report that compares each listed queue's partition count with the number of regions
 * in its HBase table. Results are first collected per queue in a name-sorted map, then regrouped
 * by the partition-to-region ratio. Groups print in ascending ratio order, with queues
 * alphabetical inside each group.
 */
package com.cyrarex.hadoop.hbase.queue.tools;

import com.cyrarex.hadoop.hbase.queue.client.HQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;

public class CheckPartition {

  public static void main(String[] args) throws Exception {
    try {
      Configuration conf = HBaseConfiguration.create();
      HQueueAdmin admin = new HQueueAdmin(conf);
      HTableDescriptor[] descriptors = admin.listQueues();
      HConnection conn = HConnectionManager.createConnection(conf);
      // Sorted by queue name. Each value holds region count, partition count and ratio, in that
      // order, and is read back by index below.
      Map<String, Object[]> infoMap = new TreeMap<String, Object[]>();
      for (HTableDescriptor desc : descriptors) {
        String queueName = desc.getNameAsString();
        HQueue queue = new HQueue(conf, queueName);
        short partitionNum = queue.getPartitionCount();
        HTableInterface table = conn.getTable(queueName);
        // The region count comes from the table's current region locations.
        int regionNum = ((HTable)table).getRegionLocations().size();
        table.close();
        // Integer division truncates: 10 partitions over 4 regions gives a ratio of 2.
        Integer ratio = partitionNum / regionNum;
        infoMap.put(queueName, new Object[]{regionNum, partitionNum, ratio});
        queue.close();
      }
      Iterator<Map.Entry<String, Object[]>> it = infoMap.entrySet().iterator();
      // Maps each ratio to its queue lines. The TreeMap orders groups by ascending ratio, and each
      // list keeps the name order of infoMap.
      Map<Integer, List<String>> infoListMap = new TreeMap<Integer, List<String>>();
      while (it.hasNext()) {
        Map.Entry<String, Object[]> entry = it.next();
        String info = String.format("queue(%s) region_num(%d) partition_num(%d)",
            entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
        Integer ratio = (Integer)entry.getValue()[2];
        List<String> infoLst = infoListMap.get(ratio);
        if (infoLst == null) {
          infoLst = new ArrayList<String>();
          infoListMap.put(ratio, infoLst);
        }
        infoLst.add(info);
      }

      Iterator<Map.Entry<Integer, List<String>>> infoIt = infoListMap.entrySet().iterator();
      while (infoIt.hasNext()) {
        Map.Entry<Integer, List<String>> entry = infoIt.next();
        Integer ratio = entry.getKey();
        List<String> infoLst = entry.getValue();
        System.out.println("===========> partitionNum/regionNum :" + ratio);
        for (String info : infoLst) {
          System.out.println(info);
        }
      }

      conn.close();
      admin.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
