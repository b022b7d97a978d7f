package com.elmemex.cleaning.bean;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * The garbage of one app (packageName, appName; appName may be null for an installed app, whose
 * name the package manager gives): its garbage folders, their total size, an optional icon and
 * whether it is checked.
 */
public class GarbageBean {
    private final String packageName;
    private final String appName;
    private final int id;
    private final List<GarbageItemBean> items = new ArrayList<>();
    private Bitmap bitmapIcon;
    private boolean check;

    public GarbageBean(String packageName, String appName) {
        this(packageName, appName, packageName == null ? 0 : packageName.hashCode());
    }

    public GarbageBean(String packageName, String appName, int id) {
        this.packageName = packageName;
        this.appName = appName;
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public int getId() {
        return id;
    }

    public List<GarbageItemBean> getItems() {
        return items;
    }

    public void addItem(GarbageItemBean item) {
        items.add(item);
    }

    public long getFileSize() {
        long size = 0;
        for (GarbageItemBean item : items.toArray(new GarbageItemBean[0])) {
            size += item.getFileLength();
        }
        return size;
    }

    public Bitmap getBitmapIcon() {
        return bitmapIcon;
    }

    public void setBitmapIcon(Bitmap bitmapIcon) {
        this.bitmapIcon = bitmapIcon;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
