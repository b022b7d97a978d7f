package com.elmemex.base.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The account server's login answer: msg ("OK" or an error text) and the user in data, with the
 * VIP fields GetDataUtils reads (vip flag, vip_level, vip_expire_time "yyyy-MM-dd HH:mm:ss").
 */
public class UserBean {
    private String msg;
    private Data data;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private int id;
        private String mobile;
        private int vip;
        @SerializedName("vip_level")
        private int vipLevel;
        @SerializedName("vip_expire_time")
        private String vipExpireTime;

        public int getId() {
            return id;
        }

        public String getMobile() {
            return mobile;
        }

        public int getVip() {
            return vip;
        }

        public int getVipLevel() {
            return vipLevel;
        }

        public String getVipExpireTime() {
            return vipExpireTime;
        }
    }
}
