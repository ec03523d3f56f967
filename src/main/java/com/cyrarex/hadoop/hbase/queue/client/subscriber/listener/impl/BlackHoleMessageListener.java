/*
 * Benchmark listener that discards message content and records only delivery latency. For each
 * message in a batch, process takes the gap between now and the timestamp in the message ID, and
 * updateStatistics folds it into shared counters and a per-millisecond histogram under a write
 * lock. The constructor starts a Dumper thread that waits thirty minutes and then writes the
 * counters and histogram to a file named after the subscriber, reading them under the read lock.
 */
package com.cyrarex.hadoop.hbase.queue.client.subscriber.listener.impl;

import com.cyrarex.hadoop.hbase.queue.client.Message;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.listener.MessageListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BlackHoleMessageListener implements MessageListener {
  private static final Log LOG = LogFactory.getLog(BlackHoleMessageListener.class);
  private static final String LATENCY_STATISTICS_FILE_DIR = "/home/hadoop/subscription_benchmark/subscriber_latency_statistics/";

  private String subscriberName;
  /**
   * updateStatistics writes the statistics under the write lock and dumpLatencyStatistics reads
   * them under the read lock, so a dump sees a consistent snapshot.
   */
  private ReadWriteLock statisticsLock = new ReentrantReadWriteLock();

  /**
   * Wall-clock times of the first and the most recent counted message; their difference is
   * reported as Total Time.
   */
  private long startTime = 0;
  private boolean startTimeUpdated = false;
  private long endTime = 0;
  private int totalCount = 0;
  private long totalLatency = 0;
  /**
   * Indices 0 to 10000 each count one exact latency in milliseconds; index 10001 collects
   * everything above 10000 ms.
   */
  private int[] latencyStatistics = new int[10001 + 1];

  /**
   * Runs once: it sleeps 1800000 ms and then dumps. An interrupt only cuts the wait short, and the
   * dump still happens.
   */
  private class Dumper implements Runnable {
    @Override
    public void run() {
      try {
        Thread.sleep(1800000L);
      } catch (InterruptedException ex) {
        LOG.info("Received InterruptedException when waiting.");
      }
      dumpLatencyStatistics(subscriberName);
    }
  }

  /**
   * The timer starts at construction, so the thirty minutes count from here and not from the first
   * message.
   */
  public BlackHoleMessageListener(String subscriberName) {
    this.subscriberName = subscriberName;
    new Thread(new Dumper()).start();
  }

  @Override
  public boolean process(List<Message> messages) {
    if (messages == null || messages.isEmpty()) {
      return true;
    }

    long batchTotalLatency = 0;
    int total = 0;
    for (Message message : messages) {
      try {
        // The timestamp carried in the message ID is subtracted from the current time, so the
        // result depends on the clocks agreeing. Negative values are skipped and not counted.
        long latency = System.currentTimeMillis() - message.getID().getTimestamp();
        if (latency < 0) {
          continue;
        }
        batchTotalLatency += latency;
        // After the loop, total is the running count after the last counted message of this batch,
        // or 0 if none were counted.
        total = updateStatistics((int) latency);
      } catch (Exception ex) {
        LOG.error("Received unexpected exception when processing messages.", ex);
      }
    }

    // Logs only when the running count sits on a multiple of 10000 after the batch. For example,
    // 9990 before plus a batch of 10 gives 10000, which logs.
    if (totalCount % 10000 == 0) {
      LOG.info("Processed " + messages.size() + " messages, average latency:" +
          ((double)batchTotalLatency) / messages.size() + ", total:" + total);
    }
    return true;
  }

  /**
   * Example: 0.0025 is formatted as 0.25%.
   */
  private String preparePercent(double percent) {
    NumberFormat nf = NumberFormat.getPercentInstance();
    nf.setMaximumFractionDigits(11);
    return nf.format(percent);
  }

  public void dumpLatencyStatistics(String fileName) {
    File file = null;
    FileWriter fw = null;
    BufferedWriter bw = null;
    statisticsLock.readLock().lock();
    try {
      file = new File(LATENCY_STATISTICS_FILE_DIR + fileName);
      fw = new FileWriter(file);
      bw = new BufferedWriter(fw);

      bw.write("Total Messages: " + totalCount);
      bw.newLine();
      bw.write("Total Latency: " + totalLatency);
      bw.newLine();
      bw.write("Total Time: " + (endTime - startTime));
      bw.newLine();
      // Sums each bucket's share until the cumulative share reaches 0.99. With 100 messages, 98 at
      // 5 ms and 2 at 20 ms, the share is 0.98 at 5 and 1.0 at 20, so 20 is reported. Reaching the
      // overflow bucket yields 10001, and with no messages the value stays 0.
      int percentIndex = 0;
      if (totalCount > 0) {
        double currentPercent = 0;
        for (int i = 0; i < 10001 + 1; i++) {
          currentPercent += (double)latencyStatistics[i] / (double)totalCount;
          if (currentPercent >= 0.99) {
            percentIndex = i;
            break;
          }
        }
      }
      bw.write("99% Latency: " + percentIndex);
      bw.newLine();
      bw.flush();

      // Writes one line per millisecond bucket, giving the latency and its share of all counted
      // messages, then the overflow line.
      for (int i = 0; i < 10001; i++) {
        String percent = "0.0";
        if (totalCount > 0) {
          percent = preparePercent((double)latencyStatistics[i] / (double)totalCount);
        }
        bw.write(i + "\t" + percent);
        bw.newLine();
        bw.flush();
      }
      String percent = "0.0";
      if (totalCount > 0) {
        percent = preparePercent((double)latencyStatistics[10001] / (double)totalCount);
      }
      bw.write(">10000\t" + percent);
      bw.flush();
    } catch (Exception ex) {
      LOG.error("Received unexpected exception when dumping latency statistics.", ex);
    } finally {
      statisticsLock.readLock().unlock();
      try {
        if (bw != null) {
          bw.close();
        }
        if (fw != null) {
          fw.close();
        }
      } catch (Exception ex) {
        // Exceptions on close are ignored.
      }
    }
  }

  /**
   * Records one non-negative latency and returns the new total count. The first call fixes
   * startTime, and every call moves endTime to now.
   */
  private int updateStatistics(int latency) {
    statisticsLock.writeLock().lock();
    try {
      totalCount++;
      long currentTime = System.currentTimeMillis();
      if (!startTimeUpdated) {
        startTime = currentTime;
        startTimeUpdated = true;
      }
      endTime = currentTime;
      totalLatency += latency;
      if (latency > 10000) {
        // A latency of exactly 10000 still lands in its own bucket; only larger values go to the
        // overflow slot.
        latencyStatistics[10001]++;
      } else {
        latencyStatistics[latency]++;
      }
      return totalCount;
    } finally {
      statisticsLock.writeLock().unlock();
    }
  }

}
