/*
 * Holds the package facts about an app or APK on top of FileBean's path, size and check flag. The
 * constructor takes only the path and length from the file. Every other field keeps its default
 * (false or null) until a setter fills it. FileManager.apkBean, for one, sets label, package,
 * version, install state and iconBitmap, and leaves app false and otherSize and iconDrawable null.
 */
package com.elmemex.cleaning.bean;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * An installed app (isApp, its installed APK as the file) or an APK file found on storage, with
 * what its package info tells. otherSize is the app's code + data + cache size, when known.
 */
public class AppBean extends FileBean {
    private boolean app;
    private String packageName;
    private String label;
    private Drawable iconDrawable;
    private Bitmap iconBitmap;
    private String versionName;
    /**
     * Whether the package named in packageName is installed on the device. FileManager.apkBean
     * sets it from isInstallApp, and it stays false when the archive could not be parsed.
     */
    private boolean install;
    /**
     * Boxed, so null can stand for a size that is not known yet. Callers must check for null
     * before unboxing.
     */
    private Long otherSize;

    public AppBean(File file) {
        super(file);
    }

    public boolean isApp() {
        return app;
    }

    public void setApp(boolean app) {
        this.app = app;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public boolean isInstall() {
        return install;
    }

    public void setInstall(boolean install) {
        this.install = install;
    }

    public Long getOtherSize() {
        return otherSize;
    }

    public void setOtherSize(Long otherSize) {
        this.otherSize = otherSize;
    }
}
