/*
 * Thrift service handler base that turns incoming Thrift messages into client Message objects and
 * passes them to the subclass's process method; its int result becomes the reply. Any exception
 * from conversion or processing is logged and rethrown as a TException for the remote caller.
 */
package com.cyrarex.hadoop.hbase.queue.client.subscriber.thrift;

import com.cyrarex.hadoop.hbase.queue.client.Message;
import com.cyrarex.hadoop.hbase.queue.client.MessageID;
import com.cyrarex.hadoop.hbase.queue.thrift.generated.HQueueSubscriberService;
import com.cyrarex.hadoop.hbase.queue.thrift.generated.TMessage;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.thrift.TException;

public abstract class BaseHQueueSubscriberServiceHandler implements HQueueSubscriberService.Iface {
  private static final Log LOG = LogFactory.getLog(BaseHQueueSubscriberServiceHandler.class);

  @Override
  public int consumeMessages(List<TMessage> messages) throws TException {
    try {
      List<Message> convertedMessages = convertMessages(messages);
      return process(convertedMessages);
    } catch (Exception ex) {
      LOG.error("Received unexcepted exception when consuming messages.", ex);
      throw new TException(ex);
    }
  }

  /**
   * Receives the converted batch, which may be empty, and returns the value sent back to the
   * Thrift caller.
   */
  public abstract int process(List<Message> messages);

  /**
   * Copies partition ID, timestamp, sequence ID, topic, value and tags field by field into new
   * objects. A null or empty input yields an empty immutable list rather than null, and process is
   * still called with it.
   */
  private List<Message> convertMessages(List<TMessage> messages) {
    if (messages == null || messages.isEmpty()) {
      LOG.info("No messages to convert.");
      return Collections.emptyList();
    }
    List<Message> convertedMessages = new LinkedList<Message>();
    for (TMessage message : messages) {
      MessageID convertedMessageID = new MessageID();
      convertedMessageID.setTimestamp(message.getId().getTimestamp());
      convertedMessageID.setSequenceID(message.getId().getSequenceID());
      Message convertedMessage = new Message(message.getPartitionID(), convertedMessageID,
          message.getTopic(), message.getValue(), message.getTags());
      convertedMessages.add(convertedMessage);
    }
    return convertedMessages;
  }

}
