/*
 * Stand-in for the Umeng share SDK's WeChat handler: adds 微信 (a friend), or 朋友圈 (Moments)
 * after setToCircle(true), to the platforms of the share panel. No network, no WeChat.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.controller.UMSocialService;

public class UMWXHandler {
    public static final String FRIEND = "微信";
    public static final String CIRCLE = "朋友圈";
    private boolean toCircle;

    public UMWXHandler(Context context, String appId, String appSecret) {
    }

    public void setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
    }

    public void addToSocialSDK() {
        UMSocialService.addPlatform(toCircle ? CIRCLE : FRIEND);
    }
}
