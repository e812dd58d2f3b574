/*
 * Sends log messages to the Android log and, through two SysLogAutoRotateStream instances, to
 * application.log and exceptions.log. Each public method tags the text with the caller's source
 * file and line, found by walking the stack, and assigns a level from 0 to 7. writeToStream drops
 * file output below logLevel and also copies levels 5 and above into the exceptions log. setUp
 * places both files in the app's files directory; without it they are created under a relative
 * "logs" path on first write.
 */
package com.solvenix.log;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.SyslogLevels;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

public class Syslog implements SyslogLevels
{
    private static final String TAG = "MilesforTax";

    private static SysLogAutoRotateStream stream;
    private static SysLogAutoRotateStream exceptions;
    private static int                    logLevel  = 2;

    public static final String            bar       = "#======================================================================================================";

    public static final String            barNL     = bar + '\n';

    private static final String           LINE_LEADER = "# ";

    public static final char NEWLINE = '\n';

    public static void setUp(MilesforTaxApp application)
    {
        File dir = application.getFilesDir();
        File logdir = new File(dir, "logs");
        File log = new File(logdir, "application.log");
        File exceptionLog = new File(logdir, "exceptions.log");
        stream = new SysLogAutoRotateStream(log);
        exceptions = new SysLogAutoRotateStream(exceptionLog);
    }

    public static synchronized void setDebugLevel(int lev)
    {
        if (logLevel != lev) {
            // The notice is logged before the change, so the old level filters it: going from 5 to
            // 2 prints nothing, since w returns early while logLevel is above 4.
            w("========== log level changed to from " + logLevel + " to " + lev);
            logLevel = lev;
        }
    }

    private static void writeToStream(int snsLevel, String location, String buffer)
    {
        if (stream == null) {
            // Fallback for when setUp was not called; relative paths resolve against the process
            // working directory.
            stream     = new SysLogAutoRotateStream(new File("logs/application.log"));
            exceptions = new SysLogAutoRotateStream(new File("logs/exceptions.log"));
        }
        // Only file output is filtered here; the Android log calls in e, b and fix have no level
        // check of their own.
        if (snsLevel < logLevel) {
            return;
        }
        stream.writeToStream(snsLevel, location, buffer);
        // errors and above are also written to the exceptions log
        if (snsLevel >= 5) {
            exceptions.writeToStream(snsLevel, location, buffer);
        }
    }

