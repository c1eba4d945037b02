/*
 * Stand-in for the Umeng share SDK: what is shared to one platform.
 */
package com.umeng.socialize.media;

public abstract class ShareContent {
    private final String platform;
    private String title;
    private String shareContent;
    private String targetUrl;
    private UMImage shareImage;

    protected ShareContent(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setShareImage(UMImage shareImage) {
        this.shareImage = shareImage;
    }
}
