/*
 * MapReduce tool that copies every message from one queue into another. A map-only job scans the
 * source queue, and CopyMapper passes each partition ID and message through unchanged while
 * counting messages per topic and in total. The destination queue is set up as the job's output
 * through QueueMapReduceUtil.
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
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.ShortWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.GenericOptionsParser;

public class CopyQueue {
  public static final String NAME = "CopyQueue";

  static class CopyMapper extends QueueMapper<ShortWritable, Message> {

    @Override
    public void map(ShortWritable partitionID,
                    Message message,
                    Context context) throws IOException, InterruptedException {
      byte[] topic = message.getTopic();
      // The "Queue Topics" counter group gets one counter per topic name, decoded from the topic
      // bytes by Bytes.toString.
      context.getCounter("Queue Topics", Bytes.toString(topic)).increment(1);
      context.getCounter("Queue Global", "Total Messages").increment(1);
      context.write(partitionID, message);
    }

  }

  private static void usage(final String errorMsg) {
    if (errorMsg != null && errorMsg.length() > 0) {
      System.err.println("ERROR: " + errorMsg);
    }
    System.err.println("Usage: CopyHQueue [options] <srcQueueName> <desQueueName>");
    QueueMapReduceUtil.printUsage();
  }

  public static Job createSubmittableJob(Configuration conf,
                                         String[] args)
      throws IOException {
    String srcQueueName = args[0];
    String destQueueName = args[1];
    Job job = Job.getInstance(conf, NAME + " " + srcQueueName + " " + destQueueName);
    job.setJarByClass(QueueCounter.class);
    Scan scan = new Scan();
    // Scan settings are taken from the configuration, which main has already filled with any
    // generic -D options.
    QueueMapReduceUtil.setScanner(scan, conf);
    QueueMapReduceUtil.initQueueMapperJob(srcQueueName, scan, CopyMapper.class,
        NullWritable.class, Message.class, job);
    // No reducer class is given and the reduce count is zero, so mapper output goes straight to
    // the output set up for the destination queue.
    QueueMapReduceUtil.initQueueReducerJob(destQueueName, null, job);
    job.setNumReduceTasks(0);
    return job;
  }

  public static void main(String[] args) throws IOException {
    Configuration conf = HBaseConfiguration.create();
    // Hadoop generic options are consumed here. What remains must start with the source and
    // destination queue names; extra arguments are ignored.
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (otherArgs.length < 2) {
      usage("Wrong number of arguments: " + otherArgs.length);
      System.exit(-1);
    }

    Job job = createSubmittableJob(conf, otherArgs);
    boolean success = false;
    // An exception while running leaves success false, so it ends in the same exit code 1 as a job
    // that reports failure.
    try {
      success = job.waitForCompletion(true);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    if (!success) {
      System.err.println(NAME + " Job Failed");
      System.exit(1);
    } else {
      System.out.println(NAME + " Job Succeed!");
    }
  }
}
