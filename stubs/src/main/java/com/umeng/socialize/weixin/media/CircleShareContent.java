/*
 * Stand-in for the Umeng share SDK: what is shared to WeChat Moments.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.ShareContent;
import com.umeng.socialize.weixin.controller.UMWXHandler;

public class CircleShareContent extends ShareContent {
    public CircleShareContent() {
        super(UMWXHandler.CIRCLE);
    }
}
