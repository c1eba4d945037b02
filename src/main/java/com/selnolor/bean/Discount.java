/*
 * Holds one discount's fields as strings, readable only through getters; the token identifies the
 * discount.
 */
package com.selnolor.bean;

public class Discount {
    /**
     * The tests open details by this token, and share links carry it.
     */
    private String token;
    private String title;
    private String price;
    private String img;
    private String content;
    private String golink;
    private String source;

    public String getToken() {
        return token;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getImg() {
        return img;
    }

    public String getContent() {
        return content;
    }

    /**
     * In the tests, a detail with a golink opens that link in a web view, and one without it
     * renders its content instead.
     */
    public String getGolink() {
        return golink;
    }

    public String getSource() {
        return source;
    }
}
