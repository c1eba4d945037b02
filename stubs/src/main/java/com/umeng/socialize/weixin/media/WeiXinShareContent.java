/*
 * Stand-in for the Umeng share SDK: what is shared to a WeChat friend.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.ShareContent;
import com.umeng.socialize.weixin.controller.UMWXHandler;

public class WeiXinShareContent extends ShareContent {
    public WeiXinShareContent() {
        super(UMWXHandler.FRIEND);
    }
}
