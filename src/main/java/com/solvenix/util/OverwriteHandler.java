/*
 * Declares integer codes for an overwrite choice, with -1 meaning none chosen, and the callbacks
 * an implementation supplies to create directories, overwrite or replace files and install
 * entries.
 */
package com.solvenix.util;

import java.io.File;

public interface OverwriteHandler {
    int OVERWRITE_YES_TO_ALL = 0;
    int OVERWRITE_NO_TO_ALL = 1;
    int OVERWRITE_YES_TO_THIS = 2;
    int OVERWRITE_NO_TO_THIS = 3;
    int OVERWRITE_NOT_SELECTED = -1;

    boolean createDirectoryIfEmpty(File destPath);

    boolean overWriteFile(File sourceEntry);

    boolean replacePlainFileWithDirectory(File entry);

    boolean isRunnable();

    boolean installEntry(String user, File sourceEntry);
}
