package com.elmemex.cleaning.bean;

import java.io.File;

/**
 * A file on the device: its path, its size in bytes and whether the user has checked it.
 */
public class FileBean {
    private String absolutePath;
    private boolean check;
    private long fileSize;

    public FileBean() {
    }

    public FileBean(File file) {
        absolutePath = file.getAbsolutePath();
        fileSize = file.length();
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
