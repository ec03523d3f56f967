/*
 * Wires a queue into MapReduce jobs on both sides. For input, initQueueMapperJob writes the queue
 * name, start and stop IDs and topics into the job configuration; QueueInputFormat then makes one
 * PartitionSplit per partition, and each task's PartitionRecordReader rebuilds the scan from that
 * configuration and streams its partition's messages keyed by partition ID. For output,
 * initQueueReducerJob names the target queue and QueueOutputFormat puts each message into it.
 * setScanner lets command-line -D options shape a Scan before initQueueMapperJob copies it.
 */
package com.cyrarex.hadoop.hbase.queue.mapreduce.utils;

import com.cyrarex.hadoop.hbase.queue.client.HQueue;
import com.cyrarex.hadoop.hbase.queue.client.Message;
import com.cyrarex.hadoop.hbase.queue.client.MessageID;
import com.cyrarex.hadoop.hbase.queue.client.PartitionScanner;
import com.cyrarex.hadoop.hbase.queue.client.Scan;
import com.cyrarex.hadoop.hbase.queue.mapreduce.mapper.QueueMapper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.ShortWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;

/**
 * Sets up MapReduce jobs that read the messages of a queue, one map task per partition, and that
 * put messages into a queue.
 */
public class QueueMapReduceUtil {
  // scan options a user passes with -D
  public static final String SCAN_START_TIME = "hqueue.scan.start.time";
  public static final String SCAN_STOP_TIME = "hqueue.scan.stop.time";
  public static final String SCAN_TOPICS = "hqueue.scan.topics";

  // how the job hands the queues and the scan to its tasks
  private static final String INPUT_QUEUE = "hqueue.mapreduce.input.queue";
  /**
   * Start and stop IDs travel as strings that parseMessageID splits on ':' back into timestamp and
   * sequence.
   */
  private static final String INPUT_START_ID = "hqueue.mapreduce.input.start.id";
  private static final String INPUT_STOP_ID = "hqueue.mapreduce.input.stop.id";
  private static final String INPUT_TOPICS = "hqueue.mapreduce.input.topics";
  private static final String OUTPUT_QUEUE = "hqueue.mapreduce.output.queue";

  public static void printUsage() {
    System.err.println(" -D" + SCAN_START_TIME + "=<ms>        read messages from this time on");
    System.err.println(" -D" + SCAN_STOP_TIME + "=<ms>         read messages before this time");
    System.err.println(" -D" + SCAN_TOPICS + "=<t1,t2,...>     read only these topics");
  }

  /**
   * Applies the scan options of the configuration to the scan.
   */
  public static void setScanner(Scan scan, Configuration conf) {
    String startTime = conf.get(SCAN_START_TIME);
    if (startTime != null) {
      // Times are parsed as milliseconds and become timestamp-only message IDs; a value that is
      // not a number throws NumberFormatException.
      scan.setStartMessageID(new MessageID(Long.parseLong(startTime)));
    }
    String stopTime = conf.get(SCAN_STOP_TIME);
    if (stopTime != null) {
      scan.setStopMessageID(new MessageID(Long.parseLong(stopTime)));
    }
    // getTrimmedStrings splits on commas and trims, so " a, b" adds topics a and b; an unset key
    // gives an empty array and adds none.
    for (String topic : conf.getTrimmedStrings(SCAN_TOPICS)) {
      scan.addTopic(topic);
    }
  }

  public static void initQueueMapperJob(String queueName, Scan scan, Class<? extends QueueMapper> mapper,
                                        Class<?> outputKeyClass, Class<?> outputValueClass, Job job) {
    Configuration conf = job.getConfiguration();
    conf.set(INPUT_QUEUE, queueName);
    // toString is called on both IDs, so the scan must carry a start and a stop ID; each task
    // parses them back as "timestamp:sequence".
    conf.set(INPUT_START_ID, scan.getStartMessageID().toString());
    conf.set(INPUT_STOP_ID, scan.getStopMessageID().toString());
    // The topics are joined with commas here and split again by each task's reader.
    conf.setStrings(INPUT_TOPICS, scan.getTopics().toArray(new String[0]));
    job.setInputFormatClass(QueueInputFormat.class);
    job.setMapperClass(mapper);
    job.setMapOutputKeyClass(outputKeyClass);
    job.setMapOutputValueClass(outputValueClass);
  }

  public static void initQueueReducerJob(String queueName, Class<? extends Reducer> reducer, Job job) {
    job.getConfiguration().set(OUTPUT_QUEUE, queueName);
    job.setOutputFormatClass(QueueOutputFormat.class);
    // A null reducer leaves the job's reducer class as it was; the default Reducer then passes map
    // output through to QueueOutputFormat.
    if (reducer != null) {
      job.setReducerClass(reducer);
    }
  }

  /**
   * Expects "timestamp:sequence", e.g. "1500:3" gives timestamp 1500 and sequence 3; text without
   * ':' throws ArrayIndexOutOfBoundsException.
   */
  private static MessageID parseMessageID(String text) {
    String[] fields = text.split(":");
    return new MessageID(Long.parseLong(fields[0]), Short.parseShort(fields[1]));
  }

