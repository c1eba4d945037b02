/*
 * Stand-in for the Umeng share SDK's share service: openShare shows a plain panel listing each
 * platform added with addToSocialSDK and the title, text and link set for it. No network, no WeChat.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;

import com.umeng.socialize.media.ShareContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UMSocialService {
    private static final Set<String> PLATFORMS = new LinkedHashSet<String>();
    private final Map<String, ShareContent> media = new HashMap<String, ShareContent>();

    public static void addPlatform(String platform) {
        PLATFORMS.add(platform);
    }

    public void setShareMedia(ShareContent content) {
        media.put(content.getPlatform(), content);
    }

    public void openShare(Activity activity, boolean forceLogin) {
        List<String> items = new ArrayList<String>();
        for (String platform : PLATFORMS) {
            ShareContent content = media.get(platform);
            if (content != null) {
                items.add(platform + "\n" + content.getTitle() + "\n" + content.getShareContent() + "\n" + content.getTargetUrl());
            }
        }
        new AlertDialog.Builder(activity).setTitle("分享到")
                .setItems(items.toArray(new String[0]), null)
                .setNegativeButton("取消", null).show();
    }
}
