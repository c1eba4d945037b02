/*
 * Receives WeChat callbacks entirely through the Umeng base activity and adds no behaviour of its
 * own.
 */
package com.selnolor.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
