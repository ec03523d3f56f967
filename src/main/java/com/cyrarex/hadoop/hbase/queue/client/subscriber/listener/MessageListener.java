/*
 * Callback that receives a batch of queue messages and returns a boolean result.
 */
package com.cyrarex.hadoop.hbase.queue.client.subscriber.listener;

import com.cyrarex.hadoop.hbase.queue.client.Message;

import java.util.List;

public interface MessageListener {

  public boolean process(List<Message> messages);

}
