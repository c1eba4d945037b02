/*
 * Holds one comment's author nickname and text, readable only through getters.
 */
package com.selnolor.bean;

public class Comment {
    private String nickname;
    private String content;

    public String getNickname() {
        return nickname;
    }

    public String getContent() {
        return content;
    }
}
