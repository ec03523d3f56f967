/*
 * Command-line tool that rewrites an HBase-backed queue from one message row-key format version to
 * another. doMain reads the arguments and sets the default versions (1 and 2) and an optional
 * start timestamp in the Configuration. upgrade then saves the old table's settings, disables the
 * queue and runs a map-only job over the queue's store files. In that job
 * HFileVersionTransformMapper re-keys each cell with the destination format and HFileOutputFormat2
 * writes new HFiles. The queue is then dropped, recreated with the saved settings, and bulk-loaded
 * from those files. The static admins are shared state: doMain assigns them, and upgrade needs
 * them.
 */
package com.cyrarex.hadoop.hbase.queue.tools;

import com.cyrarex.hadoop.hbase.queue.client.HQueue;
import com.cyrarex.hadoop.hbase.queue.client.MessageID;
import com.cyrarex.hadoop.hbase.queue.common.HQueueConstants;
import com.cyrarex.hadoop.hbase.queue.common.message.MessageProxy;
import com.cyrarex.hadoop.hbase.queue.common.message.MessageProxyManager;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hadoop.hbase.regionserver.HRegionFileSystem;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.regionserver.StoreFileInfo;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.ToolRunner;

public class UpgradeQueue {

  private static Log LOG = LogFactory.getLog(UpgradeQueue.class);

  public static final String NAME = "UpgradeQueue";
  /**
   * Outcome of backupData; NODATA means no store file passed the timestamp filter, so the job is
   * never submitted and upgrade skips the rename and bulkload steps.
   */
  public static enum BackupResult {
    SUCCESS,
    FAIL,
    NODATA,
  }

  /**
   * Both admins are dereferenced in upgrade, so they must be assigned, as doMain does, before
   * upgrade is called.
   */
  private static HQueueAdmin hqueueAdmin;
  private static HBaseAdmin hbaseAdmin;

  private static void usage(final String errorMsg) {
    if (errorMsg != null && errorMsg.length() > 0) {
      System.err.println("ERROR: " + errorMsg);
    }

    System.err.println("Usage: UpgradeQueue [options] <queueName> <tmpHFileDir> [startTimestamp]");
  }

