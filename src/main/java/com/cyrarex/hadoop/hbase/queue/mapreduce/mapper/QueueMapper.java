package com.cyrarex.hadoop.hbase.queue.mapreduce.mapper;

import com.cyrarex.hadoop.hbase.queue.client.Message;

import org.apache.hadoop.io.ShortWritable;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * The Mapper of queue jobs: its input is each message of the queue keyed by its partition ID.
 */
public abstract class QueueMapper<KEYOUT, VALUEOUT> extends Mapper<ShortWritable, Message, KEYOUT, VALUEOUT> {
}
