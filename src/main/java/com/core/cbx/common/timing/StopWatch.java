package com.core.cbx.common.timing;

/**
 * Measures the time between {@link #start()} and {@link #stop()} in milliseconds.
 */
public class StopWatch {

    private long startTime;
    private long stopTime;
    private boolean running;

    /**
     * Start (or restart) timing.
     */
    public void start() {
        startTime = System.currentTimeMillis();
        running = true;
    }

    /**
     * Stop timing.
     */
    public void stop() {
        stopTime = System.currentTimeMillis();
        running = false;
    }

    /**
     * @return the milliseconds from start to stop; while running, from start to now.
     */
    public long elapse() {
        // Both times start at zero. Before any start() this returns zero, and stop() without
        // start() gives the whole clock reading.
        return (running ? System.currentTimeMillis() : stopTime) - startTime;
    }
}
