package com.elmemex.cleaning.bean;

/**
 * A heading: title, a line of description and an optional icon resource.
 */
public class TitleBean {
    private String title;
    private String describe;
    private Integer icon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public Integer getIcon() {
        return icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }
}
