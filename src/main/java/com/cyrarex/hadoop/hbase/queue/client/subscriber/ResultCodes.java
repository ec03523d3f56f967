/*
 * Integer status codes from consumeMessages: zero for success, minus one for failure.
 */
package com.cyrarex.hadoop.hbase.queue.client.subscriber;

public class ResultCodes {
    public static final int SUCCESS = 0;
    public static final int GENERIC_ERROR = -1;
}
