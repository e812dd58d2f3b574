/*
 * Base for named daemon threads whose run loops check isRunnable and pause in wakeSleep. cancel
 * clears runnable and calls notifyAll under the same lock, so a thread waiting in wakeSleep wakes
 * early.
 */
package com.solvenix.mileagetracker.control;

import com.solvenix.log.Syslog;
import com.solvenix.ui.TaskController;

public abstract class DaemonThread extends Thread implements TaskController {
    protected boolean runnable = true;

    public DaemonThread(String name) {
        setName(name);
        setDaemon(true);
    }

    @Override
    public abstract void run();

    @Override
    public synchronized void cancel() {
        // Logs once if cancelled before start; later cancels skip the check because runnable is
        // already false.
        if (runnable) { // only report error when coming to a stop the first time
            if (!isAlive()) {
                Syslog.e("timer " + getName() + " was not started");
            }
        }

        notifyAll();
        runnable = false;
    }

    @Override
    public synchronized boolean isRunnable() {
        notifyAll();
        return runnable;
    }

    public synchronized void wakeSleep(long millis) {
        if (!runnable) {
            return;
        }

        try {
            wait(millis);
        } catch (InterruptedException e) {
            Syslog.e(e);
        }
    }
}
