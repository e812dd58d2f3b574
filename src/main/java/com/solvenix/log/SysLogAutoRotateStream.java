/*
 * Appends timestamped, level-tagged lines to one log file and rotates it by size into numbered
 * copies, zipping each copy first while compression is on. writeToStream checks rotation before
 * every write and then reopens the stream if needed, so rotation only has to close the stream and
 * move files. Size, count and compression are static, so the setters change every instance at
 * once. Each instance serializes its own writes, while the shared date formatter is locked
 * separately.
 */
package com.solvenix.log;

import android.util.Log;

import com.solvenix.datatools.bio.BufferedFileInputStream;
import com.solvenix.datatools.bio.BufferedFileOutputStream;
import com.solvenix.mileagetracker.SyslogLevels;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SysLogAutoRotateStream implements SyslogLevels
{
  private final File   logfile;
  private OutputStream stream;
  private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
  private static int                    logRotateSize      = 256000;
  private static int                    logRotateCount     = 10;
  private static boolean                compressBeforeRotation = true;
  private static final boolean          placeExtension = true;


  SysLogAutoRotateStream(File logfile)
  {
    this.logfile = logfile;
  }

  synchronized void writeToStream(int snsLevel, String location, String buffer)
  {
    // Levels 0 to 7 map to fixed tags; any other value is written as "UNKNOWN_" plus the number,
    // e.g. 9 gives "UNKNOWN_9".
    String level =
        (snsLevel == 0) ? "VERBOSE"
      : (snsLevel == 1) ? "DBUG"
      : (snsLevel == 2) ? "INFO"
      : (snsLevel == 3) ? "BNNR"
      : (snsLevel == 4) ? "WARN"
      : (snsLevel == 5) ? "ERROR"
      : (snsLevel == 6) ? "EXCEPTION"
      : (snsLevel == 7) ? "FIXME"
      : "UNKNOWN_" + snsLevel;

    try {
      // Rotation must run before the stream is opened, because it may close the stream and move
      // the file away; the write then goes to a new file under the original name.
      checkAndRotate();

      if (stream == null) {
        File logdir = logfile.getParentFile();
        if (logdir != null) {
          if ( ! logdir.exists()) {
            if (!logdir.mkdirs()) {
              Log.e("SYSLOG", "failed to create application log file");
            }
          }
        }
        // Opened on the first write and again after rotation or after the file vanished; a failure
        // here, e.g. when the directory could not be created, ends in the catch below.
        stream = new BufferedFileOutputStream(logfile, true);
      }
      long now = System.currentTimeMillis();
      StringBuilder out = new StringBuilder();
      // The method lock is per instance but df is static, so two instances writing at once need
      // this extra lock.
      synchronized (df) {
        out.append(df.format(now));
      }
      out.append(": ");
      out.append(level);
      out.append(' ');
      out.append(location);
      out.append(buffer);
      out.append('\n');
      // getBytes uses the platform default charset; flushing each line keeps logfile.length() in
      // checkAndRotate in step with what was written.
      stream.write(out.toString().getBytes());
      stream.flush();
    }
    catch (Exception e) {
      // Failures are printed and dropped, so logging never throws into the caller.
      e.printStackTrace(System.err);
    }
  }

  private void checkAndRotate() throws IOException
  {
    // If the file was removed from outside, the old stream is closed so the next write recreates
    // it.
    if ( ! logfile.exists()) {
      closeAndInvalidateStream();
      return;
    }
    // A count of zero or less turns rotation off and the file grows without limit.
    if (logRotateCount <= 0) {
      return;
    }
    if (logfile.length() <= logRotateSize) {
      return;
    }
    closeAndInvalidateStream();
    String extension = ".log";
    File filename;
    if (compressBeforeRotation) {
      // the zipped copy replaces the log file in the rotation
      filename = new File(logfile.getParentFile(), logfile.getName().replace(".log", ".log.zip"));
      zipCompressFile(logfile, filename);
      extension = ".zip";
    }
    else {
      filename = logfile;
    }
    // With compression, "application.log.zip" and ".zip" give copies named
    // "application.log.01.zip" and up; without, "application.log" and ".log" give
    // "application.01.log".
    rotateFiles(filename, extension);
  }

  private void rotateFiles(File filename, String extension)
  {
    // The slot numbered logRotateCount is the oldest and is removed first so the shift below has
    // room; deleteOldArchiveScheme runs only when that delete succeeds.
    File fileToDelete = formatLogFileRotation(filename, extension, logRotateCount);

    if (fileToDelete.exists()) {
      if ( ! fileToDelete.delete()) {
        System.err.println("cannot delete last file in the rotation: " + fileToDelete);
      }
      else {
        deleteOldArchiveScheme(logfile);
      }
    }

    // Shifts from the highest index down so each rename targets a slot already emptied; with count
    // 10, 09 moves to 10 first and 01 to 02 last, freeing 01 for the current file.
    for (int i = logRotateCount - 1; i >= 1; i--) {
      File in = formatLogFileRotation(filename, extension, i);
      if (in.exists()) {
        if ( ! in.renameTo(formatLogFileRotation(filename, extension, i + 1))) {
          System.err.println("cannot rotate file");
        }
      }
    }

    File out = formatLogFileRotation(filename, extension, 1);

    if ( ! filename.renameTo(out)) {
      System.err.println("cannot rename filename " + filename);
    }
  }

  /**
   * Deletes files named after the live log plus a two-digit suffix from 00 to logRotateCount-1,
   * e.g. "application.log.00" to "application.log.09" with the default count.
   */
  private void deleteOldArchiveScheme(File file)
  {
    File directory = file.getParentFile();
    if (directory == null) {
      return;
    }
    for (int i = 0; i < logRotateCount; i++) {
      File f = new File(directory, file.getName() + "." + format(i));
      if (f.exists()) {
        if ( ! f.delete()) {
          Syslog.e("cannot delete old formatted archive file " + f);
        }
      }
    }
  }

  private static String format(int i)
  {
    return String.format(Locale.US, "%02d", i);
  }

  /**
   * If the name ends in the extension the index goes before it; otherwise index and extension are
   * both appended, e.g. "app.txt" with ".log" and 3 gives "app.txt.03.log".
   */
  private File formatLogFileRotation(File filename, String extension, int count)
  {
    int l = extension.length();
    String name = filename.getName();
    if (name.endsWith(extension)) {
      StringBuilder sb = new StringBuilder(name.substring(0, name.length() - l));
      sb.append('.');
      sb.append(format(count));
      sb.append(extension);
      return new File(filename.getParentFile(), sb.toString());
    }
    return new File(filename.toString() + "." + format(count) + extension);
  }

  private static void compressFile(File in, File dest) throws IOException
  {
    InputStream input = new BufferedFileInputStream(in);
    GZIPOutputStream  out = new GZIPOutputStream(new BufferedFileOutputStream(dest));
    copy(input, out);
    out.finish();
    out.close();
    input.close();
    if (in.exists()) {
      if ( ! in.delete()) {
        System.err.println("cannot delete logfile after gz compression " + in);
      }
    }
  }

  /**
   * Writes one zip entry named after the source, with its modification time and size; the source
   * is deleted only after both streams closed, so it stays if compression throws.
   */
  private static void zipCompressFile(File in, File dest) throws IOException
  {
    InputStream input = new BufferedFileInputStream(in);
    try {
      ZipOutputStream  out = new ZipOutputStream(new BufferedFileOutputStream(dest));
      try {
        ZipEntry entry = new ZipEntry(in.getName());
        entry.setTime(in.lastModified());
        entry.setSize(in.length());
        out.putNextEntry(entry);
        copy(input, out);
        out.closeEntry();
        out.finish();
      }
      finally {
        out.close();
      }
    }
    finally {
      input.close();
    }
    if (in.exists()) {
      if ( ! in.delete()) {
        System.err.println("cannot delete logfile after zip compression " + in.getAbsolutePath());
      }
    }
  }

  /**
   * Copies in 4096-byte chunks until read reports end of stream or no bytes.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException
  {
    byte[] b = new byte[4096];
    while (true) {
      int r = in.read(b);
      if (r <= 0) {
        break;
      }
      out.write(b, 0, r);
    }
  }

  private void closeAndInvalidateStream() throws IOException
  {
    if (stream != null) {
      stream.close();
      stream = null;
    }
  }

  public static void setCompressBeforeRotation(boolean compress)
  {
    compressBeforeRotation = compress;
  }

  public static void setLogRotateCount(int logRotateCount)
  {
    SysLogAutoRotateStream.logRotateCount = logRotateCount;
  }

  public static void setLogRotateSize(int logRotateSize)
  {
    SysLogAutoRotateStream.logRotateSize = logRotateSize;
  }
}
