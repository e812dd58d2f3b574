/*
 * Holds one row of the file browser: the File plus a selected flag and flags for whether a
 * checkbox and navigation are offered, which FileBrowserFileChooser's filters set per entry.
 */
package com.solvenix.support;

import java.io.File;

public class FileBrowserFileEntry {

    public final File file;

    private long size;
    private long modified;
    private boolean checked;
    private boolean checkable = true;
    private boolean navigation = true;

    int fileCount;
    boolean dirSizeComputed;

    /**
     * Built from a path, the size and modified time stay 0.
     */
    FileBrowserFileEntry(String path) {
        file = new File(path);
    }

    /**
     * Length and modification time are read once here; length() and lastModified() return these
     * snapshots, not the current disk values.
     */
    FileBrowserFileEntry(File f) {
        this.file = f;
        size = f.length();
        modified = f.lastModified();
    }
    
    public void setCheckable(boolean b) {
        checkable = b;
    }
    
    public void setNavigation(boolean b) {
        this.navigation = b;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return file.getName();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public String toString() {
        return file.getName();
    }

    public long lastModified() {
        return modified;
    }

    public long length() {
        return size;
    }

    public String getName() {
        return file.getName();
    }

    
    public boolean isCheckable() {
        return checkable;
    }

    public boolean isSelected() {
        return checked;
    }

    public void setSelected(boolean b) {
        this.checked = b;
    }
}
