/*
 * Holds one guide's id, title, intro, cover image URL and token as strings, readable only through
 * getters.
 */
package com.selnolor.bean;

public class Guide {
    /**
     * Field names match the JSON keys because the tests fill this class with Gson, which maps keys
     * to field names.
     */
    private String guide_id;
    private String title;
    private String intro;
    private String cover_image_url;
    private String token;

    public String getGuide_id() {
        return guide_id;
    }

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
    }

    public String getCover_image_url() {
        return cover_image_url;
    }

    public String getToken() {
        return token;
    }
}
