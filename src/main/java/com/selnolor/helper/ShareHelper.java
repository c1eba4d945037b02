/*
 * Registers WeChat friend and Moments handlers with the Umeng social SDK. It then fills one share
 * payload for each target from the same title, text, image and link, and opens the share panel so
 * the user can choose where to post.
 */
package com.selnolor.helper;

import android.app.Activity;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public final class ShareHelper {

	public static void weixinShare(Activity activity, String title,String subTitle, String imgUrl, String url) {

		String appId = "YOUR_WEIXIN_APP_ID";
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		// 微信好友添加
		UMWXHandler wxHandler = new UMWXHandler(activity, appId, appSecret);
		wxHandler.addToSocialSDK();
		// 朋友圈添加
		UMWXHandler wxCircleHandler = new UMWXHandler(activity, appId,
				appSecret);
		// Both handlers use the same credentials; only this flag makes the second handler post to
		// Moments instead of a chat.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		// Both share contents below are attached to the service obtained for this descriptor, so
		// the openShare call at the end presents them.
		final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

		//好友
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(subTitle);
		weixinContent.setTitle(title);
		weixinContent.setTargetUrl(url);
		weixinContent.setShareImage(new UMImage(activity, imgUrl));
		mController.setShareMedia(weixinContent);
		
		//朋友圈
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(subTitle);
		circleMedia.setTitle(title);
		circleMedia.setShareImage(new UMImage(activity, imgUrl));
		circleMedia.setTargetUrl(url);
		mController.setShareMedia(circleMedia);
		
		

		// 弹出分享面板
		mController.openShare(activity, false);
	}
}
