package com.elmemex.bean;

/**
 * One VIP offer on the pay page: goods code (e.g. "VIP13"), shown name, price in yuan,
 * whether it is the selected offer, and the order's subject and body.
 */
public class PayBean {
    private String goods;
    private String name;
    private double price;
    private boolean select;
    private String subject;
    private String body;

    public PayBean() {
    }

    public PayBean(String goods, String name, double price, boolean select, String subject, String body) {
        this.goods = goods;
        this.name = name;
        this.price = price;
        this.select = select;
        this.subject = subject;
        this.body = body;
    }

    public String getGoods() {
        return goods;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }
}
