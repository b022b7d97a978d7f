package com.elmemex.bean;

/**
 * The account server's plain answer: only msg is read ("OK" or an error text).
 */
public class DataBean {
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