  /**
   * One partition of the input queue, located at the host that serves it.
   */
  public static class PartitionSplit extends InputSplit implements Writable {
    private short partitionID;
    private String location;

    /**
     * The framework creates a split through this constructor and then fills it with readFields.
     */
    public PartitionSplit() {
    }

    public PartitionSplit(short partitionID, String location) {
      this.partitionID = partitionID;
      this.location = location;
    }

    @Override
    public long getLength() {
      // Every split reports length 0, so all partitions look the same size to the scheduler.
      return 0;
    }

    @Override
    public String[] getLocations() {
      // The serving host is only a hint for placing the task near its data.
      return new String[] {location};
    }

    @Override
    public void write(DataOutput out) throws IOException {
      // readFields must read in this same order: the short ID first, then the location string.
      out.writeShort(partitionID);
      Text.writeString(out, location);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      partitionID = in.readShort();
      location = Text.readString(in);
    }

    @Override
    public String toString() {
      return "partition " + partitionID + "@" + location;
    }
  }

  public static class QueueInputFormat extends InputFormat<ShortWritable, Message> {

    @Override
    public List<InputSplit> getSplits(JobContext context) throws IOException {
      Configuration conf = context.getConfiguration();
      // The queue is opened only to list partitions and is closed in the finally block even when
      // the listing throws.
      HQueue queue = new HQueue(conf, conf.get(INPUT_QUEUE));
      try {
        List<InputSplit> splits = new ArrayList<InputSplit>();
        for (Map.Entry<Short, String> partition : queue.getPartitions().entrySet()) {
          // One split per partition, from the partition ID and the host serving it; e.g. a queue
          // of four partitions gives four map tasks.
          splits.add(new PartitionSplit(partition.getKey(), partition.getValue()));
        }
        return splits;
      } finally {
        queue.close();
      }
    }

    @Override
    public RecordReader<ShortWritable, Message> createRecordReader(InputSplit split, TaskAttemptContext context) {
      // The reader holds nothing until initialize gives it its split.
      return new PartitionRecordReader();
    }
  }

  private static class PartitionRecordReader extends RecordReader<ShortWritable, Message> {
    private HQueue queue;
    private PartitionScanner scanner;
    private ShortWritable key;
    private Message current;

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
      Configuration conf = context.getConfiguration();
      // Only the partition ID comes from the split; queue name, IDs and topics all come from the
      // job configuration.
      short partitionID = ((PartitionSplit) split).partitionID;
      Scan scan = new Scan(parseMessageID(conf.get(INPUT_START_ID)), parseMessageID(conf.get(INPUT_STOP_ID)));
      for (String topic : conf.getStrings(INPUT_TOPICS, new String[0])) {
        scan.addTopic(topic);
      }
      queue = new HQueue(conf, conf.get(INPUT_QUEUE));
      scanner = queue.getPartitionScanner(partitionID, scan);
      // The same key object is returned for every record, since every message of this split shares
      // the partition ID.
      key = new ShortWritable(partitionID);
    }

    @Override
    public boolean nextKeyValue() throws IOException {
      // The scanner returns null once the partition is exhausted, which ends this task's input.
      current = scanner.next();
      return current != null;
    }

    @Override
    public ShortWritable getCurrentKey() {
      return key;
    }

    @Override
    public Message getCurrentValue() {
      return current;
    }

    @Override
    public float getProgress() {
      // Progress stays 0 while messages remain and becomes 1 once the scanner returns null, as the
      // scan gives no count to measure against.
      return current == null ? 1.0f : 0.0f;
    }

    @Override
    public void close() throws IOException {
      // The scanner is closed before the queue it came from.
      scanner.close();
      queue.close();
    }
  }

  /**
   * Puts every message it is given into the output queue, in the message's partition.
   */
  public static class QueueOutputFormat<KEY> extends OutputFormat<KEY, Message> {

    @Override
    public RecordWriter<KEY, Message> getRecordWriter(TaskAttemptContext context) throws IOException {
      Configuration conf = context.getConfiguration();
      // One queue per task writer, held open for all its writes and closed by the writer's close.
      final HQueue queue = new HQueue(conf, conf.get(OUTPUT_QUEUE));
      return new RecordWriter<KEY, Message>() {
        @Override
        public void write(KEY key, Message message) throws IOException {
          // Each message goes to the partition it already carries; the key is ignored.
          queue.put(message.getPartitionID(), message);
        }

        @Override
        public void close(TaskAttemptContext context) throws IOException {
          queue.close();
        }
      };
    }

    @Override
    public void checkOutputSpecs(JobContext context) {
    }

    @Override
    public OutputCommitter getOutputCommitter(TaskAttemptContext context) {
      // Writes go straight to the queue, leaving no task output to commit, so the committer of
      // NullOutputFormat, which does nothing, is enough.
      return new NullOutputFormat<KEY, Message>().getOutputCommitter(context);
    }
  }
}
