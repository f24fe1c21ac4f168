/*
 * Plain data holder pairing a plan number with a task number.
 */
package com.selderix.printer;

public class ConsumptionTask {
    public String planNo;
    public String taskNo;
}
