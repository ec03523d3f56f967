/*
 * Reads HFiles straight from the file system as MapReduce input: each file becomes one split, and
 * its reader opens the file, walks its scanner from the first entry and hands out a copy of each
 * KeyValue under a NullWritable key. Progress is the share of the file's entries read so far.
 */
package com.cyrarex.hadoop.hbase.queue.tools;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Reads every KeyValue of each HFile it is given, one split per file.
 */
public class HFileInputFormat extends FileInputFormat<NullWritable, KeyValue> {

  @Override
  protected boolean isSplitable(JobContext context, Path file) {
    // Files are never split, so one task reads each HFile whole from its first entry.
    return false;
  }

  @Override
  public RecordReader<NullWritable, KeyValue> createRecordReader(InputSplit split, TaskAttemptContext context) {
    return new HFileRecordReader();
  }

  private static class HFileRecordReader extends RecordReader<NullWritable, KeyValue> {
    private HFile.Reader reader;
    private HFileScanner scanner;
    private boolean seeked = false;
    private KeyValue current;
    private long count = 0;
    private long entries = 0;

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
      Path path = ((FileSplit) split).getPath();
      Configuration conf = context.getConfiguration();
      FileSystem fs = path.getFileSystem(conf);
      reader = HFile.createReader(fs, path, new CacheConfig(conf), conf);
      reader.loadFileInfo();
      entries = reader.getEntries();
      // No block caching and no positional reads, as the file is read once from front to back.
      scanner = reader.getScanner(false, false);
    }

    @Override
    public boolean nextKeyValue() throws IOException {
      // The first call positions at the first entry with seekTo, which is false for an empty file;
      // every later call advances with next.
      boolean hasNext = seeked ? scanner.next() : scanner.seekTo();
      seeked = true;
      if (!hasNext) {
        current = null;
        return false;
      }
      // Copied so each returned KeyValue owns its bytes, apart from the scanner's position.
      current = KeyValueUtil.copyToNewKeyValue(scanner.getKeyValue());
      count++;
      return true;
    }

    @Override
    public NullWritable getCurrentKey() {
      return NullWritable.get();
    }

    @Override
    public KeyValue getCurrentValue() {
      return current;
    }

    @Override
    public float getProgress() {
      // E.g. 250 of 1000 entries read gives 0.25; a file with no entries reports 1 instead of
      // dividing by zero.
      return entries == 0 ? 1.0f : (float) count / entries;
    }

    @Override
    public void close() throws IOException {
      // reader is still null when initialize failed before the file was opened.
      if (reader != null) {
        reader.close();
      }
    }
  }
}
