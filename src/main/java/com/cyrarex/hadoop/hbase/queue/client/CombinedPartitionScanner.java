package com.cyrarex.hadoop.hbase.queue.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Connection;

/**
 * The purpose of CombinedPartitionScanner is combining several <code>PartitionScanner</code>'s 
 * to get a multi partition messages with uniform time ascending sequence.
 * 
 */
public class CombinedPartitionScanner {
	/**
	 * Holds one open partition scanner together with the message it has already read but not yet
	 * returned; that message is the key the priority queue orders by.
	 */
	public static class PriorityScanner {
		public PartitionScanner scanner;
		public Message message;

		/**
		 * The partition ID is accepted but not stored.
		 */
		public PriorityScanner(short partitionID, PartitionScanner scanner,
				Message message) {
			this.scanner = scanner;
			this.message = message;
		}
	}

	final static Log LOG = LogFactory.getLog(CombinedPartitionScanner.class);
	Comparator<PriorityScanner> scannerComparator = new Comparator<PriorityScanner>() {
		// Orders by timestamp, then by sequence ID, so the queue head is always the earliest
		// pending message across all partitions.
		public int compare(PriorityScanner a, PriorityScanner b) {
			if (a.message.getID().getTimestamp() == b.message.getID()
					.getTimestamp()) {
				if (a.message.getID().getSequeceID() == b.message.getID()
						.getSequeceID()) {
					return 0;
				}

				return a.message.getID().getSequeceID() > b.message.getID()
						.getSequeceID() ? 1 : -1;
			} else {
				return a.message.getID().getTimestamp() > b.message.getID()
						.getTimestamp() ? 1 : -1;
			}
		}
	};
	Queue<PriorityScanner> priorityQueue;

	public CombinedPartitionScanner(byte[] queueName,
			Map<Short, Scan> partitions, Connection connection)
			throws IOException {
		this(HBaseConfiguration.create(), queueName, partitions, connection);
	}

	/**
	 * 
	 * @param conf
	 * @param queueName
	 * @param partitions  The partition need to be scanned
	 * @param connection
	 * @throws IOException
	 */
	public CombinedPartitionScanner(Configuration conf, byte[] queueName,
			Map<Short, Scan> partitions, Connection connection)
			throws IOException {
		// The initial capacity is at least 1, so an empty map gives an empty scanner.
		priorityQueue = new PriorityQueue<PriorityScanner>(Math.max(1, partitions.size()),
				scannerComparator);
		//opening a partitionScanner for each partition
		for (Map.Entry<Short, Scan> entry : partitions.entrySet()) {
			short partitionID = entry.getKey();
			Scan scan = entry.getValue();
			PartitionScanner scanner = null;
			try {
				scanner = new PartitionScanner(conf, queueName,
						partitionID, scan, connection);
				// Each scanner is primed with its first message; a partition that yields nothing is
				// never queued and its scanner is closed.
				Message message = scanner.next();
				if (null != message) {
					priorityQueue.add(new PriorityScanner(partitionID, scanner,
							message));
				} else {
					scanner.close();
				}
			} catch (IOException ex) {
				// The caller gets no scanner to close, so every one opened so far is closed here.
				if (scanner != null) {
					scanner.close();
				}
				close();
				throw ex;
			}
		}
	}

	/**
	 * Get the next Message From Partition have earliest Message
	 * @return
	 * @throws IOException
	 */
	public Message next() throws IOException {
		// Returns null once every partition scanner is exhausted, and keeps returning null after
		// that.
		PriorityScanner priorityScanner = priorityQueue.poll();
		if (priorityScanner == null) {
			return null;
		}

		Message message = priorityScanner.message;

		// The polled scanner goes back into the queue only if it has another message, so an
		// exhausted partition drops out and is closed; the returned message was read before this
		// call.
		Message nextMessage = priorityScanner.scanner.next();
		if (null != nextMessage) {
			priorityScanner.message = nextMessage;
			priorityQueue.add(priorityScanner);
		} else {
			priorityScanner.scanner.close();
		}

		return message;
	}

	/**
	 * Get at most the next nbMessages messages, in time order
	 * @param nbMessages
	 * @return
	 * @throws IOException
	 */
	public Message[] next(int nbMessages) throws IOException {
		// nbMessages is the initial capacity, so a negative value throws; zero returns an empty
		// array.
		ArrayList<Message> messages = new ArrayList<Message>(nbMessages);
		for (int i = 0; i < nbMessages; i++) {
			Message next = next();
			if (next == null) {
				break;
			}

			messages.add(next);
		}

		return messages.toArray(new Message[messages.size()]);
	}

	public void close() {
		// Only scanners still in the queue are open; ones that ran dry were closed when dropped.
		Iterator<PriorityScanner> it = priorityQueue.iterator();
		while (it.hasNext()) {
			it.next().scanner.close();
		}
	}
}
