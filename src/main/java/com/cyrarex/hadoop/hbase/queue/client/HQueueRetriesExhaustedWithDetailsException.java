/*
 * Turns an HBase batch-put failure into the list of queue messages whose puts failed. The
 * constructor matches each failed row to its message through the put-to-message map that the batch
 * put built.
 */
package com.cyrarex.hadoop.hbase.queue.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Row;

/**
 * Wraps {@link org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException RetriesExhaustedWithDetailsException}
 * and reports the failed rows as HQueue {@link com.cyrarex.hadoop.hbase.queue.client.Message Message}s instead
 */
public class HQueueRetriesExhaustedWithDetailsException extends IOException {
    private RetriesExhaustedWithDetailsException cause;
    private List<Message> errorMsgLst = new ArrayList<Message>();

    public HQueueRetriesExhaustedWithDetailsException(RetriesExhaustedWithDetailsException e, Map<Row, Message> putMsgLst) {
        cause = e;
        int errorNum = e.getNumExceptions();
        for (int i = 0; i < errorNum; i++) {
            Row r = e.getRow(i);
            // The lookup uses the row objects the HBase exception reports, so each must be a key
            // in the map. On a miss the assert fails when assertions are on; otherwise null is
            // added.
            Message errorMsg = putMsgLst.get(r);
            assert errorMsg != null;
            errorMsgLst.add(errorMsg);
        }
    }

    /**
     * Returns the wrapped HBase exception kept in this field, typed as
     * RetriesExhaustedWithDetailsException.
     */
    @Override
    public RetriesExhaustedWithDetailsException getCause() {
        return cause;
    }

    public List<Message> getErrorMsgLst() {
        return errorMsgLst;
    }
}
