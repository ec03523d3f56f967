namespace java com.cyrarex.hadoop.hbase.queue.thrift.generated

struct TMessageID {
  1: i64 timestamp,
  2: i16 sequenceID
}

struct TMessage {
  1: i16 partitionID,
  2: TMessageID id,
  3: binary topic,
  4: binary value,
  5: set<string> tags
}

service HQueueSubscriberService {
  i32 consumeMessages(1: list<TMessage> messages)
}

struct TPartitionState {
  1: i16 partitionID,
  2: TMessageID latestMessageID,
  3: TMessageID processedMessageID
}

service HQueueMonitorService {
  list<TPartitionState> getPartitionStates(1: string queueName, 2: string subscriberName)
}
