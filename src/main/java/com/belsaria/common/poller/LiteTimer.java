/*
 * Calls every registered Poller's onEvent with one shared EventObject on a dedicated thread, then
 * waits the interval before the next round, and records how long each fully successful round took.
 * The thread field doubles as the run flag: run loops only while it still names the current
 * thread, so stopThread ends the loop by clearing it and notifying the waiting thread.
 */
package com.belsaria.common.poller;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

/**
 * A lightweight timer.
 * 
 */
public class LiteTimer implements Runnable {
    private Thread      thread;
    private long        interval;
    private boolean     fireOnStart;

    private int         lastElapsed;
    private int         maxElapsed;
    private int         minElapsed;

    private EventObject event = new EventObject(this);
    private Vector listeners = new Vector();

    /**
     * Folds a difference of two millisecond times into signed 32-bit range, so a raw difference of
     * 4294967295 becomes -1.
     */
    private static int unsignedDiff(long a, long b) {
      long diff = a - b;

      if (diff > 2147483648L)
          diff -= 4294967296L;
      else if (diff < -2147483648L)
          diff += 4294967296L;

      return (int)diff;
    }

    public LiteTimer() {
        setInterval(1000);
    }

    /**
     * Unlike the no-argument constructor, this one starts the thread at once, firing the first
     * round immediately.
     */
    public LiteTimer(long interval) {
        setInterval(interval);
        start();
    }

    public void addListener(Poller listener) {
        listeners.addElement(listener);
    }

    public void removeListener(Poller listener) {
        listeners.removeElement(listener);
    }


    public void setInterval(long interval) {
        // Clamps to 1 ms through 10 minutes: 0 becomes 1 and 900000 becomes 600000.
        this.interval = Math.max(Math.min(interval, 600000), 1);
    }

    public synchronized void resetStats() {
        lastElapsed = 0;
        maxElapsed = 0;
        minElapsed = -1;
    }

    /**
     * A stored max of zero or min below zero means no sample yet, so the first reading sets both.
     */
    private synchronized void recordElapsed(long start) {
        lastElapsed = unsignedDiff(System.currentTimeMillis(), start);
        maxElapsed = maxElapsed == 0 ? lastElapsed : Math.max(maxElapsed, lastElapsed);
        minElapsed = minElapsed < 0 ? lastElapsed : Math.min(minElapsed, lastElapsed);
    }

    public synchronized void start() {
        startThread(true);
    }

    public synchronized void startThread(boolean fireOnStart) {
        // A second call while a thread is running is ignored, so its fireOnStart value is not
        // applied.
        if (thread == null) {
            this.fireOnStart = fireOnStart;
            thread = new Thread(this);
            thread.setName("Thread-LiteTimer");
            thread.start();
        }
    }

    public void stop() {
        stopThread(false);
    }

    public void stopThread(boolean join) {
        Thread t;

        synchronized (this) {
            t = thread;
            thread = null;
            notify();
        }

        // Joining from the timer thread itself would wait on itself forever, so that case returns
        // at once.
        if (join && t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public void run() {
        boolean firstPass;

        firstPass = true;
        resetStats();

        while (thread == Thread.currentThread()) {
            if (fireOnStart || !firstPass) {
                long start = System.currentTimeMillis();

                // A round with no listeners, or with any listener throwing, is not timed; catching
                // per listener lets the remaining listeners still run.
                boolean error = listeners.isEmpty();
                for (Enumeration e = listeners.elements(); 
                     e.hasMoreElements();) {
                    Poller listener = (Poller)e.nextElement();

                    try {
                        listener.onEvent(event);
                    } catch (Exception ex) {
                        error = true;
                        // Should use logging facility
                        System.err.println("Exception while dispatching timer event: " 
                            + ex);
                    }
                }

                if (!error)
                    recordElapsed(start);
            }

            firstPass = false;

            synchronized (this) {
                // Rechecked under the lock so that a stop issued during the round is not followed
                // by a full interval wait.
                if (thread == Thread.currentThread()) {
                    try {
                        wait(interval);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }
}
