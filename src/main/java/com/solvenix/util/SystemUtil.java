/*
 * Builds diagnostic text: a snapshot of every live thread's stack, and one-line summaries of a
 * touch event or a view's position. dumpThreadsAsString takes one Thread.getAllStackTraces map and
 * formats each thread's frames through writeStack. The View overload reuses a static array shared
 * by all calls.
 */
package com.solvenix.util;

import android.view.MotionEvent;
import android.view.View;

import com.solvenix.mileagetracker.control.ControlData;

import java.util.Locale;
import java.util.Map;

public class SystemUtil {
    private SystemUtil() {

    }

    public static String dumpThreadsAsString() {
        // One snapshot supplies both the thread list and the stacks, so each thread's lookup comes
        // from the same map; a null stack is skipped.
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
        Thread[] threads = map.keySet().toArray(new Thread[0]);
        StringBuilder sb = new StringBuilder();
        sb.append("#======================================================================================================\n");
        sb.append("# Thread Snapshot versionCode=" +  ControlData.getVersionCode() + "\n");
        sb.append("#======================================================================================================\n");

        for (Thread t : threads) {
            StackTraceElement[] stackTraceElements = map.get(t);
            String daemon;
            if (t.isDaemon()) {
                daemon = "Daemon Thread";
            } else {
                daemon = "Thread";
            }
            // Each thread gets a header such as "Daemon Thread id=12 name=[main] RUNNABLE" before
            // its frames.
            String inf = " id=" + t.getId() + " name=[" + t.getName() + "] " + t.getState();
            sb.append(daemon).append(inf).append("\n");
            if (stackTraceElements != null) {
                String stack = writeStack(stackTraceElements);
                sb.append(stack);
            }
        }
        sb.append("#======================================================================================================\n");
        sb.append("# End thread snapshot\n");
        sb.append("#======================================================================================================\n");
        return sb.toString();
    }

    private static String writeStack(StackTraceElement[] stackTraceElements) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : stackTraceElements) {
            // Each frame is written as two spaces, "at", then the class name and file:line in
            // parentheses, without the method name. A blank line ends the stack.
            sb.append("  at " + e.getClassName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")\n");
        }
        sb.append("\n");
        return sb.toString();
    }


    /**
     * Scratch buffer that getLocationOnScreen fills in toString(View); every call shares it.
     */
    private static int [] location =  new int[2];

    public static String toString(MotionEvent event) {
        int action = event.getAction();
        String a;
        if (action == MotionEvent.ACTION_DOWN) {
            a = "DOWN   ";
        } else if (action == MotionEvent.ACTION_MOVE) {
            a = "MOVE   ";
        } else if (action == MotionEvent.ACTION_UP) {
            a = "UP     ";
        } else if (action == MotionEvent.ACTION_CANCEL) {
            a = "CANCEL ";
        } else {
            // Any action not listed, including multi-touch pointer actions, shows its raw code.
            // The fixed labels are padded to seven characters to keep the columns aligned.
            a = "OTHER(" + action + ")";
        }

        return a +  String.format(Locale.US, "x:%6.1f y:%6.1f | rawX:%6.1f rawY:%6.1f" ,
                event.getX(),
                event.getY(),
                event.getRawX(),
                event.getRawY());
    }
    public static String toString(View view) {
        view.getLocationOnScreen(location);
        // x and y are the view's position relative to its parent, w and h its measured size, and
        // gx and gy its position on screen.
        return String.format(Locale.US, "x:%6.1f y: %6.1f | w:%6d h:%6d" ,
                view.getX(),
                view.getY(),
                view.getMeasuredWidth(),
                view.getMeasuredHeight()) +

        String.format(Locale.US, " | gx:%6d gy:%6d",
                location[0], location[1])
        ;
    }

}
