/*
 * Rewrites the size suffix of an image URL to one of two fixed sizes, chosen by whether the
 * application asks for high-definition images.
 */
package com.taobao.ecoupon.transaction;

import android.text.TextUtils;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.GlobalConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PicUrlProcessor {

	/*将图片url结尾的尺寸（如 90x640.jpg）替换为 160x160.jpg（高清）或 80x80.jpg */
	public static final String processPicUrl(String picUrl){
		// Null or empty URLs, and URLs not ending in digits, x, digits and .jpg, are returned
		// unchanged.
		if(!TextUtils.isEmpty(picUrl)){
			ECouponApplication application = GlobalConfig.getApplication();
			boolean isNeedHDPics = application.needDownloadHDImage();
			Matcher matcher = sPattern.matcher(picUrl);
			
			if(matcher.find()){
				if(isNeedHDPics){
					picUrl = matcher.replaceAll("160x160.jpg");
				}else{
					picUrl = matcher.replaceAll("80x80.jpg");
				}
			}
		}
		return picUrl;
	}
		
	/**
	 * The $ anchor lets only a suffix at the very end match, so a size pattern elsewhere in the
	 * path is left alone.
	 */
	private static Pattern sPattern = Pattern.compile("[0-9]+x[0-9]+\\.jpg$");
}
