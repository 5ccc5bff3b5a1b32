/*
 * Runs one report for a StatusReporter under its lock and then asks the reporter to schedule the
 * next run, so reports repeat until running turns false.
 */
package com.alravo.core.tracking;

import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public final class HeartbeatTask extends TimerTask {
    public final StatusReporter controller;

    public HeartbeatTask(StatusReporter controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (controller.running) {
            ReentrantLock reentrantLock = controller.lock;
            reentrantLock.lock();
            try {
                StatusReporter controller = this.controller;
                // Checked again under the lock, since running may have changed after the unlocked
                // check.
                if (controller.running) {
                    try {
                        controller.onReport.invoke();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached even when the report threw, so one failure does not end the cycle.
                    this.controller.schedule();
                }
            } finally {
                reentrantLock.unlock();
            }
        }
    }
}
