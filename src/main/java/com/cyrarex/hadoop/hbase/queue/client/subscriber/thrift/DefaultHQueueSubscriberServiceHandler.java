/*
 * Concrete Thrift handler that forwards each converted batch to an HQueueSubscriber and returns
 * its consumeMessages result unchanged.
 */
package com.cyrarex.hadoop.hbase.queue.client.subscriber.thrift;

import com.cyrarex.hadoop.hbase.queue.client.Message;
import com.cyrarex.hadoop.hbase.queue.client.subscriber.HQueueSubscriber;

import java.util.List;

public class DefaultHQueueSubscriberServiceHandler extends BaseHQueueSubscriberServiceHandler {

  private HQueueSubscriber subscriber;

  /**
   * The subscriber is held for the handler's lifetime and receives every batch.
   */
  public DefaultHQueueSubscriberServiceHandler(HQueueSubscriber subscriber) {
    this.subscriber = subscriber;
  }

  @Override
  public int process(List<Message> messages) {
    return subscriber.consumeMessages(messages);
  }

}
