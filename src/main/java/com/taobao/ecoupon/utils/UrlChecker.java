/*
 * Host check for URLs: checkUrlAuthority takes the host out of a decoded URL by hand and matches
 * it against four domains with isDomainOrSubdomain.
 */
package com.taobao.ecoupon.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class UrlChecker {
    /**
     * True only for http or https URLs whose host, after one URL-decoding pass, is taobao.com,
     * tmall.com, tmall.net, taobao.net or one of their subdomains. Null, empty, undecodable (a "%"
     * not followed by two hex digits) or other schemes return false.
     */
    public static boolean checkUrlAuthority(String url)
    {
        boolean result=false;
        if(!TextUtils.isEmpty(url))
        {
            try {
                // The host is judged in decoded form, so an encoded dot or slash counts as that
                // character; "+" also becomes a space.
                String decodedUrl = URLDecoder.decode(url, "utf-8");
                int headIndex;
                int tailIndex = -1;
                if (decodedUrl.regionMatches(true, 0, "http://", 0, 7)) {
                    headIndex = 7;
                } else if (decodedUrl.regionMatches(true, 0, "https://", 0, 8)) {
                    headIndex = 8;
                } else {
                    //http://\https://　都没有的话，就不往下走了。直接返回false。
                    return false;
                }
                for (int i = headIndex; i < decodedUrl.length(); i++) {
                    char c = decodedUrl.charAt(i);
                    if (c == '/' || c == '?' || c == '#' || c == '\\') {
                        tailIndex = i;
                        break;
                    }
                }
                if (tailIndex == -1) {
                    // 将剩下所有字符串全部加入到主域名中
                    tailIndex = decodedUrl.length();
                }
             
                String mainHostName = decodedUrl.substring(headIndex, tailIndex);
                int atIndex = mainHostName.lastIndexOf('@');
                if (atIndex != -1) {
                    mainHostName = mainHostName.substring(atIndex + 1);
                }
                // Strips a port: "taobao.com:8080" gives "taobao.com".
                int portIndex = mainHostName.indexOf(':');
                if (portIndex != -1) {
                    mainHostName = mainHostName.substring(0, portIndex);
                }
                // Locale.US keeps the lowercasing independent of the device locale.
                mainHostName = mainHostName.toLowerCase(Locale.US);
                if (!TextUtils.isEmpty(mainHostName)) {
                    if (isDomainOrSubdomain(mainHostName, "taobao.com")
                            || isDomainOrSubdomain(mainHostName, "tmall.com")
                            || isDomainOrSubdomain(mainHostName, "tmall.net")
                            || isDomainOrSubdomain(mainHostName, "taobao.net")) {
                        result = true;
                    }
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static boolean isDomainOrSubdomain(String host, String domain) {
        // The leading dot matters: "m.taobao.com" matches taobao.com, but "xtaobao.com" does not.
        return host.equals(domain) || host.endsWith("." + domain);
    }
    
    
}