  /**
   * Logs every entry of the directory; an IOException such as a missing directory is printed and
   * swallowed, so this logging never stops the upgrade.
   */
  private static void printHDFSDirList(Configuration conf, String dir) {
    try {
      FileSystem hdfs = FileSystem.get(conf);
      Path path = new Path(dir);
      FileStatus[] fs = hdfs.listStatus(path);
      Path[] listPath = FileUtil.stat2Paths(fs);
      LOG.info("printHDFSDirList:" + dir);
      for(Path p : listPath) {
        LOG.info(p);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static BackupResult backupData(Configuration conf, String queueName, String tmpHFileDir, Long startTimestamp) throws Exception {
    // Map-only job: with zero reducers, each mapper's output goes straight to HFileOutputFormat2.
    Job job = new Job(conf, "transform_hfile_" + queueName);
    job.setJarByClass(HFileVersionTransformMapper.class);
    job.setMapperClass(HFileVersionTransformMapper.class);
    job.setNumReduceTasks(0);

    job.setInputFormatClass(HFileInputFormat.class);
    job.setOutputFormatClass(HFileOutputFormat2.class);

    // full table name, including the namespace if one is given
    String tableName = queueName;
    String namespace = HQueueConstants.HQUEUE_DEFAULT_NAMESPACE;
    // Splits only when a colon follows at least one character: "ns:q" gives namespace "ns" and
    // queueName "q", while tableName keeps "ns:q" for the region lookup.
    if (queueName.indexOf(':') > 0) {
      namespace = queueName.substring(0, queueName.indexOf(':'));
      queueName = queueName.substring(queueName.indexOf(':') + 1);
    }
    // For hbase.rootdir "/hbase" and queue "ns:q" this yields "/hbase/data/ns/q".
    String hfileDir = String.format("%s/data/%s/%s", conf.get("hbase.rootdir"), namespace, queueName);
    printHDFSDirList(conf, hfileDir);
    LOG.info("Output tmp hfile path:" + tmpHFileDir);
    FileInputFormat.setInputDirRecursive(job, true);

    // Only collects the store-file paths; the loop below adds them to the job.
    List<Path> storeFiles = setInputPaths(conf, job, tableName, hfileDir, startTimestamp);
    if ( storeFiles.isEmpty() ){
      return BackupResult.NODATA;
    }

    for(Path storeFile : storeFiles){
      FileInputFormat.addInputPath(job, storeFile);
    }

    // doMain refuses a directory that already exists at this path.
    FileOutputFormat.setOutputPath(job, new Path(tmpHFileDir));

    // Blocks until the job ends, printing progress.
    boolean isSucc = job.waitForCompletion(true);
    LOG.info("Backup data jobID:" + job.getJobID());

    return isSucc ? BackupResult.SUCCESS : BackupResult.FAIL;
  }

  /**
   * The queueName parameter receives the full table name, including any namespace. Region
   * information comes from a connection that is closed immediately, and each region's directory
   * under hfileDir is opened read-only to list its store files.
   */
  private static List<Path> setInputPaths(Configuration conf, Job job, String queueName, String hfileDir, Long startTimestamp) throws IOException {
    List<Path> storeFiles = new ArrayList<Path>();
    // get regions
    HConnection conn = HConnectionManager.createConnection(conf);
    HTableInterface tableInterface = conn.getTable(queueName);

    // getRegionLocations is available on HTable, not on HTableInterface, hence the cast.
    Set<HRegionInfo> riSet = ((HTable) tableInterface).getRegionLocations().keySet();
    tableInterface.close();
    conn.close();

    Path tableDir = new Path(hfileDir);
    FileSystem fs = tableDir.getFileSystem(conf);

    for (HRegionInfo ri : riSet) {
      HRegionFileSystem regionFs = HRegionFileSystem.openRegionFromFileSystem(conf, fs, tableDir, ri, true);
      Collection<String> families = regionFs.getFamilies();
      for (String family : families) {
        Collection<StoreFileInfo> storeFileInfos = regionFs.getStoreFiles(family);
        if( storeFileInfos == null){
          continue;
        }
        // skip store files whose newest cell is older than the start timestamp
        for(StoreFileInfo sfi : storeFileInfos){
          // A reader is opened only to read the file's newest cell timestamp and is closed at
          // once.
          StoreFile storeFile = new StoreFile(fs, sfi.getPath(), conf, new CacheConfig(conf), BloomType.NONE) ;
          long maxTimestamp = storeFile.createReader().getMaxTimestamp();
          storeFile.closeReader(true);
          // With startTimestamp 1000, a file whose max is 999 is skipped and one whose max is 1000
          // is kept whole; older cells inside kept files are dropped per cell by the mapper. A
          // null start keeps every file.
          if( startTimestamp != null && maxTimestamp < startTimestamp){
            LOG.info(String.format("Filter store file: maxTs(%d) startTs(%d) path(%s)", maxTimestamp, startTimestamp, sfi.getPath().toString()));
            continue;
          }
          LOG.info(String.format("Add store file: maxTs(%d) startTs(%d) path(%s)", maxTimestamp, startTimestamp, sfi.getPath().toString()));
          storeFiles.add(sfi.getPath());
        }
      }
    }
    return storeFiles;
  }

  /**
   * Steps run in a fixed order: settings must be read before the table is deleted, and the data
   * must be transformed before the delete.
   */
  public static void upgrade(Configuration conf, String queueName, String tmpHFileDir, Long startTimestamp) throws Exception{

    LOG.info("Step1. Backup old queue's description info");
    HTableDescriptor oldDesc = hbaseAdmin.getTableDescriptor(Bytes.toBytes(queueName));
    HQueue queue = new HQueue(conf, queueName);
    // The partition count is read now, while the old queue still exists, so it can be reused in
    // step 5.
    int partitionCount = queue.getPartitionCount();

    HColumnDescriptor[] cfDescArray = oldDesc.getColumnFamilies();

    // Only the first column family supplies the TTL and compression for the new queue.
    HColumnDescriptor cfDesc = cfDescArray[0];
    int ttl = cfDesc.getTimeToLive();

    HTableDescriptor newDesc = new HTableDescriptor(queueName);
    newDesc.setValue(HQueueConstants.HQUEUE_MEMSTORE_FLUSH_SIZE_CONF_KEY, String.valueOf(oldDesc.getMemStoreFlushSize()));
    newDesc.setValue(HQueueConstants.HQUEUE_COMPRESSION_CONF_KEY, cfDesc.getCompressionType().toString());
    newDesc.setValue(HQueueConstants.HQUEUE_MESSAGE_VERSION, conf.get(HFileVersionTransformMapper.HFILETRANSFORM_DEST_MESSAGE_VERSION));

    LOG.info("Step2. Disable old queue");
    // Disabling closes the regions, so store files stop changing while the job reads them.
    hqueueAdmin.disableQueue(queueName);

    LOG.info("Step3. Backup data ( transform old hfile to new hfile)");
    BackupResult backupRst = backupData(conf, queueName, tmpHFileDir, startTimestamp);
    LOG.info("Result of Step 3 :" + backupRst);
    // On FAIL the queue is left disabled but not deleted, since step 4 is never reached.
    if (backupRst == BackupResult.FAIL) {
      LOG.error("Backup data failed!");
      throw new RuntimeException("Upgrade failed at step 3 (backup data)");
    }

    if( backupRst != BackupResult.NODATA){
      LOG.info("Step3.1. Modify hfile family dir");
      // The -1 defaults are not reached through doMain, which always sets both versions.
      int srcVersion = conf.getInt(HFileVersionTransformMapper.HFILETRANSFORM_SRC_MESSAGE_VERSION, -1);
      int destVersion = conf.getInt(HFileVersionTransformMapper.HFILETRANSFORM_DEST_MESSAGE_VERSION, -1);

      String srcFamily = Bytes.toString(MessageProxyManager.getProxy(srcVersion).getFamily());
      String destFamily = Bytes.toString(MessageProxyManager.getProxy(destVersion).getFamily());

      FileSystem hdfs = FileSystem.get(conf);
      // HFileOutputFormat2 writes one subdirectory per family of the cells it is given; the rename
      // moves a source family directory to the name the destination format expects. The mapper
      // already writes the destination family, so there may be no source directory to move.
      if (hdfs.exists(new Path(tmpHFileDir + "/" + srcFamily))) {
        hdfs.rename(new Path(tmpHFileDir + "/" + srcFamily), new Path(tmpHFileDir + "/" + destFamily));
      }
      printHDFSDirList(conf, tmpHFileDir + "/" + destFamily);
    }

    LOG.info("Step4. Drop old queue");
    // The old table must be gone before a queue of the same name can be created.
    hqueueAdmin.deleteQueue(queueName);

    LOG.info("Step5. Create new queue");
    // The new queue reuses the old partition count and TTL, plus the flush size, compression and
    // destination message version stored in newDesc.
    hqueueAdmin.createQueue(queueName, partitionCount, ttl, newDesc);

    if( backupRst != BackupResult.NODATA){
      LOG.info("Step5.1. Restore data ( bulkload )");
      // Lifts the per-region, per-family HFile limit so a large job output is not rejected by the
      // loader.
      conf.setInt("hbase.mapreduce.bulkload.max.hfiles.perRegion.perFamily", Integer.MAX_VALUE);
      String[] args = new String[] {tmpHFileDir, queueName};

      int bulkloadRetryNum = 0;
      // Each failure is logged with its attempt index, from 0/5 up to 5/5.
      while(true){
        boolean isSucc = true;
        try{
          ToolRunner.run(conf, new LoadIncrementalHFiles(conf), args);
        } catch (Exception e){
          LOG.error("Bulkload failed! attempt:" + bulkloadRetryNum + "/5", e);
          isSucc = false;
        }
        if( isSucc ){
          LOG.info("Bulkload success!");
          break;
        } else {
          // Up to six attempts are made in all (the first plus five retries); after the last
          // failure the upgrade fails, and the transformed data stays in tmpHFileDir.
          if( bulkloadRetryNum >= 5 ){
            LOG.error("Bulkload retry number exceeds max retry number, exit!");
            throw new RuntimeException("Upgrade failed at step 5.1 (bulkload), data left in " + tmpHFileDir);
          }
          bulkloadRetryNum++;
        }
      }
    }

    LOG.info("Upgrade queue done!");
  }

  /**
   * GenericOptionsParser consumes generic options such as -D, leaving the positional arguments.
   * Fewer than two exits with -1; the start timestamp is read only when exactly three remain.
   */
  public static void doMain(Configuration conf, String[] args) throws IOException {
    String [] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (otherArgs.length < 2) {
      usage("Wrong number of arguments: " + otherArgs.length);
      System.exit(-1);
    }

    // Versions default to 1 and 2 unless given, for example as -D
    // hfiletransform.src.message_version=....
    if ( StringUtils.isBlank(conf.get(HFileVersionTransformMapper.HFILETRANSFORM_SRC_MESSAGE_VERSION))){
      conf.setInt(HFileVersionTransformMapper.HFILETRANSFORM_SRC_MESSAGE_VERSION, 1);
    }
    if ( StringUtils.isBlank(conf.get(HFileVersionTransformMapper.HFILETRANSFORM_DEST_MESSAGE_VERSION))){
      conf.setInt(HFileVersionTransformMapper.HFILETRANSFORM_DEST_MESSAGE_VERSION, 2);
    }

    try {
      hqueueAdmin = new HQueueAdmin(conf);
      hbaseAdmin = new HBaseAdmin(conf);
      String queueName = otherArgs[0];
      String tmpHFileDir = otherArgs[1];
      FileSystem fs = FileSystem.get(URI.create(tmpHFileDir), conf);

      Path tmpHFileDirPath = new Path(tmpHFileDir);
      // Only an existing directory is rejected; output must go to a fresh location.
      if ( fs.isDirectory(tmpHFileDirPath) )  {
        throw new IOException("Configuration Error: Output directory ('" + tmpHFileDir + "') is exist ! ");
      }

      Long startTimestamp = null;
      if (otherArgs.length == 3) {
        // A non-numeric value throws NumberFormatException, which the catch below wraps. The value
        // is also copied into conf so the mappers can read it.
        startTimestamp = Long.parseLong(otherArgs[2]);
        conf.setLong(HFileVersionTransformMapper.HFILETRANSFORM_START_TIMESTAMP, startTimestamp);
      }
      upgrade(conf, queueName, tmpHFileDir, startTimestamp);

    } catch (Exception e) {
      // Every failure, including the RuntimeExceptions from upgrade, is wrapped in one
      // IOException.
      throw new IOException("Upgrade queue failed", e);
    }
  }

  public static void main(String[] args) throws IOException {
    Configuration conf = HBaseConfiguration.create();

    doMain(conf, args);
  }

  /**
   * Receives one KeyValue per cell of the input store files and emits the same cell under a row
   * key and family built with the destination message format; the map output key carries the new
   * row.
   */
  public static class HFileVersionTransformMapper extends
      Mapper<NullWritable, KeyValue, ImmutableBytesWritable, Cell> {

    private static Log LOG = LogFactory.getLog(HFileVersionTransformMapper.class);

    public static final String HFILETRANSFORM_SRC_MESSAGE_VERSION = "hfiletransform.src.message_version";
    public static final String HFILETRANSFORM_DEST_MESSAGE_VERSION = "hfiletransform.dest.message_version";
    public static final String HFILETRANSFORM_START_TIMESTAMP = "hfiletransform.start_timestamp";

    public MessageProxy srcMessageProxy;
    public MessageProxy destMessageProxy;
    /**
     * Stays -1 when no start timestamp was configured, which disables the per-cell filter.
     */
    private long startTimestamp;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
      Configuration conf = context.getConfiguration();
      InputSplit split = context.getInputSplit();
      LOG.info("######### split:" + split);

      int srcVersion = conf.getInt(HFILETRANSFORM_SRC_MESSAGE_VERSION, -1);
      int destVersion = conf.getInt(HFILETRANSFORM_DEST_MESSAGE_VERSION, -1);
      startTimestamp = conf.getLong(HFILETRANSFORM_START_TIMESTAMP, -1L);
      LOG.info(String.format("######## srcVersion(%d) destVersion(%d)", srcVersion, destVersion));

      srcMessageProxy = MessageProxyManager.getProxy(srcVersion);
      destMessageProxy = MessageProxyManager.getProxy(destVersion);
      // An unknown version makes getProxy return null here, failing the task before any cell is
      // mapped.
      if (srcMessageProxy == null || destMessageProxy == null) {
        throw new RuntimeException(
            String.format("Configuration for message version is not exist: src(%d) dest(%d)", srcVersion, destVersion));
      }
    }

    @Override
    protected void map(NullWritable key, KeyValue kv, Context context) throws IOException, InterruptedException {
      // Counts every input cell, including those dropped by the timestamp filter below.
      context.getCounter(NAME,"transform_num").increment(1);

      // read with the source message format, write with the destination format
      byte[] srcRowkeyBytes = Bytes.copy(kv.getRowArray(), kv.getRowOffset(), kv.getRowLength());
      // The message timestamp comes from the source row key, not from the cell's own timestamp.
      long timestamp = srcMessageProxy.parseTimestamp(srcRowkeyBytes);

      // Only a positive start filters: with start 1000, a row timestamp of 999 is dropped and 1000
      // is kept.
      if( startTimestamp > 0L && timestamp < startTimestamp){
        return;
      }

      short partitionID = srcMessageProxy.parsePartitionID(srcRowkeyBytes);
      short sequenceID = srcMessageProxy.parseSequenceID(srcRowkeyBytes);
      // The new row key is built from the same partition, timestamp and sequence, so only the
      // encoding changes.
      byte[] destRowkeyBytes = destMessageProxy.makeKeyValueRow(partitionID, new MessageID(timestamp, sequenceID));

      ImmutableBytesWritable k = new ImmutableBytesWritable(destRowkeyBytes);

      byte[] qualifier = Bytes.copy(kv.getQualifierArray(), kv.getQualifierOffset(), kv.getQualifierLength());
      byte[] value = Bytes.copy(kv.getValueArray(), kv.getValueOffset(), kv.getValueLength());
      // Qualifier, value, cell timestamp and tags are kept; only the row and family change.
      KeyValue newKV = new KeyValue(destRowkeyBytes, destMessageProxy.getFamily(), qualifier, kv.getTimestamp(), value,
          kv.getTags());
      context.write(k, newKV);
    }
  }
}
