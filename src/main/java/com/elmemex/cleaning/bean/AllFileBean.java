/*
 * Holds display data for one file on top of FileBean, computed together by setFileInfo from a
 * name, a size and a modified time. The File constructor feeds it the file's own values, while the
 * empty constructor leaves every field for callers to set. The setters overwrite single fields
 * without recomputing the others, so changing the name alone leaves format, icon and flags as they
 * were.
 */
package com.elmemex.cleaning.bean;

import android.net.Uri;

import com.elmemex.cleaning.R;
import com.elmemex.cleaning.utils.Constant;
import com.elmemex.cleaning.utils.UtilsKt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A file shown in a list with its name, icon, size text and date. Files reached through the
 * document tree (Android/data on some versions) carry a uri and isDocumentFile. year and month
 * (zero-based) come from the last-modified time; group is how many months ago that was (0 for the
 * current month).
 */
public class AllFileBean extends FileBean {
    private String fileName;
    private int fileIcon;
    private String fileSizeString;
    private String fileDate;
    private String format;
    private boolean picture;
    private boolean video;
    private boolean documentFile;
    private Uri uri;
    private int year;
    private int month;
    private int group;

    public AllFileBean() {
    }

    public AllFileBean(File file) {
        super(file);
        // For a missing file, length() and lastModified() return 0, giving a size of 0 and a date
        // at the epoch.
        setFileInfo(file.getName(), file.length(), file.lastModified());
    }

    /**
     * Fills the name, format, icon, size text, date, year, month and group.
     */
    public void setFileInfo(String name, long size, long lastModified) {
        fileName = name;
        setFileSize(size);
        int dot = name.lastIndexOf('.');
        // The format keeps the dot and is lower-cased with Locale.ROOT, independent of the device
        // language. "Photo.JPG" gives ".jpg", a name without a dot gives "", and ".nomedia" gives
        // ".nomedia".
        format = dot >= 0 ? name.substring(dot).toLowerCase(Locale.ROOT) : "";
        picture = Constant.PICTURE_FORMAT.contains(format);
        video = Constant.VIDEO_FORMAT.contains(format);
        fileIcon = iconOf(format);
        fileSizeString = UtilsKt.getSizeString(size);
        // Formatted in the device's default time zone and locale.
        fileDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(lastModified));
        Calendar calendar = Calendar.getInstance();
        // Months are counted as year*12+month so the difference crosses year boundaries. A file
        // from month 10 of one year, viewed in month 1 of the next, gives 12+1-10 = 3.
        int nowMonths = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
        calendar.setTimeInMillis(lastModified);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        // A modified time in the future makes group negative.
        group = nowMonths - (year * 12 + month);
    }

    /**
     * Checks the picture, video, music and document lists in that order, then the APK format, and
     * falls back to the generic icon.
     */
    private static int iconOf(String format) {
        if (Constant.PICTURE_FORMAT.contains(format)) return R.drawable.clnlib_ic_file_picture;
        if (Constant.VIDEO_FORMAT.contains(format)) return R.drawable.clnlib_ic_file_video;
        if (Constant.MUSIC_FORMAT.contains(format)) return R.drawable.clnlib_ic_file_music;
        if (Constant.DOC_FORMAT.contains(format)) return R.drawable.clnlib_ic_file_doc;
        if (Constant.APK_FORMAT.equals(format)) return R.drawable.clnlib_ic_file_apk;
        return R.drawable.clnlib_ic_file_other;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileIcon() {
        return fileIcon;
    }

    public void setFileIcon(int fileIcon) {
        this.fileIcon = fileIcon;
    }

    public String getFileSizeString() {
        return fileSizeString;
    }

    public void setFileSizeString(String fileSizeString) {
        this.fileSizeString = fileSizeString;
    }

    public String getFileDate() {
        return fileDate;
    }

    public void setFileDate(String fileDate) {
        this.fileDate = fileDate;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public boolean isPicture() {
        return picture;
    }

    public void setPicture(boolean picture) {
        this.picture = picture;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isDocumentFile() {
        return documentFile;
    }

    public void setDocumentFile(boolean documentFile) {
        this.documentFile = documentFile;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }
}
