/*
 * Map-only MapReduce tool that counts the messages in one queue. CounterMapper reads each message
 * from the scanned queue and only increments Hadoop counters, per topic and overall, writing no
 * output. The totals appear in the job counters printed when the job finishes.
 */
package com.cyrarex.hadoop.hbase.queue.tools;

import com.cyrarex.hadoop.hbase.queue.client.Message;
import com.cyrarex.hadoop.hbase.queue.client.Scan;
import com.cyrarex.hadoop.hbase.queue.mapreduce.mapper.QueueMapper;
import com.cyrarex.hadoop.hbase.queue.mapreduce.utils.QueueMapReduceUtil;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.ShortWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class QueueCounter {
  public static final String NAME = "QueueCounter";

  /**
   * Emits nothing, so the job's only result is its counters.
   */
  static class CounterMapper extends QueueMapper<ShortWritable, Message> {
    @Override
    public void map(ShortWritable partitionID,
                    Message message,
                    Context context) throws IOException {
      byte[] topic = message.getTopic();
      // Adds one counter per distinct topic under "Queue Topics", named by the topic bytes decoded
      // with Bytes.toString. "Total Messages" counts all messages regardless of topic.
      context.getCounter("Queue Topics", Bytes.toString(topic)).increment(1);
      context.getCounter("Queue Global", "Total Messages").increment(1);
    }
  }

  private static void usage(final String errorMsg) {
    if (errorMsg != null && errorMsg.length() > 0) {
      System.err.println("ERROR: " + errorMsg);
    }
    System.err.println("Usage: QueueCounter [options] <QueueName>");
    System.err.println("options:");
    QueueMapReduceUtil.printUsage();
  }

  public static Job createSubmittableJob(Configuration conf,
                                         String[] args)
      throws IOException {
    String queueName = args[0];
    Job job = Job.getInstance(conf, NAME + " " + queueName);
    job.setJarByClass(QueueCounter.class);
    Scan scan = new Scan();
    // Scan options come from the configuration, so generic -D options on the command line affect
    // which messages are read.
    QueueMapReduceUtil.setScanner(scan, conf);
    QueueMapReduceUtil.initQueueMapperJob(queueName, scan, CounterMapper.class,
        ShortWritable.class, Message.class, job);
    // NullOutputFormat discards output and needs no output path; with zero reducers the mapper is
    // the whole job.
    job.setOutputFormatClass(NullOutputFormat.class);
    job.setNumReduceTasks(0);
    return job;
  }

  public static void main(String[] args) throws IOException {
    Configuration conf = HBaseConfiguration.create();
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    // Only the first remaining argument is used, as the queue name; extra ones are ignored.
    if (otherArgs.length < 1) {
      usage("Wrong number of arguments: " + otherArgs.length);
      System.exit(-1);
    }

    Job job = createSubmittableJob(conf, otherArgs);
    boolean success = false;
    try {
      // Passing true prints progress and, at the end, the counters that hold the result.
      success = job.waitForCompletion(true);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    if (!success) {
      System.err.println(NAME + " Job Failed!");
      System.exit(1);
    } else {
      System.out.println(NAME + " Job Succeed!");
    }
  }

}
