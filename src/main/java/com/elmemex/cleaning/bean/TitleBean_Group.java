package com.elmemex.cleaning.bean;

/**
 * The heading of a group of items: whether the whole group is checked, the group's id and how
 * many items it holds.
 */
public class TitleBean_Group extends TitleBean {
    private boolean check;
    private int id;
    private int itemCount;

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }
}
