/*
 * Lets a caller ask whether a task may run and cancel it.
 */
package com.solvenix.ui;

public interface TaskController {
    boolean isRunnable();

    void cancel();
}
