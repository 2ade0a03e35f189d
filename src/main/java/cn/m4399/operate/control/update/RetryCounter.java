/*
 * Counts retries against a limit, 20 by default; canRetry holds until increment has been called
 * that many times.
 */
package cn.m4399.operate.control.update;

public class RetryCounter {
    private int count;
    private final int maxCount;
    public RetryCounter() {
        this(20);
    }
    public RetryCounter(int max) {
        maxCount = max;
    }

    public boolean canRetry() {
        return count < maxCount;
    }

    public void increment() {
        ++count;
    }
}