    private static String getLocation()
    {
        boolean skip = false;
        // Frames before the first Syslog frame are passed over; the first frame after the Syslog
        // frames is the caller, returned as e.g. "(Trip.java:42) ", or "UnknownFile" if none
        // follows.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().equals(Syslog.class.getName())) {
                skip = true;
            }
            else {
                if (skip) {
                    return "(" + element.getFileName() + ":" + element.getLineNumber() + ") ";
                }
            }
        }
        return "UnknownFile";
    }

    private static  String stackTraceOf(Throwable exception)
    {
        // Renders printStackTrace output into memory so the trace can be written to the file as
        // text, decoded with the platform default charset.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bos);
        exception.printStackTrace(ps);
        try {
            bos.close();
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }
        return new String(bos.toByteArray());
    }

    public static synchronized void v(String s)
    {
        // Each level method checks logLevel itself so getLocation and formatting are skipped for
        // messages that would be dropped; v passes only at level 0.
        if (logLevel > 0) {
            return;
        }
        String location = getLocation();
        Log.v(TAG, location + s);
        writeToStream(0, location, s);
    }

    public static synchronized void d(String s)
    {
        if (logLevel > 1) {
            return;
        }
        String location = getLocation();
        Log.d(TAG, location + s);
        writeToStream(1, location, s);
    }

    public static synchronized void d(String fmt, Object... args)
    {
        if (logLevel > 1) {
            return;
        }
        String location = getLocation();
        String s = String.format(Locale.US, fmt, args);
        Log.d(TAG, location + s);
        writeToStream(1, location, s);
    }

    public static synchronized void i(String s)
    {
        if (logLevel > 2) {
            return;
        }
        String location = getLocation();
        Log.i(TAG, location + s);
        writeToStream(2, location, s);
    }

    public static synchronized void i(String fmt, Object... args)
    {
        if (logLevel > 2) {
            return;
        }
        String location = getLocation();
        String s = String.format(Locale.US, fmt, args);
        writeToStream(2, location, s);
        Log.i(TAG, location + s);
    }

    /**
     * Shows the text as a long toast whatever logLevel is, then logs it at info level.
     */
    public static synchronized void i(Context context, String s)
    {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
        i(s);
    }

    public static synchronized void w(String s)
    {
        if (logLevel > 4) {
            return;
        }
        String location = getLocation();
        Log.w(TAG, location + s);
        writeToStream(4, location, s);
    }

    /**
     * As the most specific overload it takes InterruptedException arguments and logs them at level
     * 6 with only toString in the file, where e(Exception) writes the full trace.
     */
    public static synchronized void e(InterruptedException e)
    {
        String location = getLocation();
        Log.e(TAG, location + e.toString(), e);
        writeToStream(6, location, e.toString());
    }

    /**
     * With no early return the Android log always gets the error; the file gets it unless logLevel
     * is 7 or more.
     */
    public static synchronized void e(Exception e)
    {
        String location = getLocation();
        Log.e(TAG, location + e.toString(), e);
       String stack = stackTraceOf(e);
        writeToStream(6, location, "Exception StackTrace:\n" + stack);
    }

    public static synchronized void e(Throwable e)
    {
        String location = getLocation();
        Log.e(TAG, location + e.toString(), e);
        String stack = stackTraceOf(e);
        writeToStream(6, location, "Throwable StackTrace:\n" + stack);
    }

    public static synchronized void e(String s)
    {
        String location = getLocation();
        Log.e(TAG, location + s);
        writeToStream(5, location, s);
    }

    public static synchronized void e(String fmt, Object... args)
    {
        String location = getLocation();
        String s = String.format(Locale.US, fmt, args);
        writeToStream(5, location, s);
        Log.e(TAG, location + s);
    }

    /**
     * Same level as e(Exception) but with no stack trace in either log.
     */
    public static synchronized void s(Exception e)
    {
        String location = getLocation();
        Log.e(TAG, location + e.toString());
        writeToStream(6, location, e.toString());
    }

    /**
     * Writes a banner at level 3 with every message line prefixed "# " between two bars; "a\nb"
     * yields a newline, the bar line, "# a", "# b", then the bar.
     */
    public static synchronized void b(String message)
    {
        String location = getLocation();
        StringBuilder sb = new StringBuilder();
        sb.append(NEWLINE);
        sb.append(barNL);
        if (message == null) {
            sb.append(LINE_LEADER);
            sb.append("null\n");
        }
        else {
            sb.append(LINE_LEADER);
            for (char c : message.toCharArray()) {
                sb.append(c);
                if (c == '\n') {
                    sb.append(LINE_LEADER);
                }
            }
            sb.append(NEWLINE);
        }
        sb.append(bar);
        String s = sb.toString();
        Log.i(TAG, location + s);
        writeToStream(3, location, s);
    }

    public static synchronized void fix(String s)
    {
        String location = getLocation();
        // The exception exists only to capture the caller's stack, which goes to the file at level
        // 7.
        Exception e = new Exception("FIXME " + s);
        Log.e(TAG, location + "FIXME " + s, e);
        String stack = stackTraceOf(e);
        writeToStream(7, location, "Throwable StackTrace:\n" + stack);
    }

    public static synchronized void fix(Exception e)
    {
        String location = getLocation();
        // Goes to the Android log at warning priority but to the file at level 7.
        Log.w(TAG, location + "FIXME ", e);
        String stack = stackTraceOf(e);
        writeToStream(7, location, "Throwable StackTrace:\n" + stack);
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void noop() {}
    public static void noop(String s) {}
}
