package com.elmemex.cleaning.bean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One garbage folder (path, described by des) and the files found in it, with their total length.
 */
public class GarbageItemBean {
    private final String path;
    private final String des;
    private final List<File> files = new ArrayList<>();
    private long fileLength;

    public GarbageItemBean(String path, String des) {
        this.path = path;
        this.des = des;
    }

    public String getPath() {
        return path;
    }

    public String getDes() {
        return des;
    }

    public List<File> getFiles() {
        return files;
    }

    public void addFile(File file) {
        files.add(file);
        fileLength += file.length();
    }

    public long getFileLength() {
        return fileLength;
    }
}
