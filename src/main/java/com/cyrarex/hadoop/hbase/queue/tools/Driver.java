/*
 * Single entry point that registers CopyQueue, QueueCounter and UpgradeQueue under their NAME
 * constants. The first command-line argument picks which tool's main runs with the remaining
 * arguments.
 */
package com.cyrarex.hadoop.hbase.queue.tools;

import org.apache.hadoop.util.ProgramDriver;

public class Driver {

  public static void main(String argv[]) throws Throwable{
    ProgramDriver pgd = new ProgramDriver();
    pgd.addClass(CopyQueue.NAME, CopyQueue.class,
        "Copy One Queue to Another");
    pgd.addClass(QueueCounter.NAME, QueueCounter.class,
        "Count Queue's Messages");
    pgd.addClass(UpgradeQueue.NAME, UpgradeQueue.class,
        "Upgrade Queue");
    // The driver method is looked up reflectively.
    ProgramDriver.class.getMethod("driver", String[].class).invoke(pgd, new Object[]{argv});
  }
}
