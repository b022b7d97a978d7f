package com.elmemex.cleaning.bean;

/**
 * Keys one group of recent files: their kind and the newest last-modified time among them.
 */
public class FileTypeKey {
    private FileType fileType;
    private long lastModified;

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
