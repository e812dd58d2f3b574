/*
 * Static helpers for the app's file housekeeping: soft deletion by renaming into a trash folder
 * under the app's files directory, recursive copy and delete, listing and size totals, numbered
 * backup rotation, timestamped file-name ids and parsing them back, and whole-stream or whole-file
 * reads. Most directory walks go through listFileOrEmpty, which turns a missing or unreadable
 * directory into an empty array so loops need no null checks. Every file copy ends in
 * copyPlainFile, which creates parent directories, streams 4 KB chunks through copy(InputStream,
 * OutputStream) and carries over the source's modification time. Depending on the method, failures
 * are thrown as IOException or logged and reported as false or zero.
 */
package com.solvenix.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.solvenix.datatools.bio.BufferedFileInputStream;
import com.solvenix.datatools.bio.BufferedFileOutputStream;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.ui.ContentViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileUtils {
    public static final String ZIP_EXTENSION = ".zip";
    public static final String JSON_EXTENSION = ".json";
    public static final String YYYYMMDD_HHMMSS = "yyyyMMdd_HHmmss";
    public static final String YYYYMMDD_HHMMSS_SSS = "yyyyMMdd_HHmmss_SSS";

    /**
     * Only builds the path; the folder is created on demand by the methods that move files into
     * it.
     */
    public static File getTrashCan(Context context) {
        return new File(context.getFilesDir(), "trash");
    }

    public static File getOutBox(Context context) {
        return new File(context.getFilesDir(), "outbox");
    }

    /**
     * Moves f into trash/other under its own name rather than deleting it; returns false when f
     * does not exist or the rename fails.
     */
    public static boolean deleteFile(Context context, File f) {
        File folder = new File(getTrashCan(context), "other");
        if (f.exists()) {
            // Creates the "other" folder itself; its result is ignored, so a failure shows up as
            // renameTo returning false.
            createParentDirectories(folder);
            return f.renameTo(new File(folder, f.getName()));
        }
        return false;
    }

    /**
     * A srcFile that does not exist is silently accepted, while a name without any dot is rejected
     * before anything is touched.
     */
    public static void moveToTrash(File srcFile, File trashFile) throws IOException {
        if (!srcFile.getName().contains(".")) {
            throw new IOException("the file must have an extension " + srcFile);
        }
        File parentFile = trashFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            mkdirsOrThrow(parentFile);
        }
        // Clears an earlier trashed copy first so the rename below has a free target.
        if (trashFile.exists() && !trashFile.delete()) {
            throw new IOException("cannot delete file in trash - try to empty trash using tools" + trashFile);
        }
        if (srcFile.exists() && !srcFile.renameTo(trashFile)) {
            throw new IOException("cannot rename " + srcFile + " to " + trashFile);
        }
    }

    public static void emptyTrash(Context context) {
        deleteRecursive(getTrashCan(context));
    }

    /**
     * Recognises three naming schemes in turn: millis after "utc_", millis after a bare "utc", or
     * a formatted timestamp after the prefix, e.g. "log_utc_123.txt" gives 123. Because idx must
     * be above 0, a name that starts with "utc" skips both utc branches. If no digits follow the
     * marker, parseLong gets an empty string and throws NumberFormatException. Returns 0 when
     * nothing matches.
     */
    public static long getEntryDateFromFileName(String prefix, String name) {
        String digits;
        int idx = name.indexOf("utc_");
        if (idx > 0) {
            digits = getDigitString(name.substring(idx + 4));
            return Long.parseLong(digits);
        }
        // Reached only when "utc_" is absent, e.g. "xutc42" gives 42.
        idx = name.indexOf("utc");
        if (idx > 0) {
            digits = getDigitString(name.substring(idx + 3));
            return Long.parseLong(digits);
        }
        // The name is lowercased but the prefix is not, so only a lowercase prefix can match.
        if (name.toLowerCase().startsWith(prefix)) {
            return getUtcDateFromString(name.substring(prefix.length()));
        }
        return 0;
    }

    /**
     * Tries the millisecond pattern first, then the seconds pattern; the null checks turn a null
     * parse result into an exception so it takes the same fallback path. Returns 0 if both
     * attempts fail.
     */
    private static long getUtcDateFromString(String name) {
        Date date;
        try {
            date = DateUtil.getUtcFormatter(YYYYMMDD_HHMMSS_SSS).parse(name);
            if (date == null) {
                throw new NullPointerException("cannot parse date");
            }
            return date.getTime();
        } catch (Exception e) {
            try {
                date = DateUtil.getUtcFormatter(YYYYMMDD_HHMMSS).parse(name);
                if (date == null) {
                    throw new NullPointerException("cannot parse date");
                }
                return date.getTime();
            } catch (Exception ignore) {
                // Logs the first attempt's exception, not the second one.
                Syslog.w(e + " failed to parse date from filename " + name);
                return 0;
            }
        }
    }

    /**
     * Keeps only the leading run of digits: "42_x" gives "42", while "x42" gives an empty string.
     */
    private static String getDigitString(String input) {
        StringBuilder sb = new StringBuilder();
        for (char ch : input.toCharArray()) {
            if (Character.isDigit(ch)) {
                sb.append(ch);
            } else {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * The KB step divides by 1024 but the MB and GB thresholds use 1024000 and 1024000000, so 2048
     * gives "2KB" and 1536000 gives "1.5MB". Values under 1024 come back as a bare number without
     * a unit, and Locale.US keeps the decimal separator a dot.
     */
    public static String getFileSizeString(long length) {
        if (length < 1024) {
            return String.valueOf(length);
        } else if (length < 1024000) {
            return length / 1024 + "KB";
        } else if (length < 1024000000) {
            return String.format(Locale.US, "%.1f", (length / 1024000.0)) + "MB";
        } else {
            return String.format(Locale.US, "%.1f", (length / 1024000000.0)) + "GB";
        }
    }

    /**
     * Adds the unit that getFileSizeString leaves off for values under 1024.
     */
    public static String getSizeStringWithUnit(long fsize) {
        if (fsize < 1024) {
            return fsize + " bytes";
        }
        return getFileSizeString(fsize);
    }

    /**
     * Totals are computed once by the constructor and have no setters. Every directory reached is
     * counted, including directories passed in the top-level list.
     */
    public static class DirectoryInfo {
        private long fileSize;
        private int fileCount;
        private int subDirectoryCount;
        private int blockCount;

        public DirectoryInfo(int blockSize, List<File> list) {
            accumulateFileInfo(blockSize, list);
        }

        public long getFileSize() {
            return fileSize;
        }

        public int getFileCount() {
            return fileCount;
        }

        public int getSubDirectoryCount() {
            return subDirectoryCount;
        }

        public int getBlockCount() {
            return blockCount;
        }

        /**
         * Resets the totals, then skips entries that do not exist and recurses into directories.
         */
        private void accumulateFileInfo(int blockSize, List<File> list) {
            subDirectoryCount = 0;
            fileCount = 0;
            fileSize = 0;
            blockCount = 0;
            for (File f : list) {
                if (!f.exists()) {
                    continue;
                }
                if (f.isDirectory()) {
                    accumulateDirectoryInfo(blockSize, f);
                } else {
                    accumulateFile(blockSize, f);
                }
            }
        }

        private void accumulateFile(int blockSize, File f) {
            long flen = f.length();
            fileSize += flen;
            // Ceiling division per file: with blockSize 4096, a 5000-byte file counts 2 blocks and
            // an empty file 0. A blockSize of 0 would throw ArithmeticException.
            blockCount += (int) (flen / blockSize + (flen % blockSize == 0 ? 0 : 1));
            fileCount += 1;
        }

        /**
         * Counts f itself, so a list holding one directory gives a subDirectoryCount of at least
         * 1.
         */
        private void accumulateDirectoryInfo(int blockSize, File f) {
            subDirectoryCount += 1;
            for (File kf : listFileOrEmpty(f)) {
                if (kf.exists()) {
                    if (kf.isDirectory()) {
                        accumulateDirectoryInfo(blockSize, kf);
                    } else {
                        accumulateFile(blockSize, kf);
                    }
                }
            }
        }
    }

    /**
     * Uses 4096-byte blocks; a plain file in the list is counted just like a directory entry.
     */
    public static DirectoryInfo accumulateFileInfo(File fd) {
        return new DirectoryInfo(4096, Collections.singletonList(fd));
    }

    public static DirectoryInfo accumulateFileInfo(List<File> fds) {
        return new DirectoryInfo(4096, fds);
    }

    public static DirectoryInfo accumulateFileInfo(int blockSize, List<File> fds) {
        return new DirectoryInfo(blockSize, fds);
    }

    /**
     * Replaces only the last extension, and extension must include its dot: "a.tar.gz" with ".zip"
     * gives "a.tar.zip". Since pos must be above 0, a dot-leading name such as ".profile" keeps
     * its whole name.
     */
    public static File createFileWithExtensionFrom(String extension, File file) {
        String fn = file.getName();
        int pos = fn.lastIndexOf('.');
        if (pos > 0) {
            fn = fn.substring(0, pos);
        }
        return new File(file.getParentFile(), fn + extension);
    }

    /**
     * Shifts numbered copies up by one before f becomes f.1, e.g. with maxRotations 3: delete f.3,
     * rename f.2 to f.3, rename f.1 to f.2, then f to f.1. Working from the highest number down
     * means each rename target has already been vacated. Failures are logged and the rest still
     * runs.
     */
    private static void rotate(File f, int maxRotations) {
        final String basePath = f.getPath();
        File lastFileInSeries = new File(basePath + '.' + maxRotations);
        if (lastFileInSeries.exists()) {
            if (!lastFileInSeries.delete()) {
                Syslog.e("cannot delete last file in series " + lastFileInSeries);
                // we try to continue with the file set we have
            }
        }
        for (int ii = maxRotations - 1; ii >= 1; ii--) {
            File src = new File(basePath + '.' + ii);
            if (src.exists()) {
                File dst = new File(basePath + '.' + (ii + 1));
                rename(src, dst);
            }
        }
        File dst = new File(basePath + '.' + 1);
        rename(f, dst);
    }

    /**
     * Logs a failed rename and reports it as false instead of throwing.
     */
    private static boolean rename(File src, File dst) {
        if (!src.renameTo(dst)) {
            Syslog.e("cannot rename " + src + " to " + dst);
            return false;
        }
        return true;
    }

    /**
     * Returns false when src is missing, an old backup cannot be deleted, or the rename fails; the
     * existing backup is removed first so renameTo has a free target.
     */
    public static boolean moveToBackup(File src, File bak) {
        if (!src.exists()) {
            Syslog.w("original file doesn't exist " + src);
            return false;
        }
        if (bak.exists()) {
            if (!bak.delete()) {
                Syslog.w("cannot delete old backup file " + bak);
                return false;
            }
        }
        return rename(src, bak);
    }

    /**
     * Works like a shell copy and returns the number of plain files copied. When dst is an
     * existing directory, src is placed inside it, so copying /a/photos to an existing /b yields
     * /b/photos.
     */
    public static int copy(File src, File dst) throws IOException {
        int countCopied = 0;
        if (src.isDirectory()) {
            if (dst.isFile()) {
                throw new IOException("Cannot copy directory into a file " + dst);
            }
            if (dst.isDirectory()) {
                return copy(src, new File(dst, src.getName()));
            }
            // Entries that are neither files nor directories are skipped in the loop below and not
            // counted.
            if (!dst.exists()) {
                if (!dst.mkdirs()) {
                    throw new IOException("cannot create destination directory " + dst);
                }
            }

            for (File kf : listFileOrEmpty(src)) {
                if (kf.isFile()) {
                    countCopied += copyPlainFile(kf, new File(dst, kf.getName()));
                } else if (kf.isDirectory()) {
                    countCopied += copy(kf, new File(dst, kf.getName()));
                }
            }
        } else {
            // A plain file copied onto an existing directory lands inside it under its own name.
            if (dst.isDirectory()) {
                return copyPlainFile(src, new File(dst, src.getName()));
            }
            return copyPlainFile(src, dst);
        }
        return countCopied;
    }

    /**
     * Same placement rules as copy(File, File), but the handler decides about cancelling, creating
     * empty directories and overwriting existing files. Once isRunnable turns false, the loop
     * stops and files already copied stay in place. A null listing of src returns 0 without
     * logging, and a src that is neither a file nor a directory also gives 0.
     */
    public static int copy(File src, File dst, OverwriteHandler oh) throws IOException {
        int numOfCopiedFiles = 0;
        if (src.isDirectory()) {
            if (dst.isFile()) {
                throw new IOException("Cannot copy directory into a file " + dst);
            }
            if (!dst.isDirectory()) {
                File[] fileList = src.listFiles();
                if (fileList == null) { // error
                    return numOfCopiedFiles;
                }
                // If the handler is not runnable at the start, not even the destination directory
                // is created.
                if (oh.isRunnable()) {
                    if (fileList.length == 0) {
                        // An empty source directory is recreated only if the handler agrees.
                        if (!oh.createDirectoryIfEmpty(dst)) {
                            return numOfCopiedFiles;
                        }
                    }
                    if (!dst.exists() && !dst.mkdirs())
                        throw new IOException("cannot create destination directory " + dst);

                    for (File kf : fileList) {
                        if (!oh.isRunnable()) {
                            break;
                        }

                        if (kf.isFile()) {
                            numOfCopiedFiles += copyPlainFile(kf, new File(dst, kf.getName()), oh);
                        } else {
                            // Any entry that is not a plain file goes through the recursive copy,
                            // which returns 0 for something that is neither a file nor a
                            // directory.
                            numOfCopiedFiles += copy(kf, new File(dst, kf.getName()), oh);
                        }
                    }
                }
            } else {
                return copy(src, new File(dst, src.getName()), oh);
            }
        } else if (src.isFile()) {
            if (dst.isDirectory()) {
                return copyPlainFile(src, new File(dst, src.getName()), oh);
            } else {
                return copyPlainFile(src, dst, oh);
            }
        }
        return numOfCopiedFiles;
    }

    /**
     * Returns 0 for a copy that was cancelled or whose overwrite was refused, so the caller's
     * count includes only files actually written.
     */
    private static int copyPlainFile(File src, File dst, OverwriteHandler oh) throws IOException {
        if (!oh.isRunnable()) {
            return 0;
        }
        if (dst.exists() && !oh.overWriteFile(dst)) {
            return 0;
        }
        return copyPlainFile(src, dst);
    }

    /**
     * Returns 1 for the single file written. A dst without a parent path makes mkdirsOrThrow throw
     * before anything is opened. On failure it closes whatever was opened and rethrows the same
     * exception.
     */
    private static int copyPlainFile(File src, File dst) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        mkdirsOrThrow(dst.getParentFile());
        try {
            is = new BufferedFileInputStream(src);
            os = new BufferedFileOutputStream(dst);
            copy(is, os);
        } catch (Throwable e) {
            // release whatever was opened before rethrowing
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
                if (!dst.setLastModified(src.lastModified())) {
                    Syslog.d("cannot set lastModified to " + src.lastModified() + " " + dst);
                }
            }
            throw e;
        }
        // The streams are closed before the timestamp is set, since data written while closing
        // would change the modification time again.
        is.close();
        os.close();
        if (!dst.setLastModified(src.lastModified())) {
            Syslog.d("cannot set lastModified to " + src.lastModified() + " " + dst);
        }
        return 1;
    }

    /**
     * Reads until read returns -1; with a non-empty buffer, read blocks until at least one byte is
     * available, so the > 0 test ends only at end of stream. Neither stream is closed here; they
     * stay owned by the caller.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[4096];
        int lenRead;
        while ((lenRead = is.read(buf)) > 0) {
            os.write(buf, 0, lenRead);
        }
    }

    /**
     * Closes only the output it opened; the caller still owns is, and no parent directories are
     * created.
     */
    public static void copy(InputStream is, File dstFile) throws IOException {
        OutputStream os = new BufferedFileOutputStream(dstFile);
        try {
            copy(is, os);
        } finally {
            os.close();
        }
    }

    /**
     * Closes only the input it opened; os stays open for the caller.
     */
    public static void copy(File src, OutputStream os) throws IOException {
        InputStream is = new BufferedFileInputStream(src);
        try {
            copy(is, os);
        } finally {
            is.close();
        }
    }

    /**
     * A failure to create the parent is only logged, after which FileOutputStream fails with
     * FileNotFoundException. An existing file is overwritten.
     */
    public static void writeDataToFile(byte[] data, File dstFile) throws IOException {
        File dstDir = dstFile.getParentFile();
        if (dstDir != null && !dstDir.exists()) {
            if (!dstDir.mkdirs()) {
                Syslog.e("cannot make parent file for " + dstFile);
            }
        }
        FileOutputStream fos = new FileOutputStream(dstFile);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    /**
     * A null filter passed to listFileRecursivelyOrEmpty accepts every plain file.
     */
    public interface FileFilter {
        boolean acceptFile(File fd);
    }

    /**
     * Deletes depth first and keeps going past failed children; it returns true only if the path
     * and everything under it are gone. A path that does not exist gives false, and a directory
     * delete fails while any child remains.
     */
    public static boolean deleteRecursive(File theDir) {
        if (theDir.isDirectory()) {
            File[] children = listFileOrEmpty(theDir);
            boolean childResult = true;
            for (File child : children) {
                boolean stat;
                if (child.isDirectory()) {
                    stat = deleteRecursive(child);
                } else {
                    stat = child.delete();
                }
                if (!stat) {
                    childResult = false;
                }
            }
            if (!theDir.delete()) {
                return false;
            } else {
                return childResult;
            }
        } else if (theDir.isFile()) {
            return theDir.delete();
        }
        return false;
    }

    /**
     * Never returns null. It logs when an existing directory cannot be listed or when the path is
     * a plain file, and stays silent for a missing path.
     */
    public static File[] listFileOrEmpty(File dir) {
        if (dir.isDirectory()) {
            File[] list = dir.listFiles();
            if (list == null) {
                if (dir.exists()) { // limit message to the case where file exists
                    Syslog.e("directory permission issue - listFiles return null? " + dir);
                }
                return new File[0];
            } else {
                return list;
            }
        } else if (dir.exists()) {
            Syslog.e(new FileNotFoundException("not a directory " + dir));
            return new File[0];
        }
        return new File[0];
    }

    /**
     * Copies into an ArrayList so callers can add or remove entries.
     */
    public static List<File> listFileAsListOrEmpty(File dir) {
        File[] files = listFileOrEmpty(dir);
        return new ArrayList<File>(Arrays.asList(files));
    }

    @Deprecated
    public static String createFileId(long utcTime) {
        return createFileWithUtcId(utcTime);
    }

    /**
     * Produces "yyyyMMdd_HHmmss_utc_<millis>", which getEntryDateFromFileName reads back to the
     * exact millisecond through its "utc_" branch.
     */
    @Deprecated
    public static String createFileWithUtcId(long utcTime) {
        return DateUtil.getUtcFormatter(YYYYMMDD_HHMMSS).format(utcTime) + "_utc_" + utcTime;
    }

    /**
     * Carries only whole seconds, so reading it back through the prefix branch loses the
     * milliseconds.
     */
    public static String createFileIdNoUtc(long utcTime) {
        return DateUtil.getUtcFormatter(YYYYMMDD_HHMMSS).format(utcTime);
    }

    /**
     * Matches the first pattern getUtcDateFromString tries, so reading it back keeps the
     * milliseconds.
     */
    public static String createFileIdMs(long utcTime) {
        return DateUtil.getUtcFormatter(YYYYMMDD_HHMMSS_SSS).format(utcTime);
    }

    /**
     * Creates f itself together with any missing ancestors. It returns true if f already exists,
     * even as a plain file, and false for null after logging.
     */
    public static boolean createParentDirectories(File f) {
        if (f == null) {
            Syslog.fix("directory is null");
            return false;
        }
        if (f.exists() ) {
            return true;
        }
        return f.mkdirs();
    }

    /**
     * An existing path passes even if it is a plain file; use mkdirsForceOrThrow when the result
     * must be a directory.
     */
    public static void mkdirsOrThrow(File f) throws IOException {
        if (f == null) {
            throw new IOException("directory is null");
        }
        if (!f.exists()) {
            if (!f.mkdirs()) {
                throw new IOException("cannot make directory " + f);
            }
        }
    }

    /**
     * A plain file occupying the path is deleted and replaced by a directory; an existing
     * directory is left as is.
     */
    public static void mkdirsForceOrThrow(File f) throws IOException {
        if (f == null) {
            throw new IOException("directory is null");
        }
        if (!f.exists()) {
            if (!f.mkdirs()) {
                throw new IOException("cannot make directory " + f);
            }
        } else if (!f.isDirectory()) {
            Syslog.e("file exists and is not a directory - trying to delete " + f);
            if (!f.delete()) {
                throw new IOException("cannot delete file standing in the way of directory " + f);
            }
            if (!f.mkdirs()) {
                throw new IOException("cannot make directory " + f);
            }
        }
    }

    /**
     * dst must already exist, because a failed delete, including a missing dst, throws before
     * scratch is touched. Between the delete and the rename, neither file is at dst.
     */
    public static void installScratchFile(File dst, File scratch) throws IOException {
        if (!dst.delete()) {
            throw new IOException("unable to delete old index " + dst);
        }
        if (!scratch.renameTo(dst)) {
            throw new IOException("unable to install new index " + scratch);
        }
    }

    /**
     * Adds only plain files accepted by filter, never directories. A directory that cannot be
     * listed is skipped silently, and a dir that is itself a plain file is tested and added
     * directly.
     */
    private static void findRecursively(File dir, FileFilter filter, List<File> list) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        findRecursively(f, filter, list);
                    } else if (f.isFile() && (filter == null || filter.acceptFile(f))) {
                        list.add(f);
                    }
                }
            }
            return;
        }
        if (dir.isFile() && (filter == null || filter.acceptFile(dir))) {
            list.add(dir);
        }
    }

    /**
     * Always returns a new list, empty when dir is missing or holds no accepted files.
     */
    public static List<File> listFileRecursivelyOrEmpty(File dir, FileFilter filter) {
        List<File> list = new ArrayList<File>();
        findRecursively(dir, filter, list);
        return list;
    }

    /**
     * True only when the name consists solely of digits and their count equals expectDigits, e.g.
     * "0042" with 4; an empty name passes only when expectDigits is 0.
     */
    private static boolean validFileName(File file, int expectDigits) {
        char[] chars = file.getName().toCharArray();
        int countDigits = 0;
        for (char ch : chars) {
            if (!Character.isDigit(ch)) {
                return false;
            }
            countDigits++;
        }
        if (countDigits == expectDigits) {
            return true;
        }
        return false;
    }

    /**
     * Returns the text after the last dot without the dot: "a.b.c" gives "c", "a." gives an empty
     * string, and ".bashrc" also gives an empty string because idx must be above 0.
     */
    public static String getExtensionFromFileName(String name) {
        int idx = name.lastIndexOf('.');
        if (idx > 0) {
            return name.substring(idx + 1);
        }
        return "";
    }

    /**
     * The matching is case-sensitive. The second loop also accepts a known extension followed by
     * another suffix, such as "trip.log.1" or "data.json.zip".
     */
    public static boolean isTextFile(String name) {
        final String[] extensions = {".txt", ".dat", ".text", ".log", ".properties", ".obd", ".json", ".gpz"};
        for (String ext : extensions) {
            if (name.endsWith(ext)) {
                return true;
            }
        }
        for (String ext : extensions) {
            if (name.contains(ext + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a path that is not yet in use but does not create it: prefix first, then prefix.0
     * through prefix.999. If all of these exist, it returns the plain prefix path even though it
     * already exists.
     */
    public static File createTempDirectorySequenceIfNeeded(Context ctx, String prefix) {
        String rootPath = ControlData.getExternalPath(ctx);
        File attemptDir = new File(rootPath, prefix);
        if (!attemptDir.exists()) {
            return attemptDir;
        }
        for (int ii = 0; ii < 1000; ii++) {
            attemptDir = new File(rootPath, prefix + "." + ii);
            if (!attemptDir.exists()) {
                return attemptDir;
            }
        }
        return new File(rootPath, prefix);
    }

    /**
     * Names starting with a dot count as hidden, and so do directories whose names start with
     * "tmp."; on API 23 and later a fixed set of extra names is hidden as well.
     */
    public static boolean isHiddenFile(File sourceFile) {
        final String filename = sourceFile.getName();
        if ((filename.startsWith("tmp.") && sourceFile.isDirectory())
                || filename.startsWith(".")) {
            return true;
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return isAPI23HiddenFile(filename);
        }
        return false;
    }

    /**
     * Some entries match by prefix and others must match exactly.
     */
    private static boolean isAPI23HiddenFile(String filename) {
        if (filename.startsWith("rList-com") || filename.startsWith("DATA_disk_creation_time")
                || filename.startsWith("DATA_ServerControlled")
                || filename.equals("ZoomTables.data") || filename.equals("_m_t")
                || filename.startsWith("com.google.android.gms.maps")) {
            return true;
        }
        return false;
    }

    /**
     * On API 24 and later, file URIs are replaced by a content URI from FileProvider, whose
     * authority must match a provider declared in the manifest and whose paths must cover f, or
     * getUriForFile throws IllegalArgumentException.
     */
    public static Uri uriFromFile(ContentViewActivity ctx, File f) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(ctx,
                    "com.solvenix.milesfortax.fileprovider",
                    f);
            return contentUri;
        }
        return Uri.fromFile(f);
    }

    /**
     * Reads one byte per call to read until end of stream; gives the same result as readStream4k
     * but much more slowly, and leaves is open.
     */
    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (; ; ) {
            int rc = is.read();
            if (rc < 0) {
                break;
            }
            byteArrayOutputStream.write(rc);
        }
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Buffers the whole stream in memory; the caller must close is.
     */
    public static byte[] readStream4k(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int lenRead;
        while ((lenRead = is.read(buf)) > 0) {
            baos.write(buf, 0, lenRead);
        }
        baos.close();
        return baos.toByteArray();
    }

    /**
     * Loads the whole file into memory and always closes the stream it opened.
     */
    public static byte[] readFile(File f) throws IOException {
        InputStream is = new BufferedFileInputStream(f);
        try {
            return readStream4k(is);
        } finally {
            is.close();
        }
    }
}
